package com.bralara.lagu.malaysia.lengkap;

final class Audio437395_BasicInfoRunnable implements Runnable {
    final Audio437395 outer;
    final AudioItem item;

    Audio437395_BasicInfoRunnable(Audio437395 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This works like the callback path with no track info. Here the pending item is cleared
        // before the fields are filled, and all metadata besides title and description is empty.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
