/*
 * Passes a metadata fetch result to the activity's showTrackInfo together with the item. On error,
 * it keeps the parsed HTML only for status codes -3 and -1 and ignores all other codes.
 */
package com.bralara.lagu.malaysia.lengkap;

final class TrackCallback implements MetadataFetchTask.ResultListener
{
	final Audio437302 activity;

	final AudioItem     item;

	TrackCallback(Audio437302 audio,AudioItem audioItem)
	{
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String parsedHtml, int statusCode)
	{
		if(-3 == statusCode ||
			-1 == statusCode)
		{
			activity.lastBadHtml = parsedHtml;
		}
	}

}
