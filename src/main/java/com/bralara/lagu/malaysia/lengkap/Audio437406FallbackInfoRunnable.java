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
		activity.resetTrackInfo();
		// Here the view refreshes before the fields are set; buildTrackDescription runs once all
		// fields are assigned.
		activity.refreshTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.buildTrackDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
