/*
 * Completes a tag lookup on owner: removes dialog 3, clears pendingTask, takes title and
 * description from the item, and takes artist, album and year from track, or empty strings when
 * track is null. pendingItem is cleared after the fields are set, just before dialog 2 opens.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437415_TrackInfoListener implements TrackInfoCallback {

	final Audio437415 owner;

	final AudioItem item;
	
	Audio437415_TrackInfoListener (Audio437415 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		
		owner.trackTitle = item.title;
		
		if (track != null) {
			owner.trackArtist = track.artist;
			owner.trackAlbum = track.album;
			owner.trackYear = track.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		
		owner.trackDescription = item.description;
		
        owner.trackInfoScrollY = 0;
    
        owner.showingTrackInfo = true;
                
        owner.pendingItem = null; 
        
        owner.showDialog(2);
	}

}
