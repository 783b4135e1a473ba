package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * 
 * Passes a resolved track on to the owner's download work and
 * keeps the message of certain errors.
 *
 */
final class AudioDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio442242 owner;
	final AudioItem audioItem;

	/**
	 * Pairs the owner with the item being downloaded.
	 */
	AudioDownloadListener(Audio442242 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResolved(TrackInfo2 track) {
		owner.showTrackInfo(audioItem, track);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep their message. Other codes leave the owner's previous message
		// as it was.
		if (code == -3) {
			owner.downloadErrorMessage = message;
		} else if (code == -1) {
			owner.downloadErrorMessage = message;
		}
	}
}
