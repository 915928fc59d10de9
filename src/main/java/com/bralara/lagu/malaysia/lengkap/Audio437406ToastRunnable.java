/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437406ToastRunnable implements Runnable {
	final Audio437406 activity;

	Audio437406ToastRunnable(Audio437406 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
