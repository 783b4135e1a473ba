package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442250$19
		implements Runnable {
	final Audio442250 this$0;

	Audio442250$19(Audio442250 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
