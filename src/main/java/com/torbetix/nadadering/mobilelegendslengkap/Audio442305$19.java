package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442305$19 implements Runnable
{
	final /* synthetic */ Audio442305 audio;

	Audio442305$19(Audio442305 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of the details dialog.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
