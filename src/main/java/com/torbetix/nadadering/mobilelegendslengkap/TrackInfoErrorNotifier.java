package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    private final Audio442295 audio;

    TrackInfoErrorNotifier(Audio442295 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 first. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
