/*
 * When run, removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with
 * the outer object as the context.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437413ToastRunnable implements java.lang.Runnable
{
    final Audio437413 outer;
    
    Audio437413ToastRunnable(Audio437413 outer)
    {
        this.outer = outer;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
