/*
 * Closes the get-info progress dialog on the held Audio442500, then shows a long toast with the
 * error message; it leaves every track field and the lookup state unchanged.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class AudioTrackInfoErrorRunnable implements Runnable {

	final Audio442500 audio;

	AudioTrackInfoErrorRunnable(Audio442500 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
