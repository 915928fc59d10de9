/*
 * Shows track info built from the item alone. It removes dialog 3, clears currentTask and
 * trackInfoItem, sets title and description from the item, sets the other four fields to empty
 * strings, and shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437334_BasicInfoRunnable implements Runnable {
	final Audio437334 owner;
	final AudioItem item;

	Audio437334_BasicInfoRunnable(Audio437334 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
