/*
 * A Runnable that closes the track-info progress dialog on the owning Audio442494 and shows a long
 * toast saying the track info could not be obtained.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
	implements Runnable {

	private final Audio442494 outer;

	ShowTrackInfoErrorRunnable(final Audio442494 audioItem) {
		super();
		this.outer = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
