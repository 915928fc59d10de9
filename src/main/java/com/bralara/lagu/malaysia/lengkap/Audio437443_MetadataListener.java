/*
 * Forwards one track's metadata result to showTrackInfo; an error keeps its first argument in
 * lastBadHtml for codes -3 and -1 only.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437443_MetadataListener implements MetadataFetchTask.ResultListener {

	final AudioItem track;

	final Audio437443 activity;

	Audio437443_MetadataListener(Audio437443 activity, AudioItem item) {
		this.activity = activity;
		track = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		activity.showTrackInfo(track, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) activity.lastBadHtml = url;
	}
}
