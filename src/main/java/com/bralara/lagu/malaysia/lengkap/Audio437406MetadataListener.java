/*
 * Forwards a fetched TrackMetadata to the activity's showTrackInfo; on error it keeps the returned
 * HTML in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437406MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio437406 activity;
	final AudioItem item;
	
	Audio437406MetadataListener(Audio437406 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		if (!(code == -3 || code == -1)) {
		} else {
			activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}
}
