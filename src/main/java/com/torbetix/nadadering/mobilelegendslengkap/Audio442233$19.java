package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442233$19 implements Runnable {


    final Audio442233 owner;

    Audio442233$19(Audio442233 Audio442233) {
        this.owner = Audio442233;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Only dismisses dialog 3 and shows a toast; the track fields stay unchanged.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


}
