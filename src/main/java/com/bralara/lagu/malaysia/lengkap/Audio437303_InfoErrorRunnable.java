/*
 * Error end of a track info request on Audio437303: removes dialog 3 and toasts
 * unable_to_get_track_info, while trackInfoTask and trackInfoItem stay unchanged.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437303_InfoErrorRunnable implements Runnable
{
	final Audio437303 outer;


	Audio437303_InfoErrorRunnable(Audio437303 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
