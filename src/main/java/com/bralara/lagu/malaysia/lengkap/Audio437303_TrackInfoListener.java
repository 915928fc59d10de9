/*
 * Turns the tags read for one item into the screen's track-info fields, then closes dialog 3 and
 * opens dialog 2. The task is cleared first; the pending item is cleared only after the fields are
 * set.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437303_TrackInfoListener implements TrackInfoCallback
{
	final Audio437303 outer;
	final AudioItem item;


	Audio437303_TrackInfoListener(Audio437303 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		outer.removeDialog(3);

		outer.trackInfoTask = null;

		// Use the track title from the playlist.
		outer.trackInfoTitle = item.title;

		// Null tags give empty strings for artist, album and year, never null.
		if(track != null)
		{
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
