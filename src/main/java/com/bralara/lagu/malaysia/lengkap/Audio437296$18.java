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
		Audio437296.access$5300(activity);
		Audio437296.access$5500(activity);
		// Here access$5500 runs before the fields are filled, unlike the track info callback.
		activity.trackInfoTitle = val$a.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$a.description;
		Audio437296.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
