/*
 * Ends a track info request on Audio437287 without opening dialog 2, unlike the info callbacks,
 * and leaves its trackInfoTask and pendingTrackItem fields unchanged.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is LENGTH_LONG).
 */
final class Audio437287_InfoErrorRunnable
    implements Runnable
{

    final Audio437287 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio437287_InfoErrorRunnable(Audio437287 audio2)
    {
        audio = audio2;
    }
}
