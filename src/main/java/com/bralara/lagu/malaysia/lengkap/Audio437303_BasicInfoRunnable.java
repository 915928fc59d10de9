/*
 * Used when no tags can be read: dialog 3 is closed, the task and item are cleared, the fields are
 * filled from the playlist item with artist, album, year and stream text blank, and dialog 2 is
 * shown.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437303_BasicInfoRunnable implements Runnable
{
	final Audio437303 outer;
	final AudioItem item;


	Audio437303_BasicInfoRunnable(Audio437303 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		// Both the task and the item are cleared before any field is written.
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;

		// Use the track title from the playlist.
		outer.trackInfoTitle = item.title;

		// Clear the other track info fields.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
