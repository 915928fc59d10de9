package com.bralara.lagu.malaysia.lengkap;

/**
 * Shows track info with only the item's title and description, as Audio437355_TrackInfoListener does when
 * trackInfo is null.
 */
final class Audio437355_BasicInfoRunnable implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio437355 audio;
	private final AudioItem item;

	Audio437355_BasicInfoRunnable(Audio437355 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
