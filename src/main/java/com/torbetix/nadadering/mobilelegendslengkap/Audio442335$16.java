package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442335$16 implements StreamInfoTask2.DownloadListener {
	
    Audio442335$16(Audio442335 audio, AudioItem item) {
         outer = audio;
         this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 track) {
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in errorMessage. Every other status code is
        // ignored.
        if (code == -3 || code == -1)
            outer.errorMessage = message;
    }

    final Audio442335 outer;
	final AudioItem item;
}
