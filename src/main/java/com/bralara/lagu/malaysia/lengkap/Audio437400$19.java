package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class Audio437400$19 implements Runnable {
    final /* synthetic */ Audio437400 this$0;

    Audio437400$19(Audio437400 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
