/*
 * Receives the outcome of a metadata fetch for one playlist item: a result goes to the screen's
 * showTrackInfo, and an error at most stores its text.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437287_MetadataListener implements MetadataFetchTask.ResultListener
{
    final Audio437287 audio;
    final AudioItem item;


    Audio437287_MetadataListener(Audio437287 audio2, AudioItem audioitem)
    {
        audio = audio2;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the text in lastHtml; -2 and every other code return with
        // nothing changed.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            audio.lastHtml = s;
            break;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }
}
