/*
 * Forwards a fetched result for its item to owner.showTrackInfo. For error codes -3 and -1 the
 * error text is stored in owner.lastBad7Html.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437420_MetadataListener implements MetadataFetchTask.ResultListener
{
	Audio437420_MetadataListener(Audio437420 _this, AudioItem item) {
		this.owner = _this;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int err)
	{
		if (err == -3 || err == -1) {
			owner.lastBad7Html = error;
		}
	}

	final Audio437420 owner; final AudioItem item;
}
