package com.midadex.android;

import java.util.Hashtable;

public class FileObserverHandler {

	/**
	 * Keyed by the exact path string, so a path has at most one observer; watching it again
	 * returns false until unwatch removes it.
	 */
	private static Hashtable<String, WatchingFile> m_observers;

	static {
		m_observers = new Hashtable<String, WatchingFile>();
	}

	public static boolean watch(int mask, String filePath) {

		// if file or folder is already watching - return false
		if (m_observers.containsKey(filePath))
			return false;

		// create new file/folder OBSERVER and watch it
		WatchingFile obs = new WatchingFile(filePath, mask);
		if (obs != null) {
			m_observers.put(filePath, obs);
			obs.startWatching();
			return true;
		}

		return false;
	}

	public static boolean unwatch(String filePath) {

		// if file or folder may be already unwatched - return false
		if (!m_observers.containsKey(filePath))
			return false;

		// unwatch file or folder
		WatchingFile obs = m_observers.get(filePath);
		obs.stopWatching();
		m_observers.remove(filePath);

		return true;
	}

	/**
	 * Receives every event from any observer, tagged with the path that was watched.
	 */
	public static native void fileEventCallback(int event, String path);
}
