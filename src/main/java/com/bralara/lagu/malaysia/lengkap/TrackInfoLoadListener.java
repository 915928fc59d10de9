package com.bralara.lagu.malaysia.lengkap;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Audio437406 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio437406 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The task is dropped and the fields are filled; the scroll goes back to the top and the
		// pending item is dropped before the dialog shows.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;

		// A null result still opens the dialog, showing empty artist, album and year.
		if (trackInfo == null) {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} else {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
