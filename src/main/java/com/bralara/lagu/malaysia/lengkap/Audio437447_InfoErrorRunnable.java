/*
 * Removes dialog 3 and then shows the unable_to_get_track_info string as a long Toast on the
 * activity.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437447_InfoErrorRunnable implements Runnable {
    Audio437447_InfoErrorRunnable(Audio437447 activity) { this.activity = activity; }
    
    final Audio437447 activity;

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}
}
