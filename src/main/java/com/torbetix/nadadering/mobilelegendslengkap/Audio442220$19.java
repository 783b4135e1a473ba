package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442220$19 implements Runnable {

	final Audio442220 owner;

	Audio442220$19(Audio442220 owner) {
		this.owner = owner;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

}
