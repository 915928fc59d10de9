package com.bralara.lagu.malaysia.lengkap;

final class Audio437443_TrackInfoListener implements TrackInfoCallback {

	final AudioItem track;

	final Audio437443 activity;

	Audio437443_TrackInfoListener(Audio437443 Audio437443Instance, AudioItem audioitem) {
		this.activity = Audio437443Instance;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. With no trackinfo, artist, album and year
		// become empty strings, not null.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = track.title;
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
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
