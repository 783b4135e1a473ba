package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442498$19 implements Runnable {
	final Audio442498 owner;

	Audio442498$19(Audio442498 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only closes the dialog and shows a toast; the stored track fields stay as they were.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				
	}
}
