package com.bralara.lagu.malaysia.lengkap;

final class Audio437406FallbackInfoRunnable implements Runnable {
	final Audio437406 activity;
	final AudioItem item;
	
	Audio437406FallbackInfoRunnable(Audio437406 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		// Here the pending item is dropped before the fields are set; the scroll goes back to the
		// top once all fields are assigned.
		activity.pendingItem = null;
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
