/*
 * When track information arrives, closes dialog 3, copies this item's title and description and
 * the fetched artist, album and year into the owner's fields, clears the owner's in-progress task
 * markers, and then shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

/**
 * Simple Callback class to show the track information dialog after loading track information.
 * 
 */
final class Audio437390TrackInfoCallback implements TrackInfoCallback {

    final Audio437390 owner;
	final AudioItem item;

	Audio437390TrackInfoCallback(Audio437390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	} // Audio437390TrackInfoCallback constructor


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year rather than leaving a previous track's
        // values in place.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfo = null;
        // Called last, so every owner field already holds this track's values when dialog 2 is
        // shown.
        this.owner.showDialog(2);
    } // onTrackInfo

} // class Audio437390TrackInfoCallback
