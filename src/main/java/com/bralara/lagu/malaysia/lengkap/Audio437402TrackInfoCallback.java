/*
 * Applies a track-info lookup result to the owner activity. It closes dialog 3, drops the task,
 * copies the item's title and description plus the info's artist, album and year, resets scroll,
 * and opens dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437402TrackInfoCallback implements TrackInfoCallback {

    Audio437402TrackInfoCallback(Audio437402 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null info still leads to dialog 2, with artist, album and year set to empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog is
        // shown.
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }

    final Audio437402 owner;

    final AudioItem item;

}
