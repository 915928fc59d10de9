/*
 * Runnable that fills Audio437431's track-info fields from the item alone (its title and
 * description, with artist, album, year and shoutcast left empty) after removing dialog 3 and
 * clearing the pending task and item, then shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437431FallbackInfoRunnable implements Runnable
{
	final com.bralara.lagu.malaysia.lengkap.Audio437431 audio;
	final AudioItem item;

	Audio437431FallbackInfoRunnable(
			com.bralara.lagu.malaysia.lengkap.Audio437431 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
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
}
