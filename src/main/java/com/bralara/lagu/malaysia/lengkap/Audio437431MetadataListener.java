/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem: a result is passed with that item
 * to Audio437431.showTrackInfo, error codes -3 and -1 only keep the returned HTML in
 * audio.lastBadHtml, and any other code is ignored.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437431MetadataListener implements MetadataFetchTask.ResultListener
{
	final com.bralara.lagu.malaysia.lengkap.Audio437431 audio;
	final AudioItem item;

	Audio437431MetadataListener(
			com.bralara.lagu.malaysia.lengkap.Audio437431 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badHtml, int errorCode)
	{
		switch (errorCode)
		{
			case -3:
			case -1:
			{
				audio.lastBadHtml = badHtml;

				break;
			}
			default:
			// Do nothing
		}
	}
}
