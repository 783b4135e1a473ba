package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442496$19
implements Runnable {
    final /* synthetic */ Audio442496 this$0;

    Audio442496$19(Audio442496 audio4424962) {
        this.this$0 = audio4424962;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
