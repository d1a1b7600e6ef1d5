// Stand-in for the store's native core (C++, not in this repository) on the receiving side of
// the JNI bridge. Under Robolectric it shadows the native callbacks of JNIInterface and
// FileObserverHandler (robolectric.properties instruments com.midadex.android and names both
// shadows) and keeps each call, with its arguments, in the order it came.
package com.midadex.stubs;

import com.midadex.android.FileObserverHandler;
import com.midadex.android.JNIInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(JNIInterface.class)
public class NativeCore {

    // Each call as "name" or "name(arguments)"
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void screenOnCallback() {
        calls.add("screenOnCallback");
    }

    @Implementation
    protected static void screenOffCallback() {
        calls.add("screenOffCallback");
    }

    @Implementation
    protected static void filePathCallback(String filePath) {
        calls.add("filePathCallback(" + filePath + ")");
    }

    @Implementation
    protected static void audioFilePathCallback(String filePath) {
        calls.add("audioFilePathCallback(" + filePath + ")");
    }

    @Implementation
    protected static void imageFilePathCallback(String filePath) {
        calls.add("imageFilePathCallback(" + filePath + ")");
    }

    @Implementation
    protected static void intentDataCallback(String data) {
        calls.add("intentDataCallback(" + data + ")");
    }

    @Implementation
    protected static void intentSendDataCallback(String data) {
        calls.add("intentSendDataCallback(" + data + ")");
    }

    @Implementation
    protected static void intentSendMultipleDataCallback(String data) {
        calls.add("intentSendMultipleDataCallback(" + data + ")");
    }

    @Implementation
    protected static void movedToBackgroundCallback() {
        calls.add("movedToBackgroundCallback");
    }

    @Implementation
    protected static void movedToForegroundCallback() {
        calls.add("movedToForegroundCallback");
    }

    @Implementation
    protected static void audioPlayingStartCallback() {
        calls.add("audioPlayingStartCallback");
    }

    @Implementation
    protected static void audioPlayingStopCallback() {
        calls.add("audioPlayingStopCallback");
    }

    @Implementation
    protected static void audioPlayingErrorCallback() {
        calls.add("audioPlayingErrorCallback");
    }

    @Implements(FileObserverHandler.class)
    public static class FileEvents {

        @Implementation
        protected static void fileEventCallback(int event, String path) {
            calls.add("fileEventCallback(" + event + ", " + path + ")");
        }
    }
}
