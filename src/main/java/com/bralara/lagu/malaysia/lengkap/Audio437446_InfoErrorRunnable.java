/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long Toast on the
 * activity.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437446_InfoErrorRunnable implements Runnable {
	final Audio437446 outer;

	Audio437446_InfoErrorRunnable(Audio437446 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
