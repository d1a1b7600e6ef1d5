package com.midadex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// Class contains interface for JNI interaction
// Native functions are callbacks implemented in JNI module
// Public static functions are called from C++ code
public class JNIInterface {
	
	// Application state
	private enum State {
		InForeground,
		InBackground
	};
	/**
	 * Only appMovedToBackground and appMovedToForeground change this; createNotification and
	 * moveAppToBackground read it.
	 */
	private static State state = State.InForeground;
	
	// used to register activity
	public static void registerActivity(Activity activity) {
		// Call this before any other method here: nearly all of them dereference _activity, which
		// starts as null.
		_activity = activity;
		
		// register for screen on/off event receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off broadcasts reach only receivers registered at runtime, so they cannot be
        // declared in the manifest.
        activity.registerReceiver(_brodcastReceiver, intentFilter);
	}
	// used to enable proximity screen handler
	public static void enableScreenHandling(boolean enable) {	
		SensorsHandler.getInstance(_activity).enableScreenHandling(enable);
	}
	// used to activate sleep handler
	public static void activateSleepHandler() {
		SleepHandler.getInstance(_activity).activate();
	}
	// used to deactivate sleep handler
	public static void deactivateSleepHandler() {
		SleepHandler.getInstance(_activity).deactivate();
	}
	// used to create notification when application is in background
	public static void createNotification(int id, String title, String text) {
		// Notifications are posted only in background; in foreground the call is dropped with no
		// result. destroyNotification has no such check.
		if( state == State.InBackground )
			NotificationHandler.getInstance(_activity).createNotification(id, title, text);
	}
	// used to destroy previously created notification
	public static void destroyNotification(int id) {
		NotificationHandler.getInstance(_activity).destroyNotification(id);
	}
	// used to process intent with pending notification
	public static void processNotification(Intent intent) {
		NotificationHandler.getInstance(_activity).processNotification(intent);
	}
	// used to process open with intent data
	public static void processIntentData(Intent intent) {
		// check for intent type
		if( intent.getAction().equals(Intent.ACTION_SEND) ) {
			// ACTION_SEND carries a single URI in EXTRA_STREAM rather than in the intent data.
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if ( uri != null ) {			
				intentSendDataCallback( uri.toString() );
			}
		}
		else if ( intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE) ) {
			ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (fileUris != null) {
				// Every URI is followed by ";", including the last: two URIs give "a;b;", an empty
				// list gives "".
				String filePathes = new String();
				for (int i = 0; i < fileUris.size(); i++) {
					filePathes += fileUris.get(i).toString() + ";";
				}
				intentSendMultipleDataCallback( filePathes );
			}
		}
		else {
			// normal open with data
			Uri uri = intent.getData();
			if ( uri != null ) {
				intentDataCallback( uri.toString() );
			}
		}
	}
	
	
	// Const used to get image file path
	final private static int GET_IMAGE_FILE_PATH = 1;
	// Const used to get audio file path
	final private static int GET_AUDIO_FILE_PATH = 2;
	// Const used to get any file path
	final private static int GET_FILE_PATH = 3;
	
	// used to get image file from used to choose image from gallery (or choose from any other target)
	public static void getImageFilePath() {
	    final Intent intent = new Intent();
	    intent.setType("image/jpeg");
	    intent.setAction(Intent.ACTION_GET_CONTENT);
	    _activity.startActivityForResult(Intent.createChooser(intent, "Choose image file"), GET_IMAGE_FILE_PATH);
	}
	// use to get audio file from source (sdcard) chosen by user
	public static void getAudioFilePath() {
		final Intent intent = new Intent();
	    intent.setType("audio/mpeg3");
	    intent.setAction(Intent.ACTION_GET_CONTENT);
	    _activity.startActivityForResult(Intent.createChooser(intent, "Choose audio file"), GET_AUDIO_FILE_PATH);
	}
	// use to get any file path of any file chosen by user
	public static void getFilePath() {
		final Intent intent = new Intent();
	    intent.setType("file/*");
	    intent.setAction(Intent.ACTION_GET_CONTENT);
	    _activity.startActivityForResult(Intent.createChooser(intent, "Choose file"), GET_FILE_PATH);
	}
	
	// used to start audio file playback
	public static void startPlayingAudioFile( String audioFilePath ) {
		// reset() always runs, returning the player to idle so setDataSource is legal whatever
		// state the last playback left it in.
		if ( _mediaPlayer.isPlaying() ) {
			_mediaPlayer.stop();
		}
		_mediaPlayer.reset();
		try {
			// check for asset
			if( audioFilePath.startsWith("assets:/") ) {
				// A path like "assets:/ring.mp3" opens "ring.mp3" from the package; offset and
				// length are needed because the asset lives inside the package file.
				String assetsPrefix = "assets:/";
				String assetsAudioFilePath = audioFilePath.substring( assetsPrefix.length() );
				AssetFileDescriptor afd = _activity.getAssets().openFd(assetsAudioFilePath);
				_mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				afd.close();
			}
			else {
				_mediaPlayer.setDataSource( audioFilePath );
			}
			// async preparation
			_mediaPlayer.prepareAsync();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			audioPlayingErrorCallback();
		} catch (SecurityException e) {
			e.printStackTrace();
			audioPlayingErrorCallback();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			audioPlayingErrorCallback();
		} catch (IOException e) {
			e.printStackTrace();
			audioPlayingErrorCallback();
		}
	}
	// used to stop audio file playback
	public static void stopPlayingAudioFile() {
		// The vibrator cancel and stop callback fire only if audio was playing; reset runs either
		// way.
		if ( _mediaPlayer.isPlaying() ) {
			_mediaPlayer.stop();
			stopVibrator();
			audioPlayingStopCallback();
		}
		_mediaPlayer.reset();
	}
	
	// used to make active stream volume type for phone calls
	public static void activateVoiceCallAudioStreamVolumeType() {
		// Only raiseAudioStreamVolume and lowerAudioStreamVolume read this value; the field
		// defaults to voice call.
		_AUDIO_STREAM_VOLUME_TYPE = AudioManager.STREAM_VOICE_CALL;
	}
	// used to set active stream volume type for device
	public static void activateMusicAudioStreamVolumeType() {
		_AUDIO_STREAM_VOLUME_TYPE = AudioManager.STREAM_MUSIC;
	}
	
	// used to raise stream volume relative to active stream volume type
	public static void raiseAudioStreamVolume() {
		AudioManager audioManager = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);
		// FLAG_SHOW_UI shows the system volume panel along with the change.
		audioManager.adjustStreamVolume(_AUDIO_STREAM_VOLUME_TYPE, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}
	// used to lower stream volume relative to active stream volume type
	public static void lowerAudioStreamVolume() {
		AudioManager audioManager = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);
		audioManager.adjustStreamVolume(_AUDIO_STREAM_VOLUME_TYPE, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}
	// used to move application to background
	public static void moveAppToBackground() {
		// Does nothing once state is InBackground.
		if( state == State.InForeground ) {
			if( !_activity.isTaskRoot() )
				_activity.moveTaskToBack(true);
			else
				_activity.moveTaskToBack(false);
		}
	}
	// used to move application to foreground
	public static void moveAppToForeground() {
		// Not used now
	}
	
	// used to initialize device orientation setup
	public static void setOrientation(int orientation) {
		// Codes shared with the native caller; any other value leaves the requested orientation
		// unchanged.
		final int PORTRAIT_ORIENTATION = 0;
		final int LANDSCAPE_ORIENTATION = 1;
		final int AUTO_ORIENTATION = 2;
		switch(orientation) {
		case PORTRAIT_ORIENTATION:
			_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case LANDSCAPE_ORIENTATION:
			_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case AUTO_ORIENTATION:
			_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		};
	}
	
	// used to get screen height
	public static int screenHeightPixels() {
		DisplayMetrics metrics = new DisplayMetrics();
	    _activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    return metrics.heightPixels;
	}
	// used to get sreen width
	public static int screenWidthPixels() {
		DisplayMetrics metrics = new DisplayMetrics();
	    _activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    return metrics.widthPixels;
	}
	// used to get screen density
	public static float screenDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
	    _activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    return metrics.density;
	}
	// used to get vertical screen density in dpi
	public static int screenDensityDpi() {
		DisplayMetrics metrics = new DisplayMetrics();
	    _activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // Physical vertical dpi truncated to int, e.g. 401.7 becomes 401, unlike the rounded
	    // density bucket.
	    return (int)metrics.ydpi;
	}
	// used to get status bar height in pixels
	public static int statusBarHeight() {
	    int result = 0;
	    // getIdentifier returns 0 when the platform has no such dimension, and then 0 is returned
	    // as the height.
	    int resourceId = _activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = _activity.getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}
	// used to open url in browser or any other application
	public static boolean openUrl(String url) {
		// Returns false only when no app handles the URI; other exceptions reach the caller.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			_activity.startActivity(browserIntent);
			return true;
		}
		catch (ActivityNotFoundException canceled) {
		}
		return false;
	}	
	// used to open url with extra data in browser or any other application
	public static boolean openUrl(boolean extraStringArray, String extraAction, String extraData, String extraName, String urlString) {
		Intent intent = new Intent(extraAction, Uri.parse(urlString));
		// Add extra string array
		if ( extraStringArray ) {
			// String.split drops trailing empty strings, so both "a;b" and "a;b;" give the list
			// ["a", "b"].
			String[] extraDataArray = extraData.split(";");
			ArrayList<String> extraDataArrayList = new ArrayList<String>();
			for ( int i = 0; i < extraDataArray.length; i++ ) {
				extraDataArrayList.add(extraDataArray[i]);
			}
			intent.putStringArrayListExtra(extraName, extraDataArrayList);
		}
		else {
			// Add extra string data
			intent.putExtra(extraName, extraData);
		}
		// Call url with extra
		try {
			_activity.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException canceled) {
		}
		return false;
	}
	// used to open file to view/play accordingly to file type
	public static boolean openFile( String filePath ) {
		File file = new File(filePath);
		// The MIME type comes from the extension: "/sdcard/doc.pdf" gives "pdf", then
		// "application/pdf". An unknown extension returns false before any activity starts.
		final String fileExtention = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtention);
		if (mimeType == null) {
			return false;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		try {
			_activity.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException canceled) {
		}
		return false;
	}
	
	// used to add watcher to file system
	public static boolean watchFile(int mask, String filePath) {
		// All FileObserverHandler state is static; the instance only serves as a handle for the
		// static calls.
		return _fileObserverHandler.watch(mask, filePath);
	}
	// used to remove watcher from file system
	public static boolean unwatchFile(String filePath) {
		return _fileObserverHandler.unwatch(filePath);
	}
	
	// used to share file by email, SMS, bluetooth, etc
	public static boolean sendFile( String filePath ) {
		File file = new File(filePath);
		final String fileExtention = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		// Same extension-to-MIME lookup as openFile; unknown types are not shared.
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtention);
		if (mimeType == null) {
			return false;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.setType(mimeType);
		try {
			Intent chooseIntent = Intent.createChooser(intent, "Share to..");
			_activity.startActivity(chooseIntent);
			return true;
		}
		catch (ActivityNotFoundException canceled) {

		}
		return false;
	}
	// used to share files by email, SMS, bluetooth, etc
	public static boolean sendFiles( String filePathes ) {
		// Uses the ";" format produced for incoming multiple shares; a trailing ";" adds no entry,
		// but an empty string gives one entry with an empty path.
		String[] filePathesArray = filePathes.split(";");
		ArrayList<Uri> fileUris = new ArrayList<Uri>();
		for ( int i = 0; i < filePathesArray.length; i++ ) {
			File file = new File(filePathesArray[i]);
			fileUris.add(Uri.fromFile(file));
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
		// Wildcard type because the files may be of mixed types.
		intent.setType("*/*");
		try {
			Intent chooseIntent = Intent.createChooser(intent, "Share to..");
			_activity.startActivity(chooseIntent);
			return true;
		}
		catch (ActivityNotFoundException canceled) {
			
		}
		return false;
	}
	
	// used to get user language
	public static String language() {
		return _activity.getResources().getConfiguration().locale.getLanguage();
	}
	// used to get user country
	public static String country() {
		return _activity.getResources().getConfiguration().locale.getCountry();
	}
	// used to get user device model
	public static String deviceModel() {
		return android.os.Build.BRAND + " " + android.os.Build.MODEL;
	}
	// used to get user OS version
	public static String osVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	// used to get intent data in case when application was opened by intent
	public static String intentData() {
		Intent myIntent = _activity.getIntent();
		if (myIntent != null) {
        	Uri uri = myIntent.getData();
        	if (uri != null) {
        		return uri.toString();
        	}
        }
		// Returns an empty string, never null, when there is no intent or no data URI.
		return new String();
	}
	// used to get share data intent
	public static String intentSendData() {
		Intent myIntent = _activity.getIntent();
		if (myIntent != null) {
        	Uri uri = myIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        	if ( uri != null ) {
        		return uri.toString();
        	}
        }
		// Same empty-string result as intentData when there is nothing to report.
		return new String();
	}
	// used to get share multiple files data intent
	public static String intentSendMultipleData() {
		Intent myIntent = _activity.getIntent();
		if (myIntent != null) {
        	ArrayList<Uri> uris = myIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        	if ( uris != null ) {
        		String filePathes = new String();
        		for (int i = 0; i < uris.size(); i++) {
        			filePathes += uris.get(i).toString() + ";";
        		}
        		// Same "a;b;" format as the one passed to intentSendMultipleDataCallback.
        		return filePathes;
        	}
        }
		return new String();
	}
	// used to get device id
	public static String androidId() {
		return Settings.Secure.getString(_activity.getContentResolver(), 
                Settings.Secure.ANDROID_ID); 
	}
	
	public static void appMovedToBackground() {
		// State is set before the callback, so it is updated even if the native library is not yet
		// loaded and the call throws UnsatisfiedLinkError.
		state = State.InBackground;
		try {
			movedToBackgroundCallback();
		}
		catch( UnsatisfiedLinkError err ) {
			err.printStackTrace();
		}
	}
	
	public static void appMovedToForeground() {
		// Same ordering as appMovedToBackground: state first, then a callback that may not be
		// linked yet.
		state = State.InForeground;
		try {
			movedToForegroundCallback();
		}
		catch( UnsatisfiedLinkError err ) {
			err.printStackTrace();
		}
	}
	
	// used to pass file path chosen by user back to native code
	public static void processActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK is handled; if the user cancels, no native callback is made.
		if ( resultCode == Activity.RESULT_OK ) {
			if ( requestCode == GET_IMAGE_FILE_PATH ) {
				Uri uri = intent.getData();
				if ( uri != null ) {
					// MediaStore's "_data" column holds a filesystem path. A null cursor, or one
					// with no row or no such column, falls back to the URI path.
					String[] proj = { "_data" };
					Cursor cursor = _activity.getContentResolver().query(uri, proj, null, null, null);
					if ( cursor != null ) {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex("_data");
						imageFilePathCallback( cursor.getCount() > 0 && columnIndex >= 0 ? cursor.getString(columnIndex) : uri.getPath() );
						cursor.close();
					}
					else {
						imageFilePathCallback( uri.getPath() );
					}
				}
			}
			else if ( requestCode == GET_AUDIO_FILE_PATH ) {
				Uri uri = intent.getData();
				if ( uri != null ) {
					String[] proj = { "_data" };
					Cursor cursor = _activity.getContentResolver().query(uri, proj, null, null, null);
					if ( cursor != null ) {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex("_data");
						audioFilePathCallback( cursor.getCount() > 0 && columnIndex >= 0 ? cursor.getString(columnIndex) : uri.getPath() );
						cursor.close();
					}
					else {
						audioFilePathCallback( uri.getPath() );
					}
				}
			}
			else if ( requestCode == GET_FILE_PATH ) {
				Uri uri = intent.getData();
				if ( uri != null ) {
					String[] imageProj = { "_data" };
					Cursor imageCursor = _activity.getContentResolver().query(uri, imageProj, null, null, null);
					if ( imageCursor != null ) {
						imageCursor.moveToFirst();
						int columnIndex = imageCursor.getColumnIndex("_data");
						filePathCallback( imageCursor.getCount() > 0 && columnIndex >= 0 ? imageCursor.getString(columnIndex) : uri.getPath() );
						imageCursor.close();
					}
					else {
						String[] audioProj = { "_data" };
						Cursor audioCursor = _activity.getContentResolver().query(uri, audioProj, null, null, null);
						if ( audioCursor != null ) {
							audioCursor.moveToFirst();
							int columnIndex = audioCursor.getColumnIndex("_data");
							filePathCallback( audioCursor.getCount() > 0 && columnIndex >= 0 ? audioCursor.getString(columnIndex) : uri.getPath() );
							audioCursor.close();
						}
						else {
							// fall back to raw uri path
							filePathCallback( uri.getPath() );
						}
					}
				}
			}
		}
	}
	
	// Native callbacks
	
	// Native screen on/off event handlers
	// these native callbacks are called within JNIInterface
	public native static void screenOnCallback();
	public native static void screenOffCallback();
		
	// Native file path callback
	// this native callback is called from activity on activity result when user chooses file path
	public  native static void filePathCallback(String filePath);
	// Native audio file path callback
	// this native callback is called from activity on activity result when user chooses audio file path
	public  native static void audioFilePathCallback(String filePath);
	// Native image file path callback
	// this native callback is called from activity on activity result when user chooses image file path
	public  native static void imageFilePathCallback(String filePath);
	// Native intent data callback
	// this native callback is called from activity when user opens application with custom data
	public  native static void intentDataCallback(String data);
	// Native intent send data callback
	// this native callback is called from activity when user opens application with shared data
	public  native static void intentSendDataCallback(String data);
	// Native intent send multiple data callback
	// this native callback is called from activity when user opens application with shared data
	public  native static void intentSendMultipleDataCallback(String data);
	
	// Application events callbacks
	public native static void movedToBackgroundCallback();
	public native static void movedToForegroundCallback();
	
	// Audio Playing events callbacks
	public native static void audioPlayingStartCallback();
	public native static void audioPlayingStopCallback();
	public native static void audioPlayingErrorCallback();
	
	// Adapter classes
	
	private static MediaPlayer createMediaPlayer() {
		// Created during class initialization, before registerActivity, so its listeners use
		// _activity only when an event fires, not at creation.
		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				// getDuration is in milliseconds, matching vibrate(long): a 3-second clip vibrates
				// for 3000 ms.
				startVibrator(mp.getDuration());
				audioPlayingStartCallback();
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopVibrator();
				audioPlayingStopCallback();
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopVibrator();
				audioPlayingErrorCallback();
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// OnCompletionListener afterwards.
				return true;
			}
		});
		return mp;
	}
	// Used to create broadcast receiver to receive android messages for screen on/off events
	private static BroadcastReceiver createBroadcastReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					screenOffCallback();
				}
				else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					screenOnCallback();
				}
			}
	    };
	}
	// Start device vibration
	private static void startVibrator(long milliseconds) {
		Vibrator v = (Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE);
		if( v != null ) {
			v.vibrate(milliseconds);
		}		
	}
	// Stop device vibration
	private static void stopVibrator() {
		Vibrator v = (Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE);
		if ( v != null ) {
			v.cancel();			
		}
	}
		
	// Activity which is base
	private static Activity _activity = null;
	// Audio player to handle audio file playback
	private static MediaPlayer _mediaPlayer = createMediaPlayer();
	// File observer handler to observe for external file changes
	private static FileObserverHandler _fileObserverHandler = new FileObserverHandler();
	// Receiver used to register and receive screen ON/OFF events
    private static BroadcastReceiver _brodcastReceiver = createBroadcastReceiver();
	// Audio stream channel type. (used for volume settings)
	private static int _AUDIO_STREAM_VOLUME_TYPE = AudioManager.STREAM_VOICE_CALL;
}
