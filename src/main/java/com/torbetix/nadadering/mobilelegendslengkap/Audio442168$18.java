package com.torbetix.nadadering.mobilelegendslengkap;

// Referenced classes of package com.torbetix.nadadering.mobilelegendslengkap:
//            Audio442168, AudioItem

final class Audio442168$18
    implements Runnable
{

    final Audio442168 audio;
    final AudioItem item;

    Audio442168$18(Audio442168 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.refreshPlaylistView();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
