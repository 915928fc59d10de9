/*
 * Fills the owner activity's track-info fields from the item alone: title and description come
 * from the item, artist, album, year and shoutcast are blanked, and scroll is reset. It clears the
 * pending task and item, then swaps dialog 3 for dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437402FallbackInfoRunnable implements Runnable {

    Audio437402FallbackInfoRunnable(Audio437402 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when that dialog is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio437402 owner;

    final AudioItem item;

}
