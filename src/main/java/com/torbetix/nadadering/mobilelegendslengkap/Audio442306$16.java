package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442306$16
        implements StreamInfoTask2.DownloadListener
{
    final Audio442306 owner;
    final AudioItem item;

    Audio442306$16(Audio442306 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String text, final int Code)
    {
        // Only codes -3 and -1 store the text in streamErrorText; other codes are ignored.
        if (Code == -3 || Code == -1)
        {
            this.owner.streamErrorText = text;
        }
    }
}
