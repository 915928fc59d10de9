/*
 * Shows track info from the item alone on outer: removes dialog 3, clears currentTask and
 * pendingItem, copies title and description, blanks artist, album, year and trackInfoShoutcast,
 * resets scroll and opens dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437392_BasicInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio437392 outer;
	Audio437392_BasicInfoRunnable (final Audio437392 outer,
							final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);
		
		outer.currentTask = null;
		
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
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
