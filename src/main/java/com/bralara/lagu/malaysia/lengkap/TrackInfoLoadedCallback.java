package com.bralara.lagu.malaysia.lengkap;

/* Implements a TrackInfoLoader callback after successful loading of track info. */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio437352       activity;
    final AudioItem         item;

    TrackInfoLoadedCallback(Audio437352 activity, AudioItem item) {
        this.activity           = activity;
        this.item               = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        activity.removeDialog(3);   // hide
        activity.activeTask = null;
        // The title always comes from the item, even when track info was found.
        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist      = trackInfo.artist;
            activity.trackInfoAlbum       = trackInfo.album;
            activity.trackInfoYear        = trackInfo.year;
        } else {
            // No track info, use empty fields so the pop-up dialog can still be rendered
            activity.trackInfoArtist      = "";
            activity.trackInfoAlbum       = "";
            activity.trackInfoYear        = "";
        }
        // Shoutcast info is cleared in both branches. Track info never supplies it.
        activity.trackInfoShoutcast       = "";
        activity.trackInfoDescription     = item.description;

        activity.trackInfoScrollY = 0;

        /* Show the retrieved track information in a popup dialog. */
        activity.showingTrackInfo = true;
        // The fetch is over, so no item is pending any more.
        activity.pendingTrackItem = null;
        // Every track info field has been assigned above, including the empty-string fallbacks,
        // before the dialog is shown.
        activity.showDialog(2);
    }
}
