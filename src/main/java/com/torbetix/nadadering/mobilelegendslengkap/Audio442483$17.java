package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442483$17
  implements com.torbetix.nadadering.mobilelegendslengkap.TrackInfoCallback
{

    final Audio442483 audio;
    final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item;

     Audio442483$17(Audio442483 audio442483, com.torbetix.nadadering.mobilelegendslengkap.AudioItem audioitem)
    {
        audio = audio442483;
        item = audioitem;
        
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.infoTitle = item.title;
        // Without track info, artist, album and genre get empty strings, so none is left null or
        // holding a previous item's values.
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.uri;
        audio.updateTrackInfoViews();
        audio.infoDialogShown = true;
        audio.refreshPlaylistView();
        audio.showDialog(2);
    }
}
