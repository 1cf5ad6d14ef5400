package imok.app.com.imok.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import imok.app.com.imok.R;

/**
 * The app's tutorial: shown after the first registration and from Help in the preferences. The
 * close button returns to the screen that opened it.
 */
public class Guide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);

		findViewById(R.id.guide_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
