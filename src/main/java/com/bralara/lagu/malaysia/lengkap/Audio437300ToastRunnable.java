/*
 * Error end of a track info request on Audio437300: removes dialog 3, then shows the
 * unable_to_get_track_info toast, while pendingTask and pendingItem stay as they are.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437300ToastRunnable implements Runnable {

    final Audio437300 audio;

    Audio437300ToastRunnable(final Audio437300 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Removes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
