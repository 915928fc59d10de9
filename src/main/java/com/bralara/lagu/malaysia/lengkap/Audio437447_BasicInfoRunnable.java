/*
 * Fills the activity's track-info fields from the item alone and opens dialog 2 after closing
 * dialog 3.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437447_BasicInfoRunnable implements Runnable {
    Audio437447_BasicInfoRunnable(Audio437447 activity, AudioItem item) { 
    	this.activity = activity; 
    	this.item = item; 
    	}

    final Audio437447 activity;
    final AudioItem item;
    
	@Override
	public final void run() {
        // This path has no track data, so everything except title and description is cleared
        // before dialog 2 opens.
        activity.removeDialog(3);
        
        // The task reference and the pending item are both cleared before the fields are filled.
        // The track-info listener clears pendingItem_ only after them.
        activity.asyncTask_ = null;
        activity.pendingItem_ = null;
        activity.trackInfoTitle_ = item.title;
        activity.trackInfoArtist_ = "";
        activity.trackInfoAlbum_ = "";
        activity.trackInfoYear_ = "";
        activity.trackInfoShoutcast_ = "";
        activity.trackInfoDescription_ = item.description;
        activity.trackInfoScrollY_ = 0;
        activity.showingTrackInfo_ = true;
        activity.showDialog(2);		
	}

}
