package com.bralara.lagu.malaysia.lengkap;

final class Audio437332$18
implements Runnable {

    final Audio437332 outer;
    final AudioItem item;

    Audio437332$18(Audio437332 audio437332, AudioItem audioItem) {
        this.outer = audio437332;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        this.outer.stopLoading();
        // Unlike the TrackInfoCallback path, the metadata fetch starts here before the fields are
        // reset and before trackInfoPending is set.
        this.outer.fetchItemMetadata();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        this.outer.showOverflowMenu();
        this.outer.trackInfoPending = true;
        this.outer.showDialog(2);
    }
}
