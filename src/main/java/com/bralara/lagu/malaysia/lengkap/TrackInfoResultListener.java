/*
 * Takes the result of a track info lookup for one AudioItem, copies it into the owner's track info
 * fields, then replaces dialog 3 with dialog 2. The title and description always come from the
 * item.
 */
package com.bralara.lagu.malaysia.lengkap;

final class TrackInfoResultListener implements TrackInfoCallback {
    final Audio437327 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio437327 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.pendingItem = null;

        owner.showDialog(2);
    }
}
