/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the toast's Context.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio437327 owner;

    UnableToGetTrackInfoRunnable(Audio437327 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
