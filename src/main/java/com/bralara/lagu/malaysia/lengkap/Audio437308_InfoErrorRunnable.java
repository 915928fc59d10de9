/*
 * Error end of a track info request on Audio437308: removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, opening no dialog 2.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437308_InfoErrorRunnable
    implements Runnable
{

    @Override
    public void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio437308 owner;

    Audio437308_InfoErrorRunnable(Audio437308 audio437308)
    {
        owner = audio437308;
    }

}
