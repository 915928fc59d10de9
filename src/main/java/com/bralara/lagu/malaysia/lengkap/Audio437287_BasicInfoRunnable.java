/*
 * Fills the owning screen's track-info fields from the playlist item alone: the item's title and
 * description, with artist, album, year and stream text blank. It then clears the pending task and
 * item, and replaces dialog 3 with dialog 2 once every field is set.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437287_BasicInfoRunnable
    implements Runnable
{

    final Audio437287 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
		audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio437287_BasicInfoRunnable(Audio437287 audio2, AudioItem audioitem)
    {
        audio = audio2;
        item = audioitem;
    }
}
