package imok.app.com.imok;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import imok.app.com.imok.listeners.CarCrashListener;
import imok.app.com.imok.util.NotificationHelper;

/**
 * CarCrashDetector
 * Acelerometro
 */
public class CarCrashDetector implements SensorEventListener {
	/** Name Context */
	Context context;
	/** Name Manager Sensor */
	SensorManager managerSensor;
	/** Observer */
	CarCrashListener observer;

	/** minimum time between updates in milliseconds */
	private static final int TIME_THRESHOLD = 75;
	/** requires this much movement by the device to count as a shake */
	private static final int FORCE_THRESHOLD = 12000;
	/** the last acceleration values of the hardware for detecting shakes */
	private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
	/** number of shakes required within SHAKE_TIMEOUT before invoking shake */
	private static final int SHAKE_COUNT = 1;
	/** maximum duration of a shake in milliseconds */
	private static final int SHAKE_DURATION = 150;
	/** amount of time required between shake callback invocations */
	private static final int SHAKE_TIMEOUT = 500;

	/**
	 * Counts strong readings since the last reset; with SHAKE_COUNT at 1 a single reading over
	 * FORCE_THRESHOLD is enough to fire.
	 */
	private int mShakeCount = 0;
	private long mLastShake;
	private long mLastForce;
	private long mLastTime;

	public CarCrashDetector(Context context, CarCrashListener observer) {
		this.context = context;
		this.observer = observer;
		this.managerSensor = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Method Start Monitoring
	 */
	public void startMonitoring() {
		managerSensor.registerListener(this, managerSensor
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
		NotificationHelper mNotificationHelper = new NotificationHelper(context);
		mNotificationHelper.createNotification(context.getResources()
				.getString(R.string.carcrash_alert_title), context
				.getResources().getString(R.string.alert_on_notification), true,
				0);

	}

	/**
	 * Method Stop Monitoring
	 */
	public void stopMonitoring() {
		managerSensor.unregisterListener(this);

		NotificationHelper mNotificationHelper = new NotificationHelper(context);
		mNotificationHelper.createNotification(context.getResources()
				.getString(R.string.carcrash_alert_title), context
				.getResources().getString(R.string.alert_off_notification),
				false, 0);

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();

		// Strong readings more than SHAKE_TIMEOUT apart never add up, so the count restarts after
		// a quiet gap.
		if ((now - mLastForce) > SHAKE_TIMEOUT) {
			mShakeCount = 0;
		}

		// Readings closer than TIME_THRESHOLD are dropped and do not move the stored baseline, so
		// the delta always spans at least 76 ms.
		if ((now - mLastTime) > TIME_THRESHOLD) {
			long diff = now - mLastTime;

			// Compares the sum of the three axes with the previous sum, scaled per millisecond;
			// e.g. a change of 100 over 80 ms gives 100 / 80 * 10000 = 12500, above
			// FORCE_THRESHOLD.
			float speed = Math
					.abs(event.values[0] + event.values[1] + event.values[2]
							- mLastX - mLastY - mLastZ)
					/ diff * 10000;

			if (speed > FORCE_THRESHOLD) {
				Log.d("SPEED", "SPEED : " + speed);

				// The callback also needs SHAKE_DURATION since the last one, so one impact cannot
				// report twice within 150 ms.
				if ((++mShakeCount >= SHAKE_COUNT)
						&& (now - mLastShake > SHAKE_DURATION)) {
					mLastShake = now;
					mShakeCount = 0;
					if (observer != null) {
						Log.d("EVENT DO CRASH", "RESULTADO : "
								+ event.values[0]);
						Log.d("EVENT DO CRASH", "SPEED : " + speed);
						observer.onCrash(1);
					}
				}
				// Set for every strong reading, even one that does not fire, which keeps the count
				// alive for SHAKE_TIMEOUT.
				mLastForce = now;
			}

			mLastTime = now;
			mLastX = event.values[0];
			mLastY = event.values[1];
			mLastZ = event.values[2];
		}

	}

}
