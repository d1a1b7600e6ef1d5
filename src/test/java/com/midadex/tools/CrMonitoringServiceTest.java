package com.midadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CrMonitoringServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aNotifyKeepsItAliveAndSilenceStopsIt() throws Exception {
        ServiceController<CrMonitoringService> controller = Robolectric.buildService(CrMonitoringService.class, new Intent()).create();
        Messenger messenger = new Messenger(controller.get().onBind(new Intent()));
        ShadowService service = shadowOf(controller.get());
        assertNotNull(service.getLastForegroundNotification());

        Thread.sleep(3000);
        messenger.send(Message.obtain(null, CrMonitoringService.MSG_NOTIFY));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(3000);
        assertFalse(service.isStoppedBySelf());

        Thread.sleep(3500);
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void clearAllDeletesTheFilesOfItsFolders() throws Exception {
        CrMonitoringService service = Robolectric.buildService(CrMonitoringService.class, new Intent()).create().get();
        folder.newFile("a.tmp");
        folder.newFile("b.tmp");
        service.pathList.add(folder.getRoot().getPath());

        service.clearAll();

        assertEquals(0, folder.getRoot().list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
