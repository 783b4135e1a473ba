/*
 * Closes the track-info progress dialog on an Audio442223 and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442223ErrorRunnable
implements Runnable
{
    final Audio442223 audio;

    Audio442223ErrorRunnable(final Audio442223 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
