/*
 * Error end of a track info request on Audio437314: removes dialog 3 and toasts
 * unable_to_get_track_info instead of opening dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437314_InfoErrorRunnable implements Runnable {
   final Audio437314 audio;

   Audio437314_InfoErrorRunnable(Audio437314 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
