/*
 * Routes the outcome of a metadata fetch for one item to the outer object: a result goes straight
 * to showTrackInfo, while an error only ever touches lastHtml.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437413MetadataListener implements MetadataFetchTask.ResultListener
{
    final Audio437413 outer;
    final AudioItem item;
    
    Audio437413MetadataListener(Audio437413 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int requestCode)
    {
        /* Only these two codes keep the text that came back. */
        switch(requestCode)
        {
            case -3:
            case -1:
                // For any other code lastHtml keeps whatever it held before.
                outer.lastHtml = html;
            break;
        }
    }
}
