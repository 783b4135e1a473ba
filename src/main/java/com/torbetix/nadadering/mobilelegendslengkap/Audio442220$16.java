package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Download listener bound to one AudioItem, which is passed along with each resolved track to
 * owner.
 */
final class Audio442220$16  implements StreamInfoTask2.DownloadListener {
	final Audio442220 owner;
	final AudioItem item;

	Audio442220$16(Audio442220 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onResolved(TrackInfo2 track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String filename, int status) {
		// Only statuses -3 and -1 record the filename on owner. Other values are ignored.
		if (status == -3 || 
				status == -1) {
			owner.streamFilename = filename;
		}
	}
}
