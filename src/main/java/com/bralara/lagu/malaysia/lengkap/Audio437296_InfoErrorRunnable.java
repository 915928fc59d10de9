/*
 * Error end of a track info request on Audio437296: removes dialog 3 and shows the
 * unable_to_get_track_info message, opening no dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437296_InfoErrorRunnable implements Runnable {
	final Audio437296 activity;
	
	Audio437296_InfoErrorRunnable(Audio437296 audio) {
		activity = audio;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
