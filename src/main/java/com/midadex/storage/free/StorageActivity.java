package com.midadex.storage.free;

import android.content.Intent;
import android.os.Bundle;

import com.midadex.android.JNIInterface;
import com.midadex.tools.CrFileDownloaderTask;

import org.qtproject.qt5.android.bindings.QtActivity;

// Launcher: registers with the JNI bridge, hands it what Android gives the activity, and loads
// the Qt application once its libraries are downloaded
public class StorageActivity extends QtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JNIInterface.registerActivity(this);

        CrFileDownloaderTask task = new CrFileDownloaderTask(this);
        task.setArch(System.getProperty("os.arch"));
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
        JNIInterface.appMovedToBackground();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        JNIInterface.appMovedToForeground();
    }
}
