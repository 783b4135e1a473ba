package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

//unable to get metadata
final class Audio442499$19 implements Runnable {
final Audio442499 outer;
Audio442499$19(Audio442499 audio) {
outer = audio;
}

/**
 * Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
 */
@Override
public final void run()
{
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}
}
