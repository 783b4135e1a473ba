package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442335$19 implements Runnable {

    Audio442335$19(Audio442335 audio) {
         outer = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows only a toast, not the info dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio442335 outer;
}
