/*
 * Removes dialog 3 on activity and shows a long toast with the unable_to_get_track_info string.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437400_InfoErrorRunnable implements Runnable {
    final Audio437400 activity;

    Audio437400_InfoErrorRunnable(Audio437400 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
