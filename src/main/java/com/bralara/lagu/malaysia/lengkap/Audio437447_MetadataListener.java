/*
 * Hands fetched metadata for one item to the activity, which shows it. On error codes -3 or -1 it
 * stores the returned html on the activity instead.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437447_MetadataListener implements MetadataFetchTask.ResultListener {
    Audio437447_MetadataListener(Audio437447 activity, AudioItem item) 
    	{
    		this.activity = activity;
    		this.item = item;
    	}
    final Audio437447 activity;
    final AudioItem item;
    
    @Override
    public final void onResult(TrackMetadata metadata) {
        // Uses the item captured at construction together with the fetched metadata.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned html. Every other code is ignored.
        switch (errorCode) {

        case -3:
        case -1:
            this.activity.lastBadHtml_ = html;
            break;
        }
    }
}
