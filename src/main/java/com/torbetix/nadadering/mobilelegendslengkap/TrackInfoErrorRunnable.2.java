/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched; removeDialog
 * discards the managed dialog rather than just hiding it.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio442501 activity;

    TrackInfoErrorRunnable(final Audio442501 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity,
                                      R.string.unable_to_get_track_info,
                                      Toast.LENGTH_LONG)
                            .show();
    }
}
