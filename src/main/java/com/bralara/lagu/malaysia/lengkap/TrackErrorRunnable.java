/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable
{
	final Audio437302 activity;

	TrackErrorRunnable(Audio437302 audio)
	{
		super();
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
