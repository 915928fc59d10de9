/*
 * Forwards a fetched result for its item to owner.showTrackInfo. onError returns early unless the
 * code is -3 or -1, and only then stores the html text in owner.lastBadHtml.
 */
package com.bralara.lagu.malaysia.lengkap;

// Inner class to handle result of fetching metadata
final class Audio437415_MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio437415 owner;

	final AudioItem item;
	
	Audio437415_MetadataListener (Audio437415 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		owner.lastBadHtml = html;
	}
	
}
