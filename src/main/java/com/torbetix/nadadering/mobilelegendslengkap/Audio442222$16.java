package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442222$16 implements StreamInfoTask2.DownloadListener {
    
    final Audio442222 audio;
    final AudioItem item;
    
    Audio442222$16(Audio442222 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int errorType) {
        // Only error types -3 and -1 store the message; all other types are ignored here.
        if (errorType == -3 || errorType == -1) {
            audio.errorMessage = message;
        }
    }
}
