package com.bralara.lagu.malaysia.lengkap;

/**
 * ResultListener specific to the Activity.
 */
final class Audio437288MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio437288 owner;
	final AudioItem item;

    Audio437288MetadataListener(Audio437288 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
    }
	
	/*
	 * Keeps the failing URL for response codes -3 and -1.
	 */
	@Override
	public final void onError(String htmlString, int responseCode) {
		// Only codes -3 and -1 keep the URL; any other code leaves lastBadHtml as it was.
		if(responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = htmlString;
		}
	}
}
