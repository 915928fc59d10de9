/*
 * Fills the activity's track fields once a lookup ends: removes dialog 3 and clears infoTask,
 * takes title and description from the item, and takes artist, album and year from the result, or
 * blanks them when the result is null. It then clears pendingItem and opens dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437358_TrackInfoListener implements TrackInfoCallback {

	final Audio437358 activity;
	final AudioItem item;

	Audio437358_TrackInfoListener(Audio437358 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
