/*
 * Shows track info built from the item alone: removes dialog 3, clears infoTask and pendingItem,
 * sets title and description from the item, blanks the other fields, resets scroll, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437358_BasicInfoRunnable implements Runnable {

	final Audio437358 activity;
	final AudioItem item;

	Audio437358_BasicInfoRunnable(Audio437358 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
