/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; no track info
 * field on outer changes.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437395_InfoErrorRunnable implements Runnable {
    final Audio437395 outer;

    Audio437395_InfoErrorRunnable(Audio437395 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is dismissed first. A length of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
