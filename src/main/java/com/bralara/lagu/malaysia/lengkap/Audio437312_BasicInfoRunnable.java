package com.bralara.lagu.malaysia.lengkap;

final class Audio437312_BasicInfoRunnable
implements Runnable {
    final Audio437312 owner;
    final AudioItem item;

    Audio437312_BasicInfoRunnable(Audio437312 audio437312, AudioItem audioItem) {
        this.owner = audio437312;
        this.item = audioItem;
    }

    /**
     * Used when no fetched info is available. It does the same dialog swap as the track-info
     * callback, but artist, album and year are always empty, and trackInfoItem is cleared before
     * the fields are filled.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
