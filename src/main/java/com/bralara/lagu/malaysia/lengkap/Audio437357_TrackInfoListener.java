/*
 * Handles a track-info lookup for one item by closing dialog 3, filling the outer track-info
 * fields and showing dialog 2. Artist, album and year come from the lookup result.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437357_TrackInfoListener implements TrackInfoCallback {
	final Audio437357 outer;
	final AudioItem item;
	
	Audio437357_TrackInfoListener(Audio437357 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
    	outer.cancelTrackInfoMetaUpdate();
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
		outer.updateTrackInfoDisplay();
		outer.showingTrackInfo = true;
    	// The meta update restarts only after the display has been refreshed with the new fields.
    	outer.startTrackInfoMetaUpdate();
		outer.showDialog(2);
	}
}
