package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442186$19 implements Runnable {
      final Audio442186 activity;

      Audio442186$19(Audio442186 activity) {
          this.activity = activity;
      }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
