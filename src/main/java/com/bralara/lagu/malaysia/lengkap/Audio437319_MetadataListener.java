/*
 * Receives a metadata fetch outcome for one item: a result is handed with that item to the owner's
 * handleTrackMetadata, while an error only stores its message in lastFailedHtml, and only for two
 * codes.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437319_MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio437319 outer;
	final AudioItem item;
	
	Audio437319_MetadataListener(final Audio437319 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		outer.handleTrackMetadata(item, trackMetadata);
	}
	
	@Override
	public final void onError(final String message, final int retryInMinutes) {
		// only codes -3 and -1 record the failure message
		if (retryInMinutes == -3 || retryInMinutes == -1) {
			outer.lastFailedHtml = message;
		}
	}
}
