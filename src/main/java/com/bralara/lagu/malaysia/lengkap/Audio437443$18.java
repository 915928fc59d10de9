package com.bralara.lagu.malaysia.lengkap;

final class Audio437443$18 implements Runnable {

	final AudioItem track;

	final Audio437443 this$0;

	Audio437443$18(Audio437443 Audio437443Instance, AudioItem audioitem) {
		this$0 = Audio437443Instance;
		track = audioitem;
	}

	@Override
	public final void run() {
		// Used when no track info is available: only title and description come from the track,
		// and every other field is cleared to an empty string.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackTitle = track.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
