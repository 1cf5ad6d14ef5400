/*
 * Asks the user to confirm deleting local data. Confirm removes every Anjo, the preferences, all
 * messages and the user through one DatabaseManager, then finishes with result 0. Cancel finishes
 * with result 90 and changes nothing, so the caller tells the two outcomes apart by result code.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class ResetConfirm extends Activity {

	DatabaseManager bd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_confirm);

		View btnApagar = findViewById(R.id.btn_reset_confirm);
		btnApagar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				apagar(v);
			}
		});

		View btnCancelar = findViewById(R.id.btn_reset_cancel);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel(v);
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reset_confirm, menu);
		return true;
	}

	public void cancel(View v){
		// 90 tells the caller that nothing was deleted.
		setResult(90);
		finish();
	}

	public void apagar(View v){

		bd = new DatabaseManager(getApplicationContext());

		ArrayList<Anjo> lista = (ArrayList<Anjo>) bd.getAllAnjos();
		// Deletes each entry by id, from the last list element to the first.
		for (int i = lista.size()-1; i >= 0; i--) {
			bd.deleteAnjo(lista.get(i).getId());
		}

		// The preferences and the user are each fetched first so they can be deleted by id.
		// Messages go in one call, before the user.
		Preferences pref = bd.getPreferences();
		bd.deletePrefs(pref.getId());

		User usr = bd.getUser();
		bd.deleteMessages();
		bd.deleteUser(usr.getId());

		bd.close();

		// 0 tells the caller the wipe finished and the database is closed.
		setResult(0);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
