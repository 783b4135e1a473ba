/*
 * Reports a failed track-info lookup by closing the progress dialog and showing a long toast,
 * without ending the lookup or changing the info fields.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442301TrackInfoFailure implements Runnable {
    final Audio442301 activity;

    Audio442301TrackInfoFailure(Audio442301 a) {
        activity = a;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
