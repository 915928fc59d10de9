package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437314$19 implements Runnable {
   final Audio437314 audio;

   Audio437314$19(Audio437314 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
