/*
 * Runnable that closes the busy dialog on the outer Audio442330 and tells the user, with a long
 * toast, that track info could not be got.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442330$19 implements Runnable {

    final Audio442330 this$0;

    Audio442330$19(Audio442330 this$0) {
        super();
        this.this$0 = this$0;
    }

	@Override
	public final void run() {
        // Dialog 3 is the busy dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
