package com.torbetix.nadadering.mobilelegendslengkap;

// Fills the track info dialog from the retrieved track info
final class Audio442499$17 implements TrackInfoCallback {
final Audio442499 outer;
final AudioItem item;
Audio442499$17(Audio442499 audio, AudioItem audioItem) {
outer = audio;
item = audioItem;
}

/**
 * A null trackInfo clears artist, album and genre to empty strings rather than keeping earlier
 * values; comment is always cleared. All fields are set before showDialog(2).
 */
@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
    outer.removeDialog(3);
    outer.endTrackInfoLookup();
    outer.infoTitle = item.title;
    if(trackInfo != null)
    {
        outer.infoArtist = trackInfo.artist;
        outer.infoAlbum = trackInfo.album;
        outer.infoGenre = trackInfo.genre;
    } else
    {
    	outer.infoArtist = "";
    	outer.infoAlbum = "";
    	outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingInfo = true;
    outer.refreshPlaylistView();
    outer.showDialog(2);
}
}
