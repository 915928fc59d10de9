package com.bralara.lagu.malaysia.lengkap;

/**
 * Callback that fills in the track info of an audio item and shows the track info dialog.
 */
final class Audio437385TrackInfoCallback implements TrackInfoCallback {

	final Audio437385 owner;
	// Audio item that will be shown
	final AudioItem audioItem;

	Audio437385TrackInfoCallback(final Audio437385 audioActivity, final AudioItem audioItem) {

		owner = audioActivity;
		this.audioItem = audioItem;

	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.trackInfoTitle = audioItem.title;

		// A null trackInfo gives empty strings, never null, for artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.gettingTrackInfoItem = null;
		owner.showDialog(2);

	}

}
