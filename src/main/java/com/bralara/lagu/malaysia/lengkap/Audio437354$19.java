package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437354$19
        implements Runnable {
    final Audio437354 this$0;

    Audio437354$19(Audio437354 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not shown
        // behind it.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
