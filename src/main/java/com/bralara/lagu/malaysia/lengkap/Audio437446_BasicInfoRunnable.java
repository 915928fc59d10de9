/*
 * Shows the item's title and description as track info with no fetched metadata, then swaps dialog
 * 3 for dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437446_BasicInfoRunnable implements Runnable {
	final Audio437446 outer;
	final AudioItem audioItem;

	Audio437446_BasicInfoRunnable(Audio437446 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = audioItem.title;
		// Artist, album, year and Shoutcast become empty strings, not null.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
