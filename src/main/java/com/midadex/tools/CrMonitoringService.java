/*
 * Foreground service that stays alive only while clients keep sending MSG_NOTIFY, and deletes the
 * files in two fixed folders when it shuts down. onCreate starts a timer that calls stopSelf after
 * five seconds, and each MSG_NOTIFY through the bound Messenger replaces it with a fresh one.
 * Unbinding also stops the service. onDestroy runs clearAll, which removes the notification,
 * deletes the files and cancels the timer, then ends the process.
 */
package com.midadex.tools;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CrMonitoringService extends Service 
{
    private static final int myID = 1;
    /**
     * Message.what value that clients send to restart the countdown.
     */
    static public final int MSG_NOTIFY = 1;
    
	Timer timer;
	TimerTask task;
	
	/**
	 * Its binder is handed to clients in onBind; their messages reach IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	 
	ArrayList<String> pathList = new ArrayList<String>();

	@Override
    public IBinder onBind(Intent arg0) 
    {
   		Log.e("CrService", "onbind");
        return mMessenger.getBinder();
    }
	
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        clearAll();
        Log.e("CrService", "onDestroy()");
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
   		Log.e("CrService", "onStartCommand");
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
   		Log.e("CrService", "oncreate");
        
        Notification localNotification = new Notification(android.R.drawable.sym_action_chat, "Example starting notification", System.currentTimeMillis());
        // FLAG_NO_CLEAR keeps the user from dismissing the notification while the service runs.
        localNotification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(myID, localNotification);   		
   		
        pathList.add(new String("/sdcard/Android/data/com.midadex.data/storage/free/files/"));
        pathList.add(new String("/sdcard/Android/data/com.midadex.data/storage/pro/files/"));
        
        // Stops the service unless a MSG_NOTIFY arrives within the interval
    	timer = new Timer();
        task = new TimerTask()
        {
    		@Override
    		public void run() 
    		{
    			CrMonitoringService.this.stopSelf();
    		}    	
        };
        
        // The first stopSelf comes after 5000 ms, repeated every 5000 ms.
        timer.schedule(task, 5000, 5000);    	
    }

    class IncomingHandler extends Handler
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch (msg.what)
    		{
    			case MSG_NOTIFY:
    			{    				
    				// The old task and timer are cancelled before new ones start, so only one
    				// countdown is live; a message every 3 seconds keeps the service running.
    				task.cancel();
    				timer.cancel();
    				timer = new Timer();
        	        task = new TimerTask()
        	        {
        	    		@Override
        	    		public void run() 
        	    		{
        	    			CrMonitoringService.this.stopSelf();
        	    		}    	
        	        };
        	        
        	        timer.schedule(task, 5000, 5000);
        	        
        	        break;
    			}
    			default:
    			{
    				super.handleMessage(msg);
    				break;
    			}
    		}    		
    	}
    }
    
    public void clearAll()
    {
   		Log.e("CrService", "Clear_ALL");
   		stopForeground(true);
        
        // Only direct entries are deleted; File.delete fails on a non-empty subfolder, and a
        // missing folder gives null and is skipped.
        for(int j = 0; j < pathList.size(); j++)
        {
	   		File dir = new File(pathList.get(j));
	    	File[] filesList = dir.listFiles();
	    	if(filesList != null)
	    	{
		    	for(int i = 0; i < filesList.length; i++)
		        {
		        	filesList[i].delete();
		        }
	    	}
        }
        // Stops any further scheduled stopSelf calls.
        task.cancel();
        timer.cancel();
   		Log.e("CrService", "StopSelf");
    }
    
    @Override
    public boolean onUnbind(Intent intent) 
    {
    	// Stops as soon as a client unbinds, without waiting for the timer.
    	stopSelf();
   		Log.e("CrService", "onUnbind");
        return super.onUnbind(intent);
    }

}
