/*
 * Routes a metadata fetch outcome for one item back to the owner: results go with the item to
 * showTrackInfo, and errors may set lastBadHtml.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437332_MetadataListener
implements MetadataFetchTask.ResultListener {

    final Audio437332 outer;
    final AudioItem item;

    Audio437332_MetadataListener(Audio437332 audio437332, AudioItem audioItem) {
        this.outer = audio437332;
        this.item = audioItem;
    }

    @Override
    public void onError(String message, int code) {
        // Codes -3 and -1 share one branch; any other code falls out of the switch with no effect.
        switch (code) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = message;
                break;
            }
        }
    }

   
    @Override
    public void onResult(TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }
}
