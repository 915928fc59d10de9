/*
 * Fills the activity's track-info fields from the item alone, keeping its title and description
 * and leaving artist, album, year and shoutcast blank, then clears the active task and pending
 * item and shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

/* Implements a runnable pass-through task when no track info detected. */
final class TrackInfoFallbackTask implements Runnable {
    final Audio437352           activity;
    final AudioItem             item;

    TrackInfoFallbackTask(Audio437352 activit, AudioItem i) {
        activity = activit;
        item = i;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);     // hide
        activity.activeTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle       = item.title;
        activity.trackInfoArtist      = "";
        activity.trackInfoAlbum       = "";
        activity.trackInfoYear        = "";
        activity.trackInfoShoutcast   = "";
        activity.trackInfoDescription = item.description;
        // Resets the scroll so the dialog starts at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
