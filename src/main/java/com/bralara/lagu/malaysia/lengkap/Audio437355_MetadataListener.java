/*
 * Relays a metadata fetch for one AudioItem to its Audio437355 screen: a result goes with the item
 * to showTrackInfo, and an error stores the html in lastHtml only for codes -3 and -1.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437355_MetadataListener implements MetadataFetchTask.ResultListener
{
	
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		this.audio.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		if (code != -3 && code != -1)
			return;
		audio.lastHtml = html;
	}

	private final Audio437355 audio;
	private final AudioItem item;

	Audio437355_MetadataListener(Audio437355 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
