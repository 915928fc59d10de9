package com.bralara.lagu.malaysia.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset and closes its descriptor. The result goes to the callback on the
 * main thread.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(), afd[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read: no tags.
            return null;
        } finally {
            try {
                retriever.release();
                afd[0].close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
