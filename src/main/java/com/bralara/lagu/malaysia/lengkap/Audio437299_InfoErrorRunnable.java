/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; no track-info
 * field is touched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437299_InfoErrorRunnable implements Runnable {
    
    Audio437299 audio;
    
    Audio437299_InfoErrorRunnable(Audio437299 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
