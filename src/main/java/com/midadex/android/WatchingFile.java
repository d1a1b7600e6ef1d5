/*
 * Forwards every file event to native code, reporting the watched path rather than the event's own
 * path.
 */
package com.midadex.android;

import android.os.FileObserver;

class WatchingFile extends FileObserver {

	public WatchingFile(String path, int mask) {
		super(path, mask);
		watchingPath = path;
	}
	
	@Override
	public void onEvent(int event, String path) {
		FileObserverHandler.fileEventCallback(event, watchingPath);
	}

	private String watchingPath = null;
}
