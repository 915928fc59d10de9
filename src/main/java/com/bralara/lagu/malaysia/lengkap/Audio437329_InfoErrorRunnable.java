/*
 * Removes dialog 3 from the given activity and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437329_InfoErrorRunnable
  implements Runnable
{

  final Audio437329 activity;

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio437329_InfoErrorRunnable(Audio437329 audio)
  {
    this.activity = audio;
  }
}
