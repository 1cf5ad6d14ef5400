/*
 * Listens to the accelerometer at the fastest rate, computes the magnitude of each reading and
 * reports a fall to the delegate. A fall is a reading below 2 followed, after more than 200 ms of
 * estimated time, by one above 5. Time is not measured per reading; each reading adds the running
 * average interval between readings. startChecking resets the state and registers; stopChecking
 * unregisters.
 */
package imok.app.com.imok;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import imok.app.com.imok.listeners.BumpSensorListener;
import imok.app.com.imok.util.Calculator;

public class BumpDetector implements SensorEventListener {

    private double res, max;
    private long t_0;
    private Context context;
    private boolean toggler, eventStarted;
    private SensorManager sensorManager;
    private long t_average, sum, start;
    private int times;
    private BumpSensorListener delegate;
    private Calculator calculator;

    /**
     * Only prepares state and the sensor manager; readings start with startChecking.
     */
    public BumpDetector(BumpSensorListener delegate, Context context){

        this.delegate = delegate;
        this.context = context;
        initialize();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void startChecking(){
        initialize();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stopChecking(){
        sensorManager.unregisterListener(this);
    }

	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		//Vetor resultante da leitura do acelerometro (em cada eixo)
		res = calculator.calculate3dVectorIntensity(event.values[0],event.values[1],event.values[2]);
        
        calculateAverageSensorTime();
        
        if(bumpChecker())
            delegate.onBump();
		
		if(max < res)
			max = res;
	}
	
	/**
	 * Times every other interval: odd calls store a start, even calls add the gap to sum, and the
	 * integer average follows, so gaps of 4 ms and 6 ms give t_average 5.
	 */
	private void calculateAverageSensorTime(){
		if(!toggler){
			toggler = true;
			start = System.currentTimeMillis();
		}else{
			toggler = false;
			long stop = System.currentTimeMillis();
			long x = stop - start;
			sum += x;
			times++;
			t_average = sum/times;
		}
	}	
	
	// A low reading starts an event; a high reading after enough time counts as a fall
	private boolean bumpChecker(){
		// The reading that starts an event adds no time; later readings up to 5 each add
		// t_average, so at 5 ms, 41 readings make 205 ms and the next reading above 5 counts as a
		// fall.
		if(res < 2 && !eventStarted){
			t_0 = 0;
			eventStarted = true;
			Log.d("FALL", "Starting Event");
		}else if(eventStarted){
			if(res > 5){
				Log.d("WEAR","IMPACTO: " + res);
				// A strong reading after too short a time only ends the event without reporting.
				if(t_0 > 200){
                    eventStarted = false;
					Log.d("FALL", "Caiu :" + t_0);
					return true;
				}else{
					Log.d("WEAR", "NAO CAIU :" + t_0);
					eventStarted = false;
				}
			}else{
				t_0 += t_average;
			}
		}
		return false;	
	}
	
	/**
	 * t_average is not reset, so after a restart the previous average is used until the next pair
	 * of readings is timed.
	 */
	private void initialize(){
		toggler = false;
			eventStarted = false;
			t_0 = 0;
			times = 0;
			sum = 0;
			max = 0;
            calculator = new Calculator();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

}
