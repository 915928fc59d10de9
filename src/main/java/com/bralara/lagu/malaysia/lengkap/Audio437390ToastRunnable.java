package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

/**
 * Simple Runnable class to close the loading dialog and tell the user that
 * the track information could not be retrieved.
 * 
 */
final class Audio437390ToastRunnable implements Runnable {

	final Audio437390 owner;
	
	Audio437390ToastRunnable(Audio437390 owner) {
    	this.owner = owner;
	} // Audio437390ToastRunnable
    
    
	@Override
	public final void run() {
	    // Dialog 3 is removed before the toast appears; owner serves as the Toast context.
	    this.owner.removeDialog(3);
		Toast.makeText(this.owner,R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	} // run

} // class Audio437390ToastRunnable
