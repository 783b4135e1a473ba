/*
 * Forwards download callbacks to an Audio442223 activity: a resolved track has its info shown,
 * error codes -3 and -1 store the message in downloadError, and other codes are ignored.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442223DownloadListener
implements StreamInfoTask2.DownloadListener
{
    final Audio442223 audio;
    final AudioItem item;

    Audio442223DownloadListener(final Audio442223 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(final TrackInfo2 ti)
    {
        audio.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode)
    {
        if (errorCode == -3 || errorCode == -1 ) {
            audio.downloadError = errorMessage;
        }
    }
}
