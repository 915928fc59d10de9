/*
 * Handles a track info lookup result for the item captured at construction: it removes dialog 3,
 * fills the owner's track info fields, marks the sheet as showing, and opens dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437334_TrackInfoListener implements TrackInfoCallback {
	final Audio437334 owner;
	final AudioItem item;

	Audio437334_TrackInfoListener(Audio437334 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null trackInfo clears the fields, so no
		// earlier track's values remain.
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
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
		// The stored scroll offset goes back to 0, so the new content opens from its top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
