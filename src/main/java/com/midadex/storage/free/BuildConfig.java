package com.midadex.storage.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
