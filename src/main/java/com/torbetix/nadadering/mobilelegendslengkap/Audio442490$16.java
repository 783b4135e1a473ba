package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442490$16 
	implements StreamInfoTask2.DownloadListener {

	Audio442490$16(
			Audio442490 a,
			AudioItem _item) {
		super();
		this.audio = a;
		this.item = _item;
	}
    
        final Audio442490 audio;
        final AudioItem item;

		@Override
		public final void onResolved(TrackInfo2 track) {
			audio.showTrackInfo(this.item,track);
		}

		@Override
		public final void onError(String url, int result) {
			// Only results -3 and -1 record the URL; any other failure result is ignored here.
			if(result == -3 || result == -1) {
				audio.failedUrl = url;
			}
		}
    }
