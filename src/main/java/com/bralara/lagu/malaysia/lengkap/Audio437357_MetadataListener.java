/*
 * Receives metadata-fetch callbacks for one item: a result refreshes the outer display for that
 * item, and an error may store its HTML on the outer object.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437357_MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio437357 outer;
	final AudioItem item;
	
	Audio437357_MetadataListener(Audio437357 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata meta) {
		outer.updateTrackInfoDisplay(item, meta);
	}

	@Override
	public final void onError(String html, int status) {
		// Other status codes are dropped, so lastHtml keeps its previous value.
		if (status != -3 && status != -1) {
			return;
		}
		outer.lastHtml = html;
	}
}
