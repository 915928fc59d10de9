/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437297ErrorToast implements Runnable
{
    final Audio437297 activity;

    Audio437297ErrorToast(final Audio437297 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
