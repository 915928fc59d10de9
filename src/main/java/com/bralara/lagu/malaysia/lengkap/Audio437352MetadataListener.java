/*
 * Relays a metadata fetch's outcome for one audio item to the activity. A result is shown as that
 * item's track info, while an error only stores the returned page on the activity, and only for
 * two codes.
 */
package com.bralara.lagu.malaysia.lengkap;

/* Implements a MetadataFetchTask listener for asynchronous results. */
final class Audio437352MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio437352      activity;
    final AudioItem        item;

    Audio437352MetadataListener(Audio437352 activity, AudioItem item) {
        this.activity = activity;
        this.item     = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these error codes keep the returned page
        switch (errorCode) {
            case -3: {
                activity.lastMetadataHtml = html;
                break;
            }

            case -1: {
                activity.lastMetadataHtml = html;
                break;
            }

            // Any other code leaves the previously stored page untouched.
            default: break;
        }
    }
 }
