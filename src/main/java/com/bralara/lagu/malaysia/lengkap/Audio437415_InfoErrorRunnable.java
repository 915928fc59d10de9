/*
 * Removes dialog 3 on owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437415_InfoErrorRunnable implements Runnable {

	final Audio437415 owner;
	
	Audio437415_InfoErrorRunnable (Audio437415 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
