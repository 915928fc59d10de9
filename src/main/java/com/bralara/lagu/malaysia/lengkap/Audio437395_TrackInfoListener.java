/*
 * Handles the end of a tag lookup on outer: removes dialog 3, clears trackInfoTask, copies the
 * item's title and description, and takes artist, album and year from the result, or empty strings
 * when it is null. Scroll resets to 0, and trackInfoItem is cleared only after every field is
 * filled, just before dialog 2 opens.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437395_TrackInfoListener implements TrackInfoCallback {
    final Audio437395 outer;
    final AudioItem item;

    Audio437395_TrackInfoListener(Audio437395 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, and showingTrackInfo is set before
        // showDialog.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
