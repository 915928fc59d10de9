/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * message; it touches no track-info fields.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437354_InfoErrorRunnable
        implements Runnable {
    final Audio437354 activity;

    Audio437354_InfoErrorRunnable(Audio437354 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
