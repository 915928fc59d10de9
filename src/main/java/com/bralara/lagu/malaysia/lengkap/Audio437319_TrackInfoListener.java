/*
 * Turns a track-info lookup result into the owner's track-info fields. Title and description come
 * from the item, and artist, album and year come from the result. It then marks track info as
 * showing and shows dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437319_TrackInfoListener implements TrackInfoCallback {
	final Audio437319 outer;
	final AudioItem item;
	Audio437319_TrackInfoListener(final Audio437319 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
