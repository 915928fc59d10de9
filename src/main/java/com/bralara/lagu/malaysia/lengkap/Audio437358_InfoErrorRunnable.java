/*
 * Removes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437358_InfoErrorRunnable implements Runnable {

	final Audio437358 activity;

	Audio437358_InfoErrorRunnable(Audio437358 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
