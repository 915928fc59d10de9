package com.bralara.lagu.malaysia.lengkap;

final class Audio437354$18
        implements Runnable {
    final Audio437354 this$0;
    final AudioItem val$item;

    Audio437354$18(Audio437354 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info callback, with artist, album, year and Shoutcast
        // left empty. Unlike that callback, the pending item is cleared before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
