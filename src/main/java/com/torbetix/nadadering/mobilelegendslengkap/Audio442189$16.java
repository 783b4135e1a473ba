package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Download callback that hands resolved track metadata to the activity.
 */
final class Audio442189$16 implements LoadListener.DownloadListener {
	final Audio442189 audio;
	final AudioItem item;

	Audio442189$16(Audio442189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPageLoaded(String url, int responseCode) {
		// Only response codes -3 and -1 are remembered
		if (responseCode == -3 || responseCode == -1) {
			// Any other code leaves lastHtml as it was, so it keeps the last matching URL.
			audio.lastHtml = url;
		}
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		// Passes the item this callback was created for, paired with the resolved track.
		audio.onMetadataReady(item, track);
	}

}
