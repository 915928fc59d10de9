/*
 * Used when no tags are read: fills the screen's track-info fields from the item's title and
 * description only, blanks the rest, drops the pending task and item, and shows dialog 2 in place
 * of dialog 3.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437296_BasicInfoRunnable implements Runnable {
	final Audio437296 activity;
	final AudioItem item;
	
	Audio437296_BasicInfoRunnable(Audio437296 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		// Here pendingItem is cleared before the fields are filled, unlike the track info callback.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
