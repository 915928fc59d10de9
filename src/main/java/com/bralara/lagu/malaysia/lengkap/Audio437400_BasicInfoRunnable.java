/*
 * Shows track info built from the item alone on activity: removes dialog 3, clears currentInfoTask
 * and pendingTrackItem first, sets title and description from the item, blanks artist, album, year
 * and trackInfoShoutcast, resets scroll to 0, sets showingTrackInfo and opens dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437400_BasicInfoRunnable implements Runnable {
    final Audio437400 activity;
    final AudioItem item;

    Audio437400_BasicInfoRunnable(Audio437400 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.currentInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
