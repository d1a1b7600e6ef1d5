/*
 * onCreate registers the activity with JNIInterface and binds CrMonitoringService. It then either
 * runs the app at once, if the downloader task reports it ready, or starts that task. Once the
 * service connects, notifyMonitor sends MSG_NOTIFY right away and then re-posts itself on the main
 * looper every NOTIFY_INTERVAL. A disconnect, or a finishing onDestroy, removes that callback. The
 * remaining lifecycle callbacks pass intents, activity results and stop/restart changes on to
 * JNIInterface.
 */
package com.midadex.storage.free;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.midadex.android.JNIInterface;
import com.midadex.tools.CrFileDownloaderTask;
import com.midadex.tools.CrMonitoringService;

import org.qtproject.qt5.android.bindings.QtActivity;

// Launcher: registers with the JNI bridge, hands it what Android gives the activity, and loads
// the Qt application once its libraries are downloaded; keeps CrMonitoringService bound and
// notified while it lives
public class StorageActivity extends QtActivity {

    /**
     * Milliseconds, as postDelayed expects: the service is notified every two seconds.
     */
    private static final long NOTIFY_INTERVAL = 2000;

    private final Handler notifier = new Handler(Looper.getMainLooper());
    private Messenger monitor;

    private final Runnable notifyMonitor = new Runnable() {
        @Override
        public void run() {
            try {
                // monitor is set in onServiceConnected before this runnable is first posted, so it
                // is present when this line runs.
                monitor.send(Message.obtain(null, CrMonitoringService.MSG_NOTIFY));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Re-posts even after a failed send, so notifying goes on until removeCallbacks stops
            // it.
            notifier.postDelayed(this, NOTIFY_INTERVAL);
        }
    };

    private final ServiceConnection monitoring = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            monitor = new Messenger(service);
            notifier.post(notifyMonitor);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            notifier.removeCallbacks(notifyMonitor);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JNIInterface.registerActivity(this);
        bindService(new Intent(this, CrMonitoringService.class), monitoring, BIND_AUTO_CREATE);

        CrFileDownloaderTask task = new CrFileDownloaderTask(this);
        // The device's JVM arch is handed to the task, which the launch tests vary to pick which
        // libraries apply.
        task.setArch(System.getProperty("os.arch"));
        // A ready task loads the app synchronously; otherwise the download runs first.
        if (task.isReady()) {
            task.runApp();
        } else {
            task.execute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification's tap carries its "id" and no action
        if (intent.getAction() == null) {
            JNIInterface.processNotification(intent);
        } else {
            JNIInterface.processIntentData(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JNIInterface.processActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop reports the background.
        JNIInterface.appMovedToBackground();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only onRestart reports the foreground, so a first start sends no foreground call.
        JNIInterface.appMovedToForeground();
    }

    @Override
    protected void onDestroy() {
        // Only when the activity is really closing does it stop the periodic notify and unbind.
        if (isFinishing()) {
            notifier.removeCallbacks(notifyMonitor);
            unbindService(monitoring);
        }
        super.onDestroy();
    }
}
