/*
 * Completes a tag lookup on owner: removes dialog 3, clears pendingTask, takes title and
 * description from the item, and takes artist, album and year from trackInfo, or empty strings
 * when it is null. pendingItem is cleared after the fields are filled, right before dialog 2
 * opens.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437420_TrackInfoListener implements TrackInfoCallback
{
	Audio437420_TrackInfoListener(Audio437420 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

	final Audio437420 owner; final AudioItem item;
}
