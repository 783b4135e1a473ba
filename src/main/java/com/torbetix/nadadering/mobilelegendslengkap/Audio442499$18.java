package com.torbetix.nadadering.mobilelegendslengkap;

// Shows the track info dialog without retrieved track info
final class Audio442499$18 implements Runnable {
final Audio442499 outer;
final AudioItem item;
Audio442499$18(Audio442499 audio, AudioItem audioItem) {
outer = audio;
item = audioItem;
}

/**
 * Same fields as the null-info case of Audio442499$17, but refreshPlaylistView runs before the
 * fields are set rather than after updateTrackInfoViews.
 */
@Override
public final void run()
{
    outer.removeDialog(3);
    outer.endTrackInfoLookup();
    outer.refreshPlaylistView();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingInfo = true;
    outer.showDialog(2);
}
}
