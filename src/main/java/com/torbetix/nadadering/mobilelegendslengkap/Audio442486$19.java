/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442486$19 implements Runnable {
    final Audio442486 this$0;

    Audio442486$19(Audio442486 audio442486) {
        this.this$0 = audio442486;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
