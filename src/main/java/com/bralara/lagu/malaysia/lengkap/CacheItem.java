package com.bralara.lagu.malaysia.lengkap;

/** One record of the audio cache: the state of a URI and the file it is cached in. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Set while the file holds a finished download. */
    public boolean downloaded;
    /** Absolute path of the cached file. */
    public String fileName = "";
    /** Stored playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
