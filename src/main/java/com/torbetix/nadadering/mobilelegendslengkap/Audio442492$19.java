package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * On failure, dialog 3 is closed and a toast is shown instead of the info dialog.
 */
final class Audio442492$19
    implements Runnable
{

    final Audio442492 activity;

    Audio442492$19(Audio442492 audioplayer)
    {
        activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
