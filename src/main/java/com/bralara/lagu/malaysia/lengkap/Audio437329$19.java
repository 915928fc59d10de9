package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message instead.
 */
final class Audio437329$19
  implements Runnable
{

  final Audio437329 this$0;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Audio437329$19(Audio437329 audio)
  {
    this$0 = audio;
  }
}
