package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437358$19 implements Runnable {

	final Audio437358 this$0;

	Audio437358$19(Audio437358 av) {
		this$0 = av;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed and no info dialog follows. Duration 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
