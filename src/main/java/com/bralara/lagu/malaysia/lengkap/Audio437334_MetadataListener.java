/*
 * Sends a metadata result and its item to the owner's showTrackInfo; errors record their message
 * in lastHtml.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437334_MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio437334 owner;
	final AudioItem item;

	Audio437334_MetadataListener(Audio437334 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String html, int code) {
		// Any code other than -3 or -1 returns early, leaving lastHtml as it was.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastHtml = html;
	}
}
