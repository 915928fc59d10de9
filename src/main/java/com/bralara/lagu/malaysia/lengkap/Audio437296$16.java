package com.bralara.lagu.malaysia.lengkap;

/**
 * Receives metadata fetched for val$a.
 */
final class Audio437296$16 implements MetadataFetchTask.ResultListener {
    final Audio437296 activity;
	final AudioItem val$a;
	
	Audio437296$16(Audio437296 audio, AudioItem item) {
		activity = audio;
		val$a = item;
	}
	
	@Override
	public void onResult(final TrackMetadata track) {
		activity.showTrackInfo(val$a, track);
	}
	
	@Override
	public void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in lastMetadataHtml; other codes are dropped.
		switch(code) {
		case -3:
		case -1: {
			activity.lastMetadataHtml = message;
			break;
		}
		}
	}
}
