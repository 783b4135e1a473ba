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
 * Same fields as the null-info case of Audio442499$17, but access$4700 runs before the fields are
 * set rather than after access$4300.
 */
@Override
public final void run()
{
    outer.removeDialog(3);
    Audio442499.access$4500(outer);
    Audio442499.access$4700(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audio442499.access$4300(outer);
    outer.showingInfo = true;
    outer.showDialog(2);
}
}
