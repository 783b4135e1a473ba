package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442288$19
	implements Runnable
{

	Audio442288$19(Audio442288 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio442288 audio;
}
