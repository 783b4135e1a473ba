package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Shows dialog 2 with only the title and path. The other fields are cleared to empty strings so
 * that no values from an earlier item remain.
 */
final class Audio442492$18
    implements Runnable
{

    final Audio442492 activity;
    final AudioItem item;

    Audio442492$18(Audio442492 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.refreshPlaylistView();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.uri;
        activity.updateTrackInfoViews();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
