/*
 * Handles the end of a track-info lookup for one item by removing dialog 3, clearing
 * trackInfoTask, filling the owner's track-info fields and showing dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437338_TrackInfoListener
    implements TrackInfoCallback
{

    Audio437338_TrackInfoListener(Audio437338 audio437338, AudioItem audioitem)
    {
        owner = audio437338;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A non-null trackinfo supplies artist, album and year, and null makes all three empty
        // strings. Title and description come from the item either way, and Shoutcast is always
        // empty.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set first so the views show them. showingTrackInfo is set before the
        // pending item is cleared.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    final Audio437338 owner;
    final AudioItem item;
}
