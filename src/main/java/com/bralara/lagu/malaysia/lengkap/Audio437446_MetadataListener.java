/*
 * Forwards one item's metadata result to showTrackInfo; onError records its first argument in
 * lastBadHtml for response codes -3 and -1 and ignores any other code.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437446_MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio437446 outer;
	final AudioItem audioItem;

	Audio437446_MetadataListener(Audio437446 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onError(String url, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onResult(TrackMetadata result) {
		outer.showTrackInfo(audioItem, result);
	}
}
