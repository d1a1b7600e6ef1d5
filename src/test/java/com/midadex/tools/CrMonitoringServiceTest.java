/*
 * Robolectric tests of CrMonitoringService: once bound by StorageActivity it runs in the
 * foreground with an iconed notification. It stops itself only a few seconds after that activity
 * is destroyed. Its clearAll empties the folders listed in pathList and leaves the foreground.
 */
package com.midadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.midadex.storage.free.StorageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CrMonitoringServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Creates the service and has bindService connect the launcher to its binder, as Android does
    public static CrMonitoringService serveTheLauncher() {
        CrMonitoringService service = Robolectric.buildService(CrMonitoringService.class, new Intent()).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Registers the service's binder so that a later bindService from StorageActivity connects
        // to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CrMonitoringService.class), service.onBind(new Intent()));
        return service;
    }

    @Test
    public void theLauncherKeepsItAliveUntilItFinishes() throws Exception {
        ShadowService service = shadowOf(serveTheLauncher());
        // Android rejects a foreground notification without an icon
        assertTrue(service.getLastForegroundNotification().icon != 0);

        ActivityController<StorageActivity> launcher = Robolectric.buildActivity(StorageActivity.class).setup();
        // 8 seconds with the launcher alive must not stop the service; with 6 more after destroy
        // the test takes about 14 seconds of real time.
        runFor(8);
        assertFalse(service.isStoppedBySelf());

        launcher.get().finish();
        launcher.pause().stop().destroy();
        // Within 6 seconds of the launcher's destruction the service must have stopped itself.
        runFor(6);
        assertTrue(service.isStoppedBySelf());
    }

    // The main looper's clock and the service's timer go on together, second by second
    private static void runFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The real sleep lets a timer running on wall-clock time advance by the same second
            // that idleFor gave the looper.
            Thread.sleep(1000);
        }
    }

    @Test
    public void clearAllDeletesTheFilesOfItsFolders() throws Exception {
        // No binding is needed here; clearAll works on pathList alone.
        CrMonitoringService service = Robolectric.buildService(CrMonitoringService.class, new Intent()).create().get();
        folder.newFile("a.tmp");
        folder.newFile("b.tmp");
        service.pathList.add(folder.getRoot().getPath());

        service.clearAll();

        // list() would return null if the folder itself were gone, so this also shows the folder
        // is kept and only its files are deleted.
        assertEquals(0, folder.getRoot().list().length);
        // Clearing also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
