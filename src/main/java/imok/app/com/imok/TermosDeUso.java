/*
 * Shows the terms of use by loading an HTML page bundled in the app's assets into a WebView.
 */
package imok.app.com.imok;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class TermosDeUso extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termos_de_uso);
        WebView wv = (WebView)findViewById(R.id.wv_content);
        wv.loadUrl("file:///android_asset/termos_de_uso.html");
    }

}
