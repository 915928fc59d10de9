package com.bralara.lagu.malaysia.lengkap;

/**
 * The statistics of a live stream's server, as its SHOUTcast 7.html page gives them. online is
 * non-zero when the stream is up.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no metadata" value; callers compare it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
