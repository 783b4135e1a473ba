/*
 * Forwards the outcome of one item's track download to an Audio442500, which keeps certain error
 * messages and shows the resolved track. Both targets are fixed when the listener is built.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Receives the results of downloading the track of an audio item.
 */
final class AudioTrackDownloadListener implements StreamInfoTask2.DownloadListener {

	final Audio442500 audio;

	/**
	 * Passed back unchanged with the resolved track, so audio knows which item the result belongs
	 * to.
	 */
	final AudioItem item;

	AudioTrackDownloadListener(Audio442500 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    /**
     * Only codes -3 and -1 store the message. Other codes leave downloadErrorMessage unchanged.
     */
    @Override
    public final void onError(String message, int error) {

        // keeps the message for these two error codes
        if ((error == -3) || error == -1) {
            audio.downloadErrorMessage = message;
        }
    }

    @Override
    public final void onResolved(TrackInfo2 resolvedTrack) {
        // Hands the resolved track to audio together with the item it was downloaded for.
        audio.showTrackInfo(item, resolvedTrack);
    }
}
