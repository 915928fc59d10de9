package com.bralara.lagu.malaysia.lengkap;

final class Audio437443$17 implements TrackInfoCallback {

	final AudioItem track;

	final Audio437443 this$0;

	Audio437443$17(Audio437443 Audio437443Instance, AudioItem audioitem) {
		this$0 = Audio437443Instance;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. With no trackinfo, artist, album and year
		// become empty strings, not null.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackTitle = track.title;
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
