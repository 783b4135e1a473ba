package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
final class  Audio442325$19 implements Runnable {
	final Audio442325 audio;
	
	 Audio442325$19(Audio442325 audio) {
		this.audio = audio;
}
      @Override
      public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
