package com.bralara.lagu.malaysia.lengkap;

final class Audio437395$18 implements Runnable {
    final Audio437395 outer;
    final AudioItem item;

    Audio437395$18(Audio437395 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This works like the callback path with no track info. Here the view is reset before the
        // fields are filled, and all metadata besides title and description is empty.
        outer.removeDialog(3);
        Audio437395.resetTrackInfo(outer);
        Audio437395.resetTrackInfoView(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio437395.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
