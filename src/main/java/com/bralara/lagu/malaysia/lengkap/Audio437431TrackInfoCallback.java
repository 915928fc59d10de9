/*
 * Callback that, once track info arrives, removes dialog 3, clears the pending task and item,
 * fills Audio437431's track-info fields from the item's title and description and from trackInfo's
 * artist, album and year, then shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437431TrackInfoCallback implements TrackInfoCallback
{
	final Audio437431 audio;
	final AudioItem item;

	Audio437431TrackInfoCallback(Audio437431 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;

		// A null trackInfo is accepted: artist, album and year are then set to empty strings
		// instead of keeping the previous display's values.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;

		audio.showDialog(2);
	}
}
