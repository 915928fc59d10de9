/*
 * Fills the activity's track fields when a track-info lookup finishes. It removes dialog 3, clears
 * the info task and pending track, and takes the title and description from the item and the other
 * details from TrackInfo. It then shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437302TrackInfoCallback implements TrackInfoCallback
{
	final Audio437302 activity;

	final AudioItem     item;

	Audio437302TrackInfoCallback(Audio437302 audio,AudioItem audioItem)
	{
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = item.title;

		if(trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			// Blanks replace a null result, so nothing from an earlier track remains on screen.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		// The stream field is always blank here because TrackInfo supplies none.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.pendingTrack = null;
		activity.showDialog(2);
	}
}
