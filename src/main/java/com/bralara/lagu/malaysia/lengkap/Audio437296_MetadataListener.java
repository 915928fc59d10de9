/*
 * Passes a fetched metadata result for one item to the screen's showTrackInfo; an error stores its
 * message in lastMetadataHtml only for codes -3 and -1.
 */
package com.bralara.lagu.malaysia.lengkap;

/**
 * Receives metadata fetched for item.
 */
final class Audio437296_MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio437296 activity;
	final AudioItem item;
	
	Audio437296_MetadataListener(Audio437296 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}
	
	@Override
	public void onResult(final TrackMetadata track) {
		activity.showTrackInfo(item, track);
	}
	
	@Override
	public void onError(String message, int code) {
		// Any other code falls out of the switch with nothing changed.
		switch(code) {
		case -3:
		case -1: {
			activity.lastMetadataHtml = message;
			break;
		}
		}
	}
}
