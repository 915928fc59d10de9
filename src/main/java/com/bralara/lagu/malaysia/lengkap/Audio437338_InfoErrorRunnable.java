/*
 * Removes dialog 3 from the owner, then shows the unable_to_get_track_info string as a long toast.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437338_InfoErrorRunnable
    implements Runnable
{

    Audio437338_InfoErrorRunnable(Audio437338 audio437338)
    {
        owner = audio437338;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio437338 owner;
}
