package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442307$19 implements Runnable {
    final Audio442307 this$0;

    Audio442307$19(final Audio442307 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
