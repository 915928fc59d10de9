package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that the track info could not be fetched.
 */
final class Audio437291ToastRunnable implements Runnable {

	final Audio437291 owner;

    Audio437291ToastRunnable(Audio437291 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A Toast needs a Looper thread, so this runnable has to run on the UI thread.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
