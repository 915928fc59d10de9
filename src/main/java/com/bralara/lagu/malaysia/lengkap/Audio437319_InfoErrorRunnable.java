/*
 * When run, removes dialog 3 from the owner and shows a long toast saying the track info could not
 * be fetched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437319_InfoErrorRunnable implements Runnable {
	final Audio437319 outer;
	Audio437319_InfoErrorRunnable(final Audio437319 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
