package com.bralara.lagu.malaysia.lengkap;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other track field
 * blank.
 */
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
        this.audio.clearTrackInfoState();
        // Unlike TrackInfoCallback, the dialog is prepared before the fields are filled in.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

}
