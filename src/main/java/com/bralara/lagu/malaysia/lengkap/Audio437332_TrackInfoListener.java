package com.bralara.lagu.malaysia.lengkap;

final class Audio437332_TrackInfoListener
implements TrackInfoCallback {

    final Audio437332 outer;
    final AudioItem item;

    Audio437332_TrackInfoListener(Audio437332 audio437332, AudioItem audioItem) {
        this.outer = audio437332;
        this.item = audioItem;
    }

   
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // The showing flag and all fields are set before the pending item is cleared and before
        // dialog 2 is shown.
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(2);
    }
}
