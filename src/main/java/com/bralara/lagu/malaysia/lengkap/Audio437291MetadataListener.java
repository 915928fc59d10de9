package com.bralara.lagu.malaysia.lengkap;

/**
 * ResultListener specific to the Activity.
 */
final class Audio437291MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio437291 owner;
	final AudioItem item;

    Audio437291MetadataListener(Audio437291 owner, AudioItem item) {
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
		// Only codes -3 and -1 keep the URL; any other code leaves lastHtml as it was.
		if(responseCode == -3 || responseCode == -1) {
			owner.lastHtml = htmlString;
		}
	}
}
