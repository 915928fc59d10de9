/*
 * Dismisses dialog 3, clears currentTask and gettingTrackInfo, then fills the owner's track info
 * fields from the item alone and opens dialog 2 with the scroll position reset to 0.
 */
package com.bralara.lagu.malaysia.lengkap;

/**
 * Simple Runnable class to display track information without any track
 * metadata.
 * 
 */
final class Audio437390FallbackInfoRunnable implements Runnable {

	final Audio437390 owner;
    final AudioItem item;
    
    Audio437390FallbackInfoRunnable(Audio437390 owner,AudioItem item) {
    	this.owner = owner;
        this.item = item;
    } // Audio437390FallbackInfoRunnable
    
    
	@Override
	public final void run() {
	    this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.title;
        // Blanked rather than left alone, so an earlier item's artist, album, year and shoutcast
        // cannot carry over into this dialog.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
	} // run

} // class Audio437390FallbackInfoRunnable
