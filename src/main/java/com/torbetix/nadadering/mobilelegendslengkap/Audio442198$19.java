/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved. Unlike
 * Audio442198$18, it leaves the track-info fields and the ready flag untouched.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442198$19 implements Runnable {
    final Audio442198 activity;

    Audio442198$19(Audio442198 activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
