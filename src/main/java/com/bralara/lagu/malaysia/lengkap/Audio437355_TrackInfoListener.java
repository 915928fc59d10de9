/*
 * Turns a finished track info lookup into the info dialog of an Audio437355 screen: it closes
 * dialog 3, clears the running task, fills the screen's track info fields from the result and the
 * item, and opens dialog 2 scrolled to the top.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437355_TrackInfoListener implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}

	private final Audio437355 audio;
	private final AudioItem item;

	Audio437355_TrackInfoListener(Audio437355 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
