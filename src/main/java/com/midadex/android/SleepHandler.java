package com.midadex.android;

import android.content.Context;
import android.os.PowerManager;

public class SleepHandler {
	
	// Make SleepHandler as singleton
	private static SleepHandler instance = null;	
	// Make context static to initialize any singleton consequently
	private static Context context = null;
	
	public static SleepHandler getInstance(Context context) {
		if( instance == null ) {
			instance = new SleepHandler(context);
		}
		else {
			instance.context = context;
		}
		return instance;
	}
	
	// Keeps device awake
	public void activate() {
		// The isHeld checks keep acquire and release paired on a reference-counted lock, so
		// repeated activate calls need only one deactivate.
		if( !sleepLock.isHeld() ) {
			sleepLock.acquire();
		}
	}
	
	// Allows device to sleep
	public void deactivate() {
		if( sleepLock.isHeld() ) {
			sleepLock.release();
		}
	}
	
	// Private constructor
	private SleepHandler(Context context) {
		this.context = context;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may still turn off.
        sleepLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SleepHandler");
	}
	
	// cached data
    private PowerManager.WakeLock sleepLock = null;

}
