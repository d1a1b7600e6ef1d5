/*
 * Blanks the screen while the proximity sensor reports something near by holding a wake lock, and
 * keeps the device awake through SleepHandler while near. enableScreenHandling registers or
 * unregisters this listener. A disable that arrives while the lock is held is deferred through
 * pendingDisable until the next far reading releases the lock.
 */
package com.midadex.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

// Class used to handle proximity sensor events for android
// The main purpose is to trigger android screen
public class SensorsHandler implements SensorEventListener {

	// Singletone ( static implementation )
	private static SensorsHandler instance = null;	
	// Make context static to initialize any singleton consequently
	private static Context context = null;

	public static SensorsHandler getInstance(Context context) {
		if( instance == null ) {
			instance = new SensorsHandler(context);
		}
		else {
			instance.context = context;
		}
		return instance;
	}
		
	public void enableScreenHandling(boolean enable) {
		if ( enable ) {
			// The listener is still registered here, so an enable only cancels the deferred
			// disable instead of registering twice.
			if ( pendingDisable ) {
				pendingDisable = false;
			}
			else {
				sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		else {
			// Once unregistered, no far reading would arrive to release the held lock, so the
			// disable waits for onSensorChanged to finish it.
			if ( screenLock.isHeld() ) {
				pendingDisable = true;
			}
			else {
				sensorManager.unregisterListener(this, proximitySensor);
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore change
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == proximitySensor) {
			// Values below the sensor's maximum range count as near; with a maximum of 5, a
			// reading of 0 is near and 5 is far.
			if( event.values[0] < proximitySensor.getMaximumRange() ) {
				if (!screenLock.isHeld()) {
					screenLock.acquire();				
				}
				JNIInterface.activateSleepHandler();
			}
			else {
				synchronized (this) {
					try {
						// Blocks this callback for up to 500 ms before releasing; wait requires
						// holding the monitor, hence the synchronized block.
						wait(500);
						if (screenLock.isHeld()) {
							screenLock.release();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				JNIInterface.deactivateSleepHandler();
				if ( pendingDisable ) {
					pendingDisable = false;
					sensorManager.unregisterListener(this, proximitySensor);
				}
			}
		}
	}
	
	// Private constructor
	private SensorsHandler(Context context) {
		this.context = context;
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		screenLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SensorsHandler");
	}

	// sensor data
	private final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
    private PowerManager.WakeLock screenLock = null;
	private SensorManager sensorManager = null;
	private Sensor proximitySensor = null;
	private boolean pendingDisable = false;
}
