package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

// Dismisses the progress dialog and tells the user that the track info could not be loaded.
final class Audio442215$19 implements Runnable {
    final Audio442215 audio;

    Audio442215$19(final Audio442215 isb) {
        this.audio = isb;
    }

    @Override
    public final void run() {
        // No track fields change here; only dialog 3 is removed and a long toast shown.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
