/*
 * Shows dialog 2 on Audio437308 in place of dialog 3 with only the item's title and description,
 * and artist, album, year and shoutcast blanked.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437308_BasicInfoRunnable
    implements Runnable
{

    @Override
    public void run()
    {
        owner.removeDialog(3);
        owner.pendingLoader = null;
        // Cleared here before the fields are filled, whereas the track info listener clears
        // pendingTrack just before showDialog(2).
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio437308 owner;
    final AudioItem item;

    Audio437308_BasicInfoRunnable(Audio437308 audio437308, AudioItem audioitem)
    {
        owner = audio437308;
        item = audioitem;
    }

}
