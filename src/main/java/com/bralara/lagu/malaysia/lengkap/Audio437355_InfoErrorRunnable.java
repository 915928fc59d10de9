/*
 * Removes the owner's dialog 3, then shows a long toast saying that track info could not be
 * fetched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437355_InfoErrorRunnable implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio437355 audio;

	Audio437355_InfoErrorRunnable(Audio437355 audio)
	{
		this.audio = audio;
	}
}
