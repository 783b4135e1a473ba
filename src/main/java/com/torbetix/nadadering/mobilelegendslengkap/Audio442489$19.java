package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442489$19 implements Runnable
{
	final Audio442489 audio;

	Audio442489$19(Audio442489 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed and a toast is shown instead of a dialog.
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
