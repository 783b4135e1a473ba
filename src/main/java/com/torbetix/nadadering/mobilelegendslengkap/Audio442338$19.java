package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442338$19 implements Runnable {
    final Audio442338 activity;
    Audio442338$19(Audio442338 audio442338) { this.activity = audio442338; }

    @Override
    public final void run() {
        // Shows only a toast; the info fields and trackInfoShown are left unchanged.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
