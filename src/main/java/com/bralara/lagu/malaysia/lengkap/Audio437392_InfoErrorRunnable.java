/*
 * Removes dialog 3 on outer and shows a long toast saying the track info could not be fetched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437392_InfoErrorRunnable implements Runnable {
	
	final Audio437392 outer;
	Audio437392_InfoErrorRunnable (final Audio437392 outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);

		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
