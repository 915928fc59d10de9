/*
 * Failure path for a track-info request: closes dialog 3 and shows a long toast, leaving
 * pendingTask, pendingTrackItem and all track info fields untouched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437322_InfoErrorRunnable
  implements Runnable
{
  final Audio437322 audio;

  Audio437322_InfoErrorRunnable(Audio437322 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
