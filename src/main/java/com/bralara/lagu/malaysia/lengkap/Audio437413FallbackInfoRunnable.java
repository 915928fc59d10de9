/*
 * When run, fills the outer object's track-info fields from the item's own title and description
 * only, blanks artist, album, year and the shoutcast text, then removes dialog 3 and shows dialog
 * 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437413FallbackInfoRunnable implements Runnable
{
    final Audio437413 outer;
    final AudioItem item;

    Audio437413FallbackInfoRunnable(Audio437413 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position restarts at 0 for each item shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
