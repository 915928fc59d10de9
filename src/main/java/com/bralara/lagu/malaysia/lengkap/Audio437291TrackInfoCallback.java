/*
 * Receives fetched track info for one item and shows it. The owner's current task is cleared,
 * artist, album and year are copied into the owner's track-info fields, and the item's own title
 * and description are kept. Dialog 2 is then shown.
 */
package com.bralara.lagu.malaysia.lengkap;

/**
 * TrackInfoCallback specific to the Activity.
 */
final class Audio437291TrackInfoCallback implements TrackInfoCallback {

	final Audio437291 owner;
	final AudioItem item;

    Audio437291TrackInfoCallback(Audio437291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.currentTask = null;

		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with only the title and description filled in.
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
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
