/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the Audio437431 instance as the context.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437431ToastRunnable implements Runnable
{
	final com.bralara.lagu.malaysia.lengkap.Audio437431 audio;

	Audio437431ToastRunnable(
			com.bralara.lagu.malaysia.lengkap.Audio437431 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so run this on the main thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
