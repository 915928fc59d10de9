/*
 * Shows track info for an item from its own title and description only. After removing dialog 3 it
 * clears trackInfoTask and pendingTrackItem, empties artist, album, year and Shoutcast, resets
 * trackInfoScrollY to 0, sets showingTrackInfo and shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437338_BasicInfoRunnable
    implements Runnable
{

    Audio437338_BasicInfoRunnable(Audio437338 audio437338, AudioItem audioitem)
    {
        owner = audio437338;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike $17, the pending item is cleared here before the fields are filled and before
        // showingTrackInfo is set.
        owner.pendingTrackItem = null;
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

    final Audio437338 owner;
    final AudioItem item;
}
