package com.bralara.lagu.malaysia.lengkap;

/**
 * Fallback that opens dialog 2 with only the item's title and description; the other fields are
 * blanked so earlier values don't remain.
 */
final class Audio437400$18 implements Runnable {
    final /* synthetic */ Audio437400 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio437400$18(Audio437400 this$0,AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.currentInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
