/*
 * On run, removes dialog 3 from the owner and shows a long toast reporting that track info could
 * not be obtained.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437334_InfoErrorRunnable implements Runnable {
	final Audio437334 owner;

	Audio437334_InfoErrorRunnable(Audio437334 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
