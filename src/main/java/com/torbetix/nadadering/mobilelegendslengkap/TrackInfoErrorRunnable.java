package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * 
 * Closes the owner's dialog and tells that the track info could not be loaded.
 *
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio442242 owner;

	TrackInfoErrorRunnable(Audio442242 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Unlike the success paths, this starts no delayed stop and shows no dialog 2, and it
		// leaves the track fields unchanged.
		owner.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
