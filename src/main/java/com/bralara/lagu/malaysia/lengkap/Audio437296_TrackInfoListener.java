/*
 * Turns the tags read for one item into the screen's track-info fields and replaces dialog 3 with
 * dialog 2. The pending task is cleared first and the pending item only just before the dialog is
 * shown.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437296_TrackInfoListener implements TrackInfoCallback {
    final Audio437296 activity;
	final AudioItem item;
	
	Audio437296_TrackInfoListener(Audio437296 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo track) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		// Null tags give empty artist, album and year strings, never null.
		if(track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
