/*
 * Handles the failure case for track info: closes dialog 3 and shows the unable_to_get_track_info
 * message as a toast.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442505$19
    implements Runnable {

	Audio442505$19(Audio442505 audio442505) {
		outer = audio442505;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio442505 outer;
}
