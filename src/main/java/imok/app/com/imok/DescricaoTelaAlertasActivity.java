/*
 * Shows a full-screen, untitled help overlay for the alerts screen. It loads four string
 * resources, turns their placeholder tokens into HTML font tags and renders them as colored text.
 * Tapping the "see more" text opens the Guide tutorial, and tapping anywhere on the layout closes
 * the overlay.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imok.app.com.imok.tutorial.Guide;

/**
 * Tela que explica o que deve ser feito na tela de alertas
 *
 */
public class DescricaoTelaAlertasActivity extends Activity {

	TextView textEnviaEmergencia, vejaMaisAqui, setaEsquerdaText,
			pedirStatusText;
	RelativeLayout relativeLayout;
	Context ctx = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DataContext.showHelpActivity = false;

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.descricao_tela_alertas);

		textEnviaEmergencia = (TextView) findViewById(R.id.text_envia_emergencia);
		vejaMaisAqui = (TextView) findViewById(R.id.veja_mais_aqui);
		setaEsquerdaText = (TextView) findViewById(R.id.seta_esquerda_text);
		pedirStatusText = (TextView) findViewById(R.id.pedir_status_text);
		relativeLayout = (RelativeLayout) findViewById(R.id.descricao_tela_alertas_id);

		String text = getResources().getString(R.string.envia_emergencia);
		// Colocar cores, segundo tag definido no XML.
		String dangerCode = Integer.toHexString(getResources().getColor(
				R.color.danger)).substring(2);
		// getColor returns an ARGB int, so an opaque color such as 0xFF4CAF50 becomes "ff4caf50",
		// and substring(2) drops the alpha byte to leave the six-digit "4caf50" that a font tag
		// expects.
		String speedyGreenCode = Integer.toHexString(
				getResources().getColor(R.color.green_billing)).substring(2);

		// The tokens :b1/:b2 wrap text in white, :1/:2 in the green billing color and :3/:4 in the
		// danger color. Html.fromHtml then renders these tags as colored spans.
		text = text.replace(":b1", "<font color=#FFFFFF>");
		text = text.replace(":b2", "</font>");
		text = text.replace(":1", "<font color=#" + speedyGreenCode + ">");
		text = text.replace(":2", "</font>");
		text = text.replace(":3", "<font color=#" + dangerCode + ">");
		text = text.replace(":4", "</font>");

		textEnviaEmergencia.setText(Html.fromHtml(text));

		// The other three strings use only the white :b1/:b2 markers.
		text = getResources().getString(R.string.seta_direita);
		text = text.replace(":b1", "<font color=#FFFFFF>");
		text = text.replace(":b2", "</font>");

		vejaMaisAqui.setText(Html.fromHtml(text));

		text = getResources().getString(R.string.seta_esquerda);
		text = text.replace(":b1", "<font color=#FFFFFF>");
		text = text.replace(":b2", "</font>");
		setaEsquerdaText.setText(Html.fromHtml(text));

		text = getResources().getString(R.string.solicite_situacao);
		text = text.replace(":b1", "<font color=#FFFFFF>");
		text = text.replace(":b2", "</font>");

		pedirStatusText.setText(Html.fromHtml(text));

		// Guide is started on top of this overlay, which stays open underneath it.
		vejaMaisAqui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent openTutorialIntent = new Intent(ctx, Guide.class);
				startActivity(openTutorialIntent);
			}
		});

		// The click listener on the root layout lets a tap on any part of the screen dismiss it.
		relativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
