/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and Shoutcast
 * set to empty strings, then marks track info as showing and shows dialog 2 after removing dialog
 * 3.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437319_BasicInfoRunnable implements Runnable {
	final Audio437319 outer;
	final AudioItem item;
	Audio437319_BasicInfoRunnable(final Audio437319 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
