/*
 * Failure path: closes dialog 3 and shows a long toast; trackInfoTask, pendingTrackItem and the
 * track info fields are left as they were.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437332_InfoErrorRunnable
implements Runnable {

    final Audio437332 outer;

    Audio437332_InfoErrorRunnable(Audio437332 audio437332) {
        this.outer = audio437332;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 and shows a toast. 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
