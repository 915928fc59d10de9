/*
 * Takes a track-info lookup result for one item, copies it into the outer object's fields and
 * swaps dialog 3 for dialog 2; the title and description always come from the item, not from the
 * lookup.
 */
package com.bralara.lagu.malaysia.lengkap;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final Audio437413 outer;
    final AudioItem item;

    TrackInfoDialogCallback(Audio437413 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;

        // A null info still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
