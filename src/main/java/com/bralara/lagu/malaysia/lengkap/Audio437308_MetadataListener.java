/*
 * Receives the outcome of a metadata fetch for one item: a result goes to the owner's
 * showTrackInfo, and an error may record its text.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437308_MetadataListener implements MetadataFetchTask.ResultListener
{
    @Override
    public void onResult(TrackMetadata trackMetadata)
    {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public void onError(String html, int reason)
    {
        // Codes -3 and -1 store the text in lastFetchedHtml; every other code leaves it unchanged.
        switch (reason)
        {
        case -3: 
        case -1: 
            owner.lastFetchedHtml = html;
            break;
        }
    }

    final Audio437308 owner;
    final AudioItem item;

    Audio437308_MetadataListener(Audio437308 audio437308, AudioItem audioitem)
    {
        owner = audio437308;
        item = audioitem;
    }
}
