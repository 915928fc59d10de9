package com.bralara.lagu.malaysia.lengkap;

/**
 * Shows dialog 2 with only the item's title and description, every other field blank.
 */
final class Audio437296$18 implements Runnable {
	final Audio437296 activity;
	final AudioItem val$a;
	
	Audio437296$18(Audio437296 audio, AudioItem item) {
		activity = audio;
		val$a = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		// Here pendingItem is cleared before the fields are filled, unlike the track info callback.
		activity.trackInfoTitle = val$a.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$a.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
