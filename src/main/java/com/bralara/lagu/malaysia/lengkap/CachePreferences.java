package com.bralara.lagu.malaysia.lengkap;

/** The cache settings read by the screens' sync tasks. The app offers no screen to change them. */
public final class CachePreferences {

    private CachePreferences() {
    }

    /** Cached files are kept and used. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are started again on the next sync. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
