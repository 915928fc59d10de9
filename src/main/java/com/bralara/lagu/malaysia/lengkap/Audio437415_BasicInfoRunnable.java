/*
 * Shows track info from the item alone on owner: removes dialog 3, clears pendingTask and
 * pendingItem, sets title and description, blanks the other fields, resets scroll and opens dialog
 * 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437415_BasicInfoRunnable implements Runnable {

	final Audio437415 owner;

	final AudioItem item;
	
	Audio437415_BasicInfoRunnable (Audio437415 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.pendingTask = null;
		owner.pendingItem = null;

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		
		owner.showDialog(2);	
	}
	
}
