/*
 * Forwards a fetched result for its item to owner.showTrackInfo. onError stores s in
 * owner.lastBadHtml only when n is -3 or -1; any other error code is ignored and the stored value
 * stays as it was.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437407_MetadataListener implements MetadataFetchTask.ResultListener {
        final Audio437407 owner;
        final AudioItem item;

        Audio437407_MetadataListener(final Audio437407 audio437407, final AudioItem item) {
            this.owner = audio437407;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackMetadata trackMetadata) {
            this.owner.showTrackInfo(item, trackMetadata);
        }

        @Override
        public final void onError(final String s, final int n) {
            if (n == -3 || n == -1) {
                this.owner.lastBadHtml = s;
            }
        }
    }
