/*
 * Closes dialog 3 on the outer activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437357_InfoErrorRunnable implements Runnable {
	final Audio437357 outer;
	
	Audio437357_InfoErrorRunnable(Audio437357 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
