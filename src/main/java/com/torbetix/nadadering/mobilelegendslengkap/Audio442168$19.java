package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

// Referenced classes of package com.torbetix.nadadering.mobilelegendslengkap:
//            Audio442168

final class Audio442168$19
    implements Runnable
{

    final Audio442168 audio;

    Audio442168$19(Audio442168 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast. 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
