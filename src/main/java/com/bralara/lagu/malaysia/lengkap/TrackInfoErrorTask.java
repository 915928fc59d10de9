package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

/* Implements a runnable pass-through task for errors while retrieving track info. */
final class TrackInfoErrorTask implements Runnable {
    final Audio437352           activity;

    TrackInfoErrorTask(Audio437352 a) {
        activity = a;
    }

    @Override
    public final void run() {
        // Unlike the other tasks, this does not show dialog 2 or set showingTrackInfo. Only the
        // toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
