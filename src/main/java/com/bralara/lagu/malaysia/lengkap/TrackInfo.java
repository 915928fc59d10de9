package com.bralara.lagu.malaysia.lengkap;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file. Any of them may be null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    /** The tags of a retriever whose source is set, or null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
