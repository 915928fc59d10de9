/*
 * Fills the outer activity's track-info fields from the item's own title and description, blanks
 * artist, album, year and shoutcast, and then swaps dialog 3 for dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437357_BasicInfoRunnable implements Runnable {
	final Audio437357 outer;
	final AudioItem item;
	
	Audio437357_BasicInfoRunnable(Audio437357 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
    	// Any running meta update is cancelled before a new one starts.
    	outer.cancelTrackInfoMetaUpdate();
    	outer.startTrackInfoMetaUpdate();
    	outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoDisplay();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
