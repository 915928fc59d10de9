/*
 * Handles the end of a lookup on outer: removes dialog 3, clears currentTask, copies the item's
 * title and description, and takes artist, album and year from info or blanks them when info is
 * null. pendingItem is cleared just before dialog 2 opens with showingTrackInfo set.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437392_TrackInfoListener implements TrackInfoCallback {
	final AudioItem item;
	final Audio437392 outer;
	Audio437392_TrackInfoListener (final Audio437392 outer,
							final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (final TrackInfo info) {
		outer.removeDialog(3);
		
		outer.currentTask = null;
		
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
