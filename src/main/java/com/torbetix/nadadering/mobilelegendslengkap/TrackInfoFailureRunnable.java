/*
 * Removes dialog 3 from the Audio442503 screen and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
   
    TrackInfoFailureRunnable(Audio442503 audio442503) {
        
        this.screen = audio442503;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Audio442503 screen;
}
