package com.bralara.lagu.malaysia.lengkap;

final class Audio437443$16 implements MetadataFetchTask.ResultListener {

	final AudioItem track;

	final Audio437443 this$0;

	Audio437443$16(Audio437443 Audio437443Instance, AudioItem audioitem) {
		this$0 = Audio437443Instance;
		track = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(track, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
		if (i == -3 || i == -1) this$0.lastBadHtml = s;
	}
}
