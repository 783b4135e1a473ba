package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Listener forwarding a resolved track to the activity and remembering the URL of failed tracks.
 */
final class Audio442328$16 implements StreamInfoTask2.DownloadListener {

    Audio442328$16(Audio442328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResolved(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the failing URL in failedUrl; every other code leaves
        // failedUrl unchanged and does nothing else.
        switch (errorCode) {
            case -3:
            case -1:
                //Remember the URL that failed
                audio.failedUrl = url;
                break;
            //Silently ignore any other error
            default:
                break;
        }
    }

    final Audio442328 audio;

    final AudioItem         item;
}
