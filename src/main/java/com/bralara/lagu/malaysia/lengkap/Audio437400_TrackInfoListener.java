/*
 * Completes a tag lookup on activity: removes dialog 3, clears currentInfoTask, takes title and
 * description from the item, and takes artist, album and year from metaData, or empty strings when
 * metaData is null. trackInfoShoutcast is blanked, scroll reset, showingTrackInfo set, and
 * pendingTrackItem cleared last, right before dialog 2 opens.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437400_TrackInfoListener implements TrackInfoCallback {
    final Audio437400 activity;
    final AudioItem item;

    Audio437400_TrackInfoListener(Audio437400 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metaData) {
        activity.removeDialog(3);
        activity.currentInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (metaData != null) {
            activity.trackInfoArtist = metaData.artist;
            activity.trackInfoAlbum = metaData.album;
            activity.trackInfoYear = metaData.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
