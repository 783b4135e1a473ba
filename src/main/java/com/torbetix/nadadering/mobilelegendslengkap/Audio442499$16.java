package com.torbetix.nadadering.mobilelegendslengkap;

// Listener for track info lookups of an audio item
final class Audio442499$16 implements StreamInfoTask2.DownloadListener {
final Audio442499 outer;
final AudioItem item;
Audio442499$16(Audio442499 audio, AudioItem audioItem) {
outer = audio;
item = audioItem;
}

@Override
public final void onResolved(TrackInfo2 trackInfo)
{
    outer.showTrackInfo(item, trackInfo);
}

/**
 * Other codes leave outer.lastErrorMessage as it was, so it may still hold an earlier error's
 * message.
 */
@Override
public final void onError(String message, int code)
{
    // Only codes -3 and -1 keep the message
    if(code == -3 || code == -1)
    outer.lastErrorMessage = message;
}
}
