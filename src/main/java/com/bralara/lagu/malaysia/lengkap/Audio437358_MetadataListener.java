/*
 * Passes a fetched result to activity.showTrackInfo with the bound item. On error, only codes -3
 * and -1 store the given text in lastBadHtml; other codes are ignored.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437358_MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio437358 activity;
	final AudioItem item;

	Audio437358_MetadataListener(Audio437358 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String resultHtml, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			activity.lastBadHtml = resultHtml;
	}

}
