package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442306$19
        implements Runnable
{
    final Audio442306 owner;

    Audio442306$19(Audio442306 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a long toast, leaving the detail fields and showingDetails
        // unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
