package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442483$19
  implements Runnable
{

    final Audio442483 audio;

     Audio442483$19(Audio442483 audio442483)
    {
        audio = audio442483;
        
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so that it does not stay on
        // screen.
        Toast.makeText(audio, com.torbetix.nadadering.mobilelegendslengkap.R.string.unable_to_get_track_info, 1).show();
    }
}
