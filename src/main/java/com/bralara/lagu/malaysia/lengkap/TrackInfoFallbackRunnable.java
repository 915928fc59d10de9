/*
 * Shows the track info dialog using only the item's own data: it dismisses dialog 3, clears the
 * pending task and item, blanks artist, album, year and Shoutcast, resets the scroll and opens
 * dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio437293 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio437293 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
