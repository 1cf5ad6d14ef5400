package imok.app.com.imok;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the shared analytics tracker and creates the notification channel that
 * the services and notifications use from API 26 on.
 */
public class AnalyticsApplication extends Application {

	private final String trackingId = "YOUR_GOOGLE_ANALYTICS_TRACKING_ID";
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id),
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
		}
	}

	/**
	 * The tracker is made on first use and shared by every screen.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(trackingId);
		}
		return mTracker;
	}
}
