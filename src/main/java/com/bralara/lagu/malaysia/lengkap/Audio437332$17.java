package com.bralara.lagu.malaysia.lengkap;

final class Audio437332$17
implements TrackInfoCallback {

    final Audio437332 outer;
    final AudioItem item;

    Audio437332$17(Audio437332 audio437332, AudioItem audioItem) {
        this.outer = audio437332;
        this.item = audioItem;
    }

   
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopLoading();
        this.outer.trackTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre as empty strings, never null. Title and
        // location always come from the item.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        this.outer.showOverflowMenu();
        // The pending flag and all fields are set before the metadata fetch starts and before
        // dialog 2 is shown.
        this.outer.trackInfoPending = true;
        this.outer.fetchItemMetadata();
        this.outer.showDialog(2);
    }
}
