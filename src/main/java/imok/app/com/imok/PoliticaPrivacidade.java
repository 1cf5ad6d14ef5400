/*
 * Shows the privacy policy by loading an HTML page from the app's assets into a `WebView`; the
 * activity does nothing else.
 */
package imok.app.com.imok;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class PoliticaPrivacidade extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_politica_privacidade);

        WebView webview = (WebView)findViewById(R.id.wv_content);

        // Load the privacy policy page bundled in the assets
        webview.loadUrl("file:///android_asset/politica_de_privacidade.html");

    }
}
