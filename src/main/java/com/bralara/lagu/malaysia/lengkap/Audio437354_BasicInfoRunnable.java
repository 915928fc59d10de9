package com.bralara.lagu.malaysia.lengkap;

final class Audio437354_BasicInfoRunnable
        implements Runnable {
    final Audio437354 activity;
    final AudioItem item;

    Audio437354_BasicInfoRunnable(Audio437354 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info callback, with artist, album, year and Shoutcast
        // left empty. Unlike that callback, the pending item is cleared before the fields are set.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
