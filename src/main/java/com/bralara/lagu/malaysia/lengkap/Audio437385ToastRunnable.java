package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

/**
 * Runnable that closes the track info progress dialog and reports that no track info
 * could be fetched.
 */
final class Audio437385ToastRunnable implements Runnable {

	final Audio437385 owner;

	Audio437385ToastRunnable(final Audio437385 audioActivity) {

		owner = audioActivity;

	}

	@Override
	public final void run() {

		// Closes dialog 3 and shows no dialog 2. Only the toast reports the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
