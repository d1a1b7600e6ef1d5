/*
 * Robolectric tests of the launcher's first start. The Qt libraries listed in a libs.txt are
 * fetched through a local DownloadServer set as the HTTPS proxy and checked against size and MD5.
 * The Qt loader params are filled once a READY marker exists. start() sets os.arch for the launch
 * only, then polls the main looper until loader params appear or an error dialog shows. The
 * failure cases check that an error blocks loading and that its button closes the app.
 */
package com.midadex.storage.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.midadex.stubs.DownloadServer;
import com.midadex.tools.CrMonitoringServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {

    /**
     * The URL's path matches the served folder libs/5.2-armv7 under the host root.
     */
    private static final String URL = "https://downloads.example/libs/5.2-armv7/";

    @Rule
    public TemporaryFolder host = new TemporaryFolder();

    private ServerSocket server;
    private File served;

    @Before
    public void startServer() throws Exception {
        CrMonitoringServiceTest.serveTheLauncher();
        server = DownloadServer.start(host.getRoot(), 0);
        // These properties route the HTTPS download through the local server; they are cleared
        // after each test.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        served = new File(host.getRoot(), "libs/5.2-armv7");
        new File(served, "lib").mkdirs();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    // Starts the launcher as Android does, on a device of the given arch, and lets the download run
    private static StorageActivity start(String arch) throws Exception {
        // The real arch is restored in finally, so a failed launch cannot leak the test arch into
        // later tests.
        String deviceArch = System.getProperty("os.arch");
        System.setProperty("os.arch", arch);
        StorageActivity activity;
        try {
            activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        } finally {
            System.setProperty("os.arch", deviceArch);
        }
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper so the download's
        // results are handled.
        for (int i = 0; i < 200 && loaderParams(activity) == null && !errorShown(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static boolean errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded to tell the download progress
        // apart from the error.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog);
    }

    private static Bundle loaderParams(StorageActivity activity) {
        // Read by reflection. It stays null until the app is loaded, which the tests use as their
        // "loaded" signal.
        return ReflectionHelpers.getField(activity, "m_loaderParams");
    }

    private File libs(StorageActivity activity) {
        // Downloaded libraries live in the app's data dir under the same relative path as on the
        // host.
        return new File(activity.getApplicationInfo().dataDir, "libs/5.2-armv7");
    }

    private static String entry(String name, byte[] data) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
        // An entry line is URL plus name, size and the 32-digit zero-padded hex MD5, separated by
        // ";". For example, "core library" gives a size of 12.
        return URL + name + ";" + data.length + ";" + String.format("%032x", new BigInteger(1, md5));
    }

    private void serveList(String... entries) throws Exception {
        // The entries sit between a BEGIN line and an END line.
        Files.write(new File(served, "libs.txt").toPath(),
                ("BEGIN\n" + String.join("\n", entries) + "\nEND\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartDownloadsTheLibrariesThenLoadsTheApp() throws Exception {
        byte[] core = "core library".getBytes(StandardCharsets.UTF_8);
        byte[] gui = "gui library".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(served, "lib/libQt5Core.so").toPath(), core);
        // Gui is listed but only Core is on the host, so the launch succeeds only if Gui is taken
        // from the device.
        serveList(entry("lib/libQt5Core.so", core), entry("lib/libQt5Gui.so", gui));

        // Already on the device with the right size and MD5, and not on the host
        StorageActivity previous = Robolectric.buildActivity(StorageActivity.class).get();
        new File(libs(previous), "lib").mkdirs();
        Files.write(new File(libs(previous), "lib/libQt5Gui.so").toPath(), gui);

        StorageActivity activity = start("armv7l");

        // The first dialog shown is the download progress.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // The READY marker is written once all the libraries are in place.
        assertTrue(new File(libs(activity), "READY").exists());
        assertEquals("core library", new String(Files.readAllBytes(new File(libs(activity), "lib/libQt5Core.so").toPath()), StandardCharsets.UTF_8));
        Bundle params = loaderParams(activity);
        assertEquals("/data/data/com.midadex.storage.free/libs/5.2-armv7", params.getString("lib.path"));
        assertEquals("storage", params.getString("main.library"));
        assertEquals(10, params.getStringArrayList("native.libraries").size());
        assertTrue(params.getString("environment.variables").contains("\tQT_PLUGIN_PATH=/data/data/com.midadex.storage.free/libs/5.2-armv7/plugins"));
    }

    @Test
    public void aStartWithTheLibrariesReadyLoadsTheAppAtOnce() throws Exception {
        StorageActivity previous = Robolectric.buildActivity(StorageActivity.class).get();
        libs(previous).mkdirs();
        // With READY present the task reports itself ready, so the app loads with no download and
        // no dialog.
        new File(libs(previous), "READY").createNewFile();

        StorageActivity activity = start("armv7l");

        assertEquals("storage", loaderParams(activity).getString("main.library"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aBadEntryOrArchShowsTheErrorThatClosesTheApp() throws Exception {
        byte[] core = "core library".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(served, "lib/libQt5Core.so").toPath(), core);
        String good = entry("lib/libQt5Core.so", core);
        String[] lists = {
            good.substring(0, good.length() - 1) + "0", // wrong MD5
            good.replace(";" + core.length + ";", ";" + (core.length + 1) + ";"), // wrong size
            URL + "lib/libQt5Core.so;" + core.length, // malformed
            URL + "lib/libQt5Missing.so;1;00000000000000000000000000000000", // not on the host
        };
        // Each bad list makes its own launch fail.
        for (String list : lists) {
            serveList(list);
            assertFailed(start("armv7l"));
        }
        serveList(good);
        // A good list still fails on an arch the launcher does not serve.
        assertFailed(start("mips"));
    }

    private static void assertFailed(StorageActivity activity) {
        assertTrue(errorShown());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf((AlertDialog) dialog).getMessage().toString().startsWith("ERROR while downloading Qt librarys"));
        assertEquals(null, loaderParams(activity));
        // The error dialog alone does not close the app; its positive button does, once the looper
        // runs the click.
        assertFalse(activity.isFinishing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Cleared so the next launch's poll does not stop at once on this dialog.
        ShadowDialog.reset();
    }
}
