package com.bralara.lagu.malaysia.lengkap;

/**
 * Listener that receives the result of fetching the metadata of an audio item.
 */
final class Audio437385MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio437385 owner;
	// Audio item whose metadata are being fetched
	final AudioItem audioItem;

	Audio437385MetadataListener(final Audio437385 audioActivity,
		final AudioItem audioItem) {

		owner = audioActivity;
		this.audioItem = audioItem;

	}

	@Override
	public final void onError(final String reason, final int status) {

		// Only statuses -3 and -1 record the reason as lastBadUrl. All other statuses are ignored.
		if (status == -3 || status == -1) {
			owner.lastBadUrl = reason;
		}

	}

	@Override
	public final void onResult(final TrackMetadata trackMetadata) {

		// Passes on the item captured when the fetch started.
		owner.showTrackInfo(audioItem, trackMetadata);

	}

}
