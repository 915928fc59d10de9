package com.bralara.lagu.malaysia.lengkap;

/**
 * Callback for track info: closes dialog 3 and opens dialog 2 filled with the item's fields.
 */
final class Audio437400$17 implements TrackInfoCallback {
    final /* synthetic */ Audio437400 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio437400$17(Audio437400 this$0,AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metaData) {
        this$0.removeDialog(3);
        this$0.currentInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Null metadata blanks artist, album and year so values from an earlier item don't remain.
        if (metaData != null) {
            this$0.trackInfoArtist = metaData.artist;
            this$0.trackInfoAlbum = metaData.album;
            this$0.trackInfoYear = metaData.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        // All trackInfo fields are set before this so dialog 2 shows this item.
        this$0.showDialog(2);
    }
}
