/*
 * Runnable that, when run, removes the track-info progress dialog and shows a long toast saying
 * the track info could not be fetched.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    private final Audio442295 audio;

    TrackInfoErrorNotifier(Audio442295 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        // Closes dialog 3 first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
