package com.bralara.lagu.malaysia.lengkap;

/**
 * Runnable that shows the track info dialog for an audio item without further track info.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio437385 owner;
	// Audio item that will be shown
	final AudioItem audioItem;

	ShowTrackInfoRunnable(final Audio437385 audioActivity, final AudioItem audioItem) {

		owner = audioActivity;
		this.audioItem = audioItem;

	}

	@Override
	public final void run() {

		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;

		owner.trackInfoTitle = audioItem.title;
		// With no track info, artist, album and year are always empty.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

}
