package com.bralara.lagu.malaysia.lengkap;

/**
 * Receives the tags read by an AssetInfoTask or a StreamInfoTask, on the main thread.
 */
interface TrackInfoCallback {
    /** info is null when the file has no tags or cannot be read. */
    void onTrackInfo(TrackInfo info);
}
