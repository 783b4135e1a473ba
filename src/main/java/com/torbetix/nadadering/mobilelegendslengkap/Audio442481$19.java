package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a toast, leaving the clip fields unchanged.
 */
final class Audio442481$19 implements Runnable {

	final Audio442481 audio;

	Audio442481$19(Audio442481 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
