/*
 * Closes the progress dialog and shows a long toast saying track info could not be obtained. No
 * track info fields are changed.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437403_InfoErrorRunnable implements Runnable {
  Audio437403_InfoErrorRunnable(final Audio437403 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Dialog 3 is the progress dialog.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG)
    .show();
  }

  final Audio437403 activity;
}
