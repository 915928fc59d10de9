package com.bralara.lagu.malaysia.lengkap;

final class Audio437443_MetadataListener implements MetadataFetchTask.ResultListener {

	final AudioItem track;

	final Audio437443 activity;

	Audio437443_MetadataListener(Audio437443 Audio437443Instance, AudioItem audioitem) {
		this.activity = Audio437443Instance;
		track = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		activity.showTrackInfo(track, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
		if (i == -3 || i == -1) activity.lastBadHtml = s;
	}
}
