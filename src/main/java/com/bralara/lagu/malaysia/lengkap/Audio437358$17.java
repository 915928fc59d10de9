package com.bralara.lagu.malaysia.lengkap;

final class Audio437358$17 implements TrackInfoCallback {

	final Audio437358 this$0;
	final AudioItem val$item;

	Audio437358$17(Audio437358 av, AudioItem aitem) {
		this$0 = av;
		val$item = aitem;
	}

	/**
	 * With null trackInfo, artist, album and year become empty strings. Dialog 3 is removed before
	 * dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// Always cleared, even when metadata was found.
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
