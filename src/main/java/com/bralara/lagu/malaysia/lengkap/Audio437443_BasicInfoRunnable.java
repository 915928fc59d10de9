/*
 * Shows one track's title and description as track info without fetched metadata, clearing the
 * pending task and item first and swapping dialog 3 for dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437443_BasicInfoRunnable implements Runnable {

	final AudioItem track;

	final Audio437443 activity;

	Audio437443_BasicInfoRunnable(Audio437443 activity, AudioItem item) {
		this.activity = activity;
		track = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackTitle = track.title;
		// Fields with no source become empty strings.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
