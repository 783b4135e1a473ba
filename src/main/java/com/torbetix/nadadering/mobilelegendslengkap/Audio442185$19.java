package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442185$19 implements Runnable {

	final Audio442185 audio;
	
	Audio442185$19(Audio442185 audio1) {
		audio = audio1;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
