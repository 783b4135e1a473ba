package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Hands a finished download for item back to audio.
 */
final class TrackLoadCallback implements TrackDownloader.DownloadListener {
    private final Audio442295 audio;
    private final AudioItem item;

    TrackLoadCallback(Audio442295 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackReady(TrackInfo2 track2) {
        Audio442295.access$2900(audio, item, track2);
    }

    @Override
    public final void onTrackError(String message, int code) {
        // Only codes -1 and -3 record the message on audio. Any other code is ignored.
        switch (code) {
            case -3: 
            case -1: {
                audio.errorMessage = message;
                return;
            }
        }
    }
}
