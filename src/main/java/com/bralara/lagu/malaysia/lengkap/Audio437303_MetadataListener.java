/*
 * Passes a fetched metadata result for one item on to the screen's showTrackInfo. On failure,
 * codes -1 and -3 record the first argument in lastFailedUrl and return; every other code is
 * ignored.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437303_MetadataListener implements MetadataFetchTask.ResultListener
{
	final Audio437303 outer;
	final AudioItem item;


	Audio437303_MetadataListener(Audio437303 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String url, int response)
	{
		switch(response)
		{
		case -1:
		case -3:
			// Remember the URL that could not be fetched.
			outer.lastFailedUrl = url;
			return;

		default:
			break;
		}
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}
}
