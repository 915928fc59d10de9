/*
 * Reports on the activity that track info could not be fetched: dialog 3 is closed and a long
 * toast is shown.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437443_InfoErrorRunnable implements Runnable {

	final Audio437443 activity;

	Audio437443_InfoErrorRunnable(Audio437443 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
