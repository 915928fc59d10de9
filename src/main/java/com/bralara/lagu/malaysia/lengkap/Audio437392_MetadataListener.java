/*
 * Forwards a fetched result for its item to outer.showTrackInfo. An error stores its first
 * argument in outer.lastBadUrl only for codes -3 and -1; other codes are dropped.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437392_MetadataListener implements MetadataFetchTask.ResultListener {

	final AudioItem item;
	final Audio437392 outer;
	Audio437392_MetadataListener (final Audio437392 outer,
						   final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult (final TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError (final String url, final int errorId) {
		// Remember the URL that failed with one of these error codes.
		if (errorId == -3 || errorId == -1) {
			outer.lastBadUrl = url;
		}
	}
}
