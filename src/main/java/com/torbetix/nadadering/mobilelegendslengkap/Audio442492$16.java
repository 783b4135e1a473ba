package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Listener for one item's download. It keeps the error message only for status codes -3 and -1.
 */
final class Audio442492$16 implements StreamInfoTask2.DownloadListener
{
	final Audio442492 activity;

    final AudioItem item;

    Audio442492$16(Audio442492 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
	public final void onResolved(TrackInfo2 resolvedtrack)
    {
        activity.showTrackInfo(item, resolvedtrack);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these two codes record the message; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastErrorMessage = s;
        }
    }

}
