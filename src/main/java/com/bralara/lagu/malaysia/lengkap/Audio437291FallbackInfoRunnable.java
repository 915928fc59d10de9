/*
 * Fallback for when track info can't be fetched: clears the owner's current task and pending item,
 * fills the track-info fields from the item's title and description with empty strings elsewhere,
 * then shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

/**
 * Runnable specific to the Activity.
 */
final class Audio437291FallbackInfoRunnable implements Runnable {

	final Audio437291 owner;
	final AudioItem item;

    Audio437291FallbackInfoRunnable(Audio437291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/** 
	 * Dismiss the progress dialog and show basic track info.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;

		// Every field is overwritten, so nothing from a previously shown track remains.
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
