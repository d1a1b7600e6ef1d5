/*
 * Robolectric tests that drive JNIInterface through a live StorageActivity. They check what
 * reaches the native side, which NativeCore records as strings in calls, or what the activity and
 * system shadows received. The cases cover notifications, incoming view and send intents, file
 * pickers, background and foreground moves, orientation, handing URLs and files to other apps, and
 * file watching.
 */
package com.midadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;

import com.midadex.storage.free.StorageActivity;
import com.midadex.stubs.NativeCore;
import com.midadex.tools.CrMonitoringServiceTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JNIInterfaceAppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<StorageActivity> controller;
    private StorageActivity activity;

    @Before
    public void startTheApp() {
        // Called before the activity is built, since its onCreate binds CrMonitoringService.
        CrMonitoringServiceTest.serveTheLauncher();
        controller = Robolectric.buildActivity(StorageActivity.class).setup();
        activity = controller.get();
        // StorageActivity reports the foreground only from onRestart, so each test puts the app in
        // the foreground itself. The recorded calls are then cleared so each test sees only its
        // own.
        JNIInterface.appMovedToForeground();
        NativeCore.calls.clear();
    }

    @Test
    public void notificationsArePostedOnlyInTheBackgroundAndTheirTapReturnsToTheApp() {
        // Clears the cached NotificationHandler so one built in an earlier test is not reused.
        ReflectionHelpers.setStaticField(NotificationHandler.class, "instance", null);
        NotificationManager manager = (NotificationManager) activity.getSystemService(NotificationManager.class);

        // In the foreground nothing is posted, so id 2 stays absent.
        JNIInterface.createNotification(2, "Storage", "in foreground");
        assertNull(shadowOf(manager).getNotification(2));

        // Stopping the activity runs onStop, which moves the app to the background, so the next
        // notification is posted.
        controller.pause().stop();
        JNIInterface.createNotification(7, "Storage", "new file");
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("new file", shadowOf(notification).getContentText().toString());
        // The tap's intent targets StorageActivity and carries the notification id under "id".
        // Delivered with no action, it takes onNewIntent's notification branch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StorageActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getIntExtra("id", -1));
        controller.newIntent(tap);

        JNIInterface.destroyNotification(7);
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void openWithAndShareIntentsReachTheNativeCore() {
        Uri one = Uri.parse("file:///sdcard/one.txt");
        Uri two = Uri.parse("file:///sdcard/two.txt");
        // Each intent has an action, so it goes to processIntentData. A multiple send joins its
        // URIs with ";" and ends each one with ";".
        controller.newIntent(new Intent(Intent.ACTION_VIEW, one));
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, one));
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(one, two))));
        assertEquals(Arrays.asList("intentDataCallback(" + one + ")", "intentSendDataCallback(" + one + ")",
                "intentSendMultipleDataCallback(" + one + ";" + two + ";)"), NativeCore.calls);

        // Before any launch intent carries data, the getter returns an empty string.
        assertEquals("", JNIInterface.intentData());
        // A launch intent is read back through the getters rather than as callbacks: its data URI
        // by intentData and its stream extra by intentSendData.
        Robolectric.buildActivity(StorageActivity.class, new Intent(Intent.ACTION_SEND, one).putExtra(Intent.EXTRA_STREAM, two)).setup();
        assertEquals(one.toString(), JNIInterface.intentData());
        assertEquals(two.toString(), JNIInterface.intentSendData());
        Robolectric.buildActivity(StorageActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(one, two)))).setup();
        assertEquals(one + ";" + two + ";", JNIInterface.intentSendMultipleData());
    }

    // The media store's answer: the file path of a content URI, or no row for one under /gone
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getPath().startsWith("/gone")) {
                cursor.addRow(new Object[] { "/sdcard/DCIM" + uri.getPath() });
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // The picker is answered with the given result and data
    private Intent pick(Runnable picker, int result, Uri data) {
        // The picker call starts a chooser for a result, and the test answers it at once. The
        // wrapped EXTRA_INTENT is returned so the requested MIME type can be checked.
        picker.run();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, result, new Intent().setData(data));
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void pickedFilesComeBackAsPaths() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Uri media = Uri.parse("content://media/photo.jpg");

        assertEquals("image/jpeg", pick(JNIInterface::getImageFilePath, Activity.RESULT_OK, media).getType());
        assertEquals("audio/mpeg3", pick(JNIInterface::getAudioFilePath, Activity.RESULT_OK, Uri.parse("file:///sdcard/a.mp3")).getType());
        assertEquals("file/*", pick(JNIInterface::getFilePath, Activity.RESULT_OK, media).getType());
        // A cancelled pick produces no callback, so five picks leave four recorded calls.
        pick(JNIInterface::getFilePath, Activity.RESULT_CANCELED, media);
        // The provider returns no row under /gone, so the callback gets the URI's own path,
        // /gone/photo.jpg.
        pick(JNIInterface::getImageFilePath, Activity.RESULT_OK, Uri.parse("content://media/gone/photo.jpg"));

        assertEquals(Arrays.asList("imageFilePathCallback(/sdcard/DCIM/photo.jpg)", "audioFilePathCallback(/sdcard/a.mp3)",
                "filePathCallback(/sdcard/DCIM/photo.jpg)", "imageFilePathCallback(/gone/photo.jpg)"), NativeCore.calls);
    }

    @Test
    public void backgroundForegroundAndOrientation() {
        // While the activity is stopped, moveAppToBackground does nothing; after restart and
        // resume it moves the task back.
        controller.pause().stop();
        JNIInterface.moveAppToBackground();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        controller.restart().resume();
        JNIInterface.moveAppToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Only the lifecycle changes are recorded: background from onStop, foreground from
        // onRestart.
        assertEquals(Arrays.asList("movedToBackgroundCallback", "movedToForegroundCallback"), NativeCore.calls);

        // 1 maps to landscape, 0 to portrait and 2 to sensor orientation.
        JNIInterface.setOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        JNIInterface.setOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        JNIInterface.setOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void urlsAndFilesAreHandedToOtherApps() {
        assertTrue(JNIInterface.openUrl("http://example.org/"));
        assertEquals(Uri.parse("http://example.org/"), shadowOf(activity).getNextStartedActivity().getData());

        // With true, the ";"-separated text is split into a string list extra under the given key.
        // With false, the text goes as a single string extra.
        assertTrue(JNIInterface.openUrl(true, Intent.ACTION_SENDTO, "a@example.org;b@example.org;", "to", "mailto:"));
        assertEquals(Arrays.asList("a@example.org", "b@example.org"), shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("to"));
        assertTrue(JNIInterface.openUrl(false, Intent.ACTION_SENDTO, "hello", "body", "mailto:"));
        assertEquals("hello", shadowOf(activity).getNextStartedActivity().getStringExtra("body"));

        // The MIME type comes from the extension, and an unknown extension makes openFile return
        // false.
        assertTrue(JNIInterface.openFile("/sdcard/doc.pdf"));
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        assertFalse(JNIInterface.openFile("/sdcard/doc.unknownext"));

        // sendFile wraps its send intent in a chooser and turns the path into a file URI;
        // sendFiles splits its ";"-separated paths into a list of streams.
        assertTrue(JNIInterface.sendFile("/sdcard/photo.jpg"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///sdcard/photo.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(JNIInterface.sendFiles("/sdcard/a.txt;/sdcard/b.txt;"));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Makes startActivity fail for intents that nothing resolves, so openUrl returns false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(JNIInterface.openUrl("unknown:nothing"));
    }

    @Test
    public void aChangeToAWatchedFileReachesTheNativeCore() throws Exception {
        File watched = folder.newFile("watched.txt");
        assertTrue(JNIInterface.watchFile(FileObserver.MODIFY, watched.getPath()));
        // A second watch on a path already watched returns false.
        assertFalse(JNIInterface.watchFile(FileObserver.MODIFY, watched.getPath()));
        try {
            Files.write(watched.toPath(), "changed".getBytes());
            // The change arrives asynchronously, so this polls up to 100 times at 100 ms, about 10
            // s, idling the main looper each time to run the posted callback.
            for (int i = 0; i < 100 && NativeCore.calls.isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("fileEventCallback(" + FileObserver.MODIFY + ", " + watched.getPath() + ")", NativeCore.calls.get(0));
        } finally {
            // Unwatched in finally so the observer never outlives the test, even if the assertion
            // fails.
            assertTrue(JNIInterface.unwatchFile(watched.getPath()));
        }
        assertFalse(JNIInterface.unwatchFile(watched.getPath()));
    }
}
