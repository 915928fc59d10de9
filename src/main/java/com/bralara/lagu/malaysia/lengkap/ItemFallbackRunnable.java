/*
 * Shows an item's own title and description as its track info. It removes dialog 3, clears the
 * pending task and item, blanks the artist, album, year and shoutcast fields, and opens dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class ItemFallbackRunnable implements Runnable {

    final Audio437300 audio;
    final AudioItem item;

    ItemFallbackRunnable(final Audio437300 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        // Unlike Audio437300TrackInfoCallback, the pending item is cleared before the fields are filled in.
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        // The scroll position is reset so the new text is shown from the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

}
