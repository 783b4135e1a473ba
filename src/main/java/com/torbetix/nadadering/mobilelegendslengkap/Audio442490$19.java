package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442490$19 implements Runnable {

	 Audio442490$19(Audio442490 a) {
		super();
		audio = a;
	}
     final Audio442490 audio;

		@Override
		public final void run() {
			// Removes dialog 3 and leaves every credits field unchanged.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
    }
