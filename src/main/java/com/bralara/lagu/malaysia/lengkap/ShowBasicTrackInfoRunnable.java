/*
 * Fills the owner's track info fields from an AudioItem alone: title and description are set, and
 * artist, album, year and shoutcast are cleared. It then removes dialog 3 and shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class ShowBasicTrackInfoRunnable implements Runnable {
    final Audio437327 owner;
    final AudioItem item;

    ShowBasicTrackInfoRunnable(Audio437327 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // Clearing these marks the lookup as finished.
        owner.currentTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Scroll resets to the top for the new track.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
