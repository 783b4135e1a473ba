/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442487$19 implements Runnable {
    final Audio442487 activity;
    
    Audio442487$19(Audio442487 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
