/*
 * Closes dialog 3 on the given Audio437315 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437315_InfoErrorRunnable implements Runnable {
    /**
     * Serves as both the dialog owner and the toast context.
     */
    final Audio437315 audio;

    Audio437315_InfoErrorRunnable(Audio437315 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
