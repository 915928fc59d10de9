/*
 * Passes metadata fetched for one item to the owner's showTrackInfo; on errors -3 or -1 it stores
 * the failing URL on the owner and ignores other codes.
 */
package com.bralara.lagu.malaysia.lengkap;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
	final Audio437293 owner;
	final AudioItem item;

	TrackMetadataListener(Audio437293 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			this.owner.lastFailedUrl = url;
			break;
		}
	}
}
