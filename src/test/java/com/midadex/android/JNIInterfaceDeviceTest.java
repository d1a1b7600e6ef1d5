/*
 * Robolectric tests of the JNIInterface calls that reach device services. They cover screen on/off
 * broadcasts, the proximity sensor with its wake locks, audio playback with vibration, stream
 * volume, and screen and device facts. Each test launches StorageActivity afresh and clears
 * NativeCore.calls first. Work posted to the main looper runs only when idle() or a timed idle is
 * called, so tests idle before checking.
 */
package com.midadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.midadex.storage.free.StorageActivity;
import com.midadex.stubs.NativeCore;
import com.midadex.tools.CrMonitoringServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JNIInterfaceDeviceTest {

    private StorageActivity activity;

    @Before
    public void startTheApp() {
        CrMonitoringServiceTest.serveTheLauncher();
        activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        NativeCore.calls.clear();
    }

    /**
     * Runs everything already queued on the main looper, such as broadcast receivers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOnAndOffReachTheNativeCore() {
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(Arrays.asList("screenOffCallback", "screenOnCallback"), NativeCore.calls);
    }

    @Test
    public void nearTakesBothLocksAndADisableWaitsForFar() {
        // Clears both cached handlers so they are built for this test's activity and sensor
        // manager.
        ReflectionHelpers.setStaticField(SensorsHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(SleepHandler.class, "instance", null);
        SensorManager sensors = (SensorManager) activity.getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a range of 5, an event at 0 reads as near and one at 5 as far.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);

        JNIInterface.enableScreenHandling(true);
        // The latest wake lock right after enabling is the screen lock; the near event below takes
        // the second one.
        PowerManager.WakeLock screenLock = ShadowPowerManager.getLatestWakeLock();
        SensorsHandler handler = SensorsHandler.getInstance(activity);
        assertTrue(shadowOf(sensors).hasListener(handler, proximity));

        shadowOf(sensors).sendSensorEventToListeners(proximityEvent(proximity, 0f));
        PowerManager.WakeLock sleepLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenLock.isHeld());
        assertTrue(sleepLock.isHeld());

        // Disabling while near keeps the listener registered, so the far event can still release
        // the locks.
        JNIInterface.enableScreenHandling(false);
        assertTrue(shadowOf(sensors).hasListener(handler, proximity));

        // Far after a disable releases both locks and unregisters the listener.
        shadowOf(sensors).sendSensorEventToListeners(proximityEvent(proximity, 5f));
        assertFalse(screenLock.isHeld());
        assertFalse(sleepLock.isHeld());
        assertFalse(shadowOf(sensors).hasListener(handler, proximity));
    }

    private static SensorEvent proximityEvent(Sensor proximity, float distance) {
        return new SensorEvent(proximity, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, new float[] { distance });
    }

    @Test
    public void audioPlaysWithVibrationUntilItEndsOrStops() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Vibrator.class);
        // Registers the file as media 3000 ms long, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/ring.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));

        JNIInterface.startPlayingAudioFile("/sdcard/ring.mp3");
        idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration lasts as long as the file plays, 3000 ms.
        assertEquals(3000, shadowOf(vibrator).getMilliseconds());
        // Advancing the clock 3000 ms completes playback, which records the stop callback and ends
        // vibration.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(vibrator).isVibrating());

        JNIInterface.startPlayingAudioFile("/sdcard/ring.mp3");
        idle();
        JNIInterface.stopPlayingAudioFile();
        assertFalse(shadowOf(vibrator).isVibrating());

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // Errors at 1000 ms, so the last play records the error callback instead of a stop.
        broken.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/broken.mp3"), broken);
        JNIInterface.startPlayingAudioFile("/sdcard/broken.mp3");
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(vibrator).isVibrating());

        assertEquals(Arrays.asList("audioPlayingStartCallback", "audioPlayingStopCallback",
                "audioPlayingStartCallback", "audioPlayingStopCallback",
                "audioPlayingStartCallback", "audioPlayingErrorCallback"), NativeCore.calls);
    }

    @Test
    public void volumeChangesTheChosenStream() {
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        // Robolectric sets every stream to the chosen one's volume plus or minus one
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        JNIInterface.activateVoiceCallAudioStreamVolumeType();
        JNIInterface.lowerAudioStreamVolume();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        JNIInterface.activateMusicAudioStreamVolumeType();
        JNIInterface.raiseAudioStreamVolume();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    @Config(qualifiers = "fr-rCA-w360dp-h640dp-xhdpi")
    public void screenAndDeviceFacts() {
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("Phone 2");
        ShadowBuild.setVersionRelease("15");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        assertEquals(720, JNIInterface.screenWidthPixels());
        assertEquals(1280, JNIInterface.screenHeightPixels());
        assertEquals(2f, JNIInterface.screenDensity(), 0f);
        assertEquals(320, JNIInterface.screenDensityDpi());
        assertTrue(JNIInterface.statusBarHeight() > 0);
        assertEquals("fr", JNIInterface.language());
        assertEquals("CA", JNIInterface.country());
        // Brand and model are joined with one space.
        assertEquals("Acme Phone 2", JNIInterface.deviceModel());
        assertEquals("15", JNIInterface.osVersion());
        assertEquals("a1b2c3", JNIInterface.androidId());
    }
}
