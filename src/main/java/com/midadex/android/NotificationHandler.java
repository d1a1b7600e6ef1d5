package com.midadex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

// Class used to handle notification events from android service
// The main purpose if to create notification when application is in background
// user tap to notification should call application
public class NotificationHandler {

	// Make NotificationHandler as singleton
	private static NotificationHandler instance = null;	
	// Make context static to initialize any singleton consequently
	private static Context context = null;
	

	public void createNotification(int id, String title, String text) {
		// Targets the class of the context last given to getInstance. CLEAR_TOP with SINGLE_TOP
		// reuses a running instance through onNewIntent instead of stacking a new one.
		Intent mIntent = new Intent( context, context.getClass() );
		mIntent.putExtra("id",id);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Build notification with support library
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon( android.R.drawable.sym_action_chat );
		mBuilder.setAutoCancel(true);
		mBuilder.setTicker( title + " : " + text );
		mBuilder.setContentText(text);
		mBuilder.setWhen( System.currentTimeMillis() );
		mBuilder.setContentTitle(title);
		mBuilder.setDefaults( Notification.DEFAULT_ALL );
		// The request code is the notification's id, so each notification keeps its own
		// PendingIntent and its own "id" extra.
		mBuilder.setContentIntent( PendingIntent.getActivity( context, id, mIntent, PendingIntent.FLAG_UPDATE_CURRENT ) );
		Notification noti = mBuilder.build();
		// Posting with an id already shown replaces that notification; destroyNotification cancels
		// by the same id.
		manager.notify(id, noti);
	}
	
	public void destroyNotification(int id) {
		manager.cancel(id);
	}
	
	public void processNotification(Intent intent) {
		Bundle data = intent.getExtras();
		if (data != null) {
			data.getInt("id", -1);
		}
	}
	
	// Singleton accessor
	public static NotificationHandler getInstance(Context context) {
		// The first context decides the NotificationManager; later calls only replace the stored
		// context.
		if( instance == null ) {
			instance = new NotificationHandler(context);
		}
		else {
			instance.context = context;
		}
		return instance;
	}
	
	// Private constructor
	private NotificationHandler(Context context) {
		this.context = context;
		manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	// Singleton data
	// Cached reference to notification manager
	private NotificationManager manager = null;

}
