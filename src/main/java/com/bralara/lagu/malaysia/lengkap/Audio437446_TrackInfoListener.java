/*
 * Fills the activity's track-info fields for one item from a TrackInfo result and swaps dialog 3
 * for dialog 2; title and description come from the item.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437446_TrackInfoListener implements TrackInfoCallback {
	final Audio437446 outer;
	final AudioItem audioItem;

	Audio437446_TrackInfoListener(Audio437446 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = audioItem.title;
		// A null result gives empty strings for artist, album and year, not null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
