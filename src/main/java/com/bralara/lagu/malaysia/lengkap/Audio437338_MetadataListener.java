/*
 * Reports a metadata fetch back to the owner for one item: onResult calls showTrackInfo with the
 * item and metadata, and onError may store the message in lastBadHtml.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437338_MetadataListener
    implements MetadataFetchTask.ResultListener
{

    Audio437338_MetadataListener(Audio437338 audio437338, AudioItem audioitem)
    {
        owner = audio437338;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        // Every code except -3 and -1 returns without touching the owner.
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    final Audio437338 owner;
    final AudioItem item;
}
