package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442214$19 implements Runnable {
	final Audio442214 outer;
	
	Audio442214$19(Audio442214 audio442214) {
		outer = audio442214;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
