package com.bralara.lagu.malaysia.lengkap;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a file given by its path or URL (not an asset, not a live stream). The
 * result goes to the callback on the main thread.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Takes a path as well as a URL with a scheme.
            retriever.setDataSource(uri[0]);
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Missing, unreachable or not a media file: no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
