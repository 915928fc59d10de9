package com.bralara.lagu.malaysia.lengkap;

import android.widget.Toast;

final class Audio437443$19 implements Runnable {

	final Audio437443 this$0;

	Audio437443$19(Audio437443 Audio437443Instance) {
		this$0 = Audio437443Instance;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
