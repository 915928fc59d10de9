/*
 * Error end of a track info request on Audio437312: removes dialog 3 and toasts
 * unable_to_get_track_info.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437312_InfoErrorRunnable
implements Runnable {
    /**
     * Both the host of dialog 3 and the Context the toast is made with.
     */
    final Audio437312 owner;

    Audio437312_InfoErrorRunnable(Audio437312 audio437312) {
        this.owner = audio437312;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
