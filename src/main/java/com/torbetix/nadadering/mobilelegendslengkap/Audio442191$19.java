package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
 */
final class Audio442191$19 implements Runnable {
    final Audio442191 this$0;

    Audio442191$19(Audio442191 this$0) {
        this.this$0 = this$0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
