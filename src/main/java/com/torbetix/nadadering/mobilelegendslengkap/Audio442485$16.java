/*
 * Download listener that forwards a resolved track for its item to the owner and, on error codes
 * -3 or -1, stores the failing url in owner.lastTrackUrl; it ignores other codes.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442485$16 implements LoadListener.DownloadListener {
	final Audio442485 owner;
	final AudioItem item;

	Audio442485$16(Audio442485 audio442485, AudioItem audioitem) {
		owner = audio442485;
		item = audioitem;
	}

	@Override
    public final void onResolved(ResolvedTrack resolvedTrack) {
		owner.onTrackInfoLoaded(item, resolvedTrack);
	}

	@Override
    public final void onError(String url, int error) {
		if( error == -3 || error == -1 )
			owner.lastTrackUrl = url;
	}
}
