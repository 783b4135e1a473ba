package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * Closes the stream info dialog and shows a long toast; the properties dialog is not opened.
 */
final class Audio442227$19 implements Runnable {

	final Audio442227	activity;
    
	Audio442227$19(Audio442227 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // stream info dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
