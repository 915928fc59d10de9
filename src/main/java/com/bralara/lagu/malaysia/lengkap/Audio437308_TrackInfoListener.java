/*
 * Turns the tags read for one item into the owner's track-info fields and then replaces dialog 3
 * with dialog 2. The title and description always come from the playlist item.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437308_TrackInfoListener
    implements TrackInfoCallback
{

    @Override
    public void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.pendingLoader = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year strings rather than null.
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // pendingTrack is cleared only after the fields are filled, and pendingLoader was cleared
        // at the start.
        owner.pendingTrack = null;
        owner.showDialog(2);
    }

    final Audio437308 owner;
    final AudioItem item;

    Audio437308_TrackInfoListener(Audio437308 audio437308, AudioItem audioitem)
    {
        owner = audio437308;
        item = audioitem;
    }
}
