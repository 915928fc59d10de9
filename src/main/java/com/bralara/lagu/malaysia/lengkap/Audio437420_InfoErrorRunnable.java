/*
 * Removes dialog 3 and tells the user with a long toast that track info could not be obtained.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437420_InfoErrorRunnable implements Runnable
{

	Audio437420_InfoErrorRunnable(Audio437420 _owner) {
		owner = _owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast toast =
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	final Audio437420 owner;
}
