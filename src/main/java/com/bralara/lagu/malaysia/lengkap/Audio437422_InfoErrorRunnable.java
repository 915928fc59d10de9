/*
 * Reports a failed track-info lookup on the activity by closing dialog 3 and showing a long toast.
 * It opens no info dialog.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

	final class Audio437422_InfoErrorRunnable
	  implements Runnable
	{
	  /**
	   * Also serves as the Context for the toast.
	   */
	  final Audio437422 activity;

	  Audio437422_InfoErrorRunnable(Audio437422 activity)
	  {
	    this.activity = activity;
	  }

	  /**
	   * Removes dialog 3, then shows a toast; duration 1 is Toast.LENGTH_LONG.
	   */
	  @Override
	  public final void run()
	  {
	    this.activity.removeDialog(3);
	    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
