/*
 * Detects falls by registering for the pressure sensor at the fastest rate and by starting a
 * BumpDetector that calls back into onBump. Each pressure reading goes into a rolling queue. Each
 * bump is passed straight to the FallListener as onFall(1). startMonitoring and stopMonitoring
 * register and unregister both sources together and post a notification for the new state.
 */
package imok.app.com.imok;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import imok.app.com.imok.listeners.BumpSensorListener;
import imok.app.com.imok.listeners.FallListener;
import imok.app.com.imok.util.NotificationHelper;

import java.util.LinkedList;
import java.util.Queue;

public class FallDetector implements BumpSensorListener, SensorEventListener {

	private double pressure;
	private int n;
	private int N_AMOSTRAS = 50;
	
	private double THRESHOLD = 0.2;
	
	Queue<Double> lastMeasuredPressures;
	
	/** Name Manager Sensor */
	SensorManager sensorManager;

	/** Observer */
	FallListener observer;

	/** Name Context */
	Context context;
	
	BumpDetector bumpDetector;
	
	public FallDetector(Context context, FallListener observer){
		this.context = context;
		this.observer = observer;
		
		pressure = 0;
		n = 0;
		lastMeasuredPressures = new LinkedList<Double>();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The detector gets this object as its BumpSensorListener, which is how onBump gets
		// called.
		bumpDetector = new BumpDetector(this, context);
		
	}
	
	public void startMonitoring(){
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
				SensorManager.SENSOR_DELAY_FASTEST);
		
		bumpDetector.startChecking();
		
		NotificationHelper mNotificationHelper = new NotificationHelper(context);
		// Start and stop both post with the same trailing id 2 and differ only in the on/off text
		// and the boolean.
		mNotificationHelper.createNotification(context.getResources()
				.getString(R.string.fall_detector_alert_title),
				context.getResources().getString(R.string.alert_on_notification),
				true, 2);
		
	}
	
	public void stopMonitoring(){
		sensorManager.unregisterListener(this);
		bumpDetector.stopChecking();

		NotificationHelper mNotificationHelper = new NotificationHelper(context);
		mNotificationHelper.createNotification(context.getResources().getString(R.string.fall_detector_alert_title), 
							context.getResources().getString(R.string.alert_off_notification), 
							false, 2);
	}

	@Override
	public void onBump() {		
		double pressureBefore = 0;
		for(Double pressure : lastMeasuredPressures) {
			pressureBefore += pressure;
		}
		
		pressureBefore /= lastMeasuredPressures.size();

		// any bump is reported as a fall, regardless of the pressure average
		observer.onFall(1);

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// DO NOTHING
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		pressure = event.values[0];
		
		lastMeasuredPressures.add(pressure);
		
		// n counts readings up to 50. From then on, each added reading is matched by removing the
		// oldest one, so the queue keeps the latest 50. For example, the 51st reading briefly
		// makes 51 entries and the remove brings it back to 50.
		if(n < N_AMOSTRAS) {
			n++;
		}
		else {
			lastMeasuredPressures.remove();
		}
		
	}
}
