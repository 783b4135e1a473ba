package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * Runnable implementation that reports a failure to get track information.
 */
final class Audio442328$19 implements Runnable {

    Audio442328$19(Audio442328 audio) {
        this.audio = audio;
    }

    /**
     * Only removes the pending dialog and shows a long toast; the info fields and trackInfoShown
     * keep their previous values.
     */
    @Override
    public void run() {
        //Remove the pending dialog
        audio.removeDialog(3);

        //Notify the user that we were unable to get info for the track
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio442328 audio;
}
