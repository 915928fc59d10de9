/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained. No info fields
 * are touched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437407_InfoErrorRunnable implements Runnable {
        final Audio437407 owner;

        Audio437407_InfoErrorRunnable(final Audio437407 audio437407) {
            this.owner = audio437407;
        }

        @Override
        public final void run() {
            // removeDialog drops the cached dialog instead of only hiding it, so the next request
            // builds dialog 3 again.
            this.owner.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG. This runs after dialog 3 has been removed.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
