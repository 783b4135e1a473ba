package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442483$18
  implements Runnable
{

    final Audio442483 audio;
    final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item;

     Audio442483$18(Audio442483 audio442483, com.torbetix.nadadering.mobilelegendslengkap.AudioItem audioitem)
    {
        audio = audio442483;
        item = audioitem;
        
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and URL. The other info fields are cleared so
        // that none keeps an older item's values.
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.refreshPlaylistView();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = item.uri;
        audio.updateTrackInfoViews();
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }
}
