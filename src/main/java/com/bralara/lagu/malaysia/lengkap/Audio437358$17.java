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
	public final void onMetadata(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio437358.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, even when metadata was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio437358.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio437358.access$5500(this$0);
		this$0.showDialog(2);
	}
}
