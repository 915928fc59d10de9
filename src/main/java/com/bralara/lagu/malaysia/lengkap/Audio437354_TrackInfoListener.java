/*
 * Finishes a track-info lookup for one item. It removes dialog 3, clears metadataTask and
 * pendingTrackItem, fills the activity's track-info fields, resets trackInfoScrollY to 0, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437354_TrackInfoListener
        implements TrackInfoCallback {
    final Audio437354 activity;
    final AudioItem item;

    Audio437354_TrackInfoListener(Audio437354 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty strings for artist, album and year; otherwise those three
        // are copied from it, while title and description always come from the item.
        if (trackInfo == null) {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        } else {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
