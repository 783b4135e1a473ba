package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * When track info arrives, dialog 3 is replaced by dialog 2, which shows this item's details.
 */
final class Audio442492$17 implements TrackInfoCallback
{

    final AudioItem item;

    Audio442492$17(Audio442492 audioplayer, AudioItem audioitem)
    {
        super();
        activity = audioplayer;
        item = audioitem;
    }

    final Audio442492 activity;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.infoTitle = item.title;
        // When the info is null, artist, album and year become empty strings rather than null.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.uri;
        activity.updateTrackInfoViews();
        // This must be set before showDialog(2), which is the last step.
        activity.trackInfoReady = true;
        activity.refreshPlaylistView();
        activity.showDialog(2);
    }
}
