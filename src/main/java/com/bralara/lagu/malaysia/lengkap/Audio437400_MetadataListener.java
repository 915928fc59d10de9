/*
 * Forwards a fetched result for its item to activity.showTrackInfo. Errors reach the switch, where
 * codes -3 and -1 store the html text in activity.lastHtml and any other code leaves the field
 * untouched.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437400_MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio437400 activity;
    final AudioItem item;

    Audio437400_MetadataListener(Audio437400 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
        case -3:
        case -1:
            // keep the response for these errors
            activity.lastHtml = html;
            break;
        }
    }
}
