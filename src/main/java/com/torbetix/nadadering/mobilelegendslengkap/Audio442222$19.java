package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442222$19 implements Runnable {
    
    final Audio442222 audio;

    Audio442222$19(Audio442222 audio) {
        this.audio = audio;
    }

    /**
     * Dismisses dialog 3 and shows a toast instead of the info dialog.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
