/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442189$19 implements Runnable {
	final Audio442189 audio;

	Audio442189$19(Audio442189 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
