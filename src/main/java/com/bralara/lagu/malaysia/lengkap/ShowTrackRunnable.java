package com.bralara.lagu.malaysia.lengkap;

/**
 * Shows only title and description for an item. The other fields are blanked so nothing from an
 * earlier track remains.
 */
final class ShowTrackRunnable implements Runnable
{
	final AudioItem     item;

	final Audio437302 activity;

	ShowTrackRunnable(Audio437302 audio,AudioItem audioItem)
	{
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrack = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
