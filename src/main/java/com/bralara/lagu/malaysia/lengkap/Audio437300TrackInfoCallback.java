/*
 * Receives the tags read for one playlist item and fills the screen's track-info fields from them
 * and from the item, then closes dialog 3 and opens dialog 2. The stream text is always blank
 * here, since these tags carry no stream data.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437300TrackInfoCallback implements TrackInfoCallback {
    final Audio437300 audio;
    final AudioItem item;

    Audio437300TrackInfoCallback(final Audio437300 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;

        audio.trackInfoTitle = item.title;
        // Null tags give empty strings for artist, album and year, so none of the three is ever
        // null after this callback.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        // All fields are set before the scroll position is reset and the pending item cleared,
        // so the dialog shows the new values.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared just before the dialog opens, after all fields are in place.
        audio.pendingItem = null;
        audio.showDialog(2);
    }

}
