package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and tells the user that the track info could not be loaded.
 **/
final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(Audio437402 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio437402 owner;

}
