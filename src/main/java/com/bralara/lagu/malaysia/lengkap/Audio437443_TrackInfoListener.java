package com.bralara.lagu.malaysia.lengkap;

final class Audio437443_TrackInfoListener implements TrackInfoCallback {

	final AudioItem track;

	final Audio437443 activity;

	Audio437443_TrackInfoListener(Audio437443 activity, AudioItem item) {
		this.activity = activity;
		track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. With no trackInfo, artist, album and year
		// become empty strings, not null.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = track.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
