/*
 * Fills the owner's track info fields when a lookup finishes, then opens dialog 2. Title and
 * description come from the item; artist, album and year come from the result, or are blank when
 * it is null.
 */
package com.bralara.lagu.malaysia.lengkap;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio437293 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audio437293 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingInfoItem = null;
		this.owner.showDialog(2);
	}
}
