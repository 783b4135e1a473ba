package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audio442217$19
		implements Runnable {
	final Audio442217 this$0;

	Audio442217$19(Audio442217 paramManagePlaylistActivity) {
		this.this$0 = paramManagePlaylistActivity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
