/*
 * Listener for stream resolution: a resolved track goes to showTrackInfo along with its item,
 * while an error only records its message.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackLoadCallback implements StreamInfoTask2.DownloadListener {
    private final Audio442295 audio;
    private final AudioItem item;

    TrackLoadCallback(Audio442295 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 track2) {
        audio.showTrackInfo(item, track2);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in errorMessage; any other code is ignored.
        switch (code) {
            case -3: 
            case -1: {
                audio.errorMessage = message;
                return;
            }
        }
    }
}
