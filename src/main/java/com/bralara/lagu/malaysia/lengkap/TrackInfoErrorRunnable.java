/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio437293 owner;

	TrackInfoErrorRunnable(Audio437293 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
