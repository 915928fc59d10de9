package com.bralara.lagu.malaysia.lengkap;

final class Audio437332_BasicInfoRunnable
implements Runnable {

    final Audio437332 outer;
    final AudioItem item;

    Audio437332_BasicInfoRunnable(Audio437332 audio437332, AudioItem audioItem) {
        this.outer = audio437332;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // Unlike the TrackInfoCallback path, the pending item is cleared here before the fields are
        // reset and before showingTrackInfo is set.
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
