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
		// Fields are reset and then filled, and the description is built before the view
		// refreshes.
		activity.removeDialog(3);
		activity.resetTrackInfo();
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
		activity.buildTrackDescription();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoView();
		activity.showDialog(2);
	}
}
