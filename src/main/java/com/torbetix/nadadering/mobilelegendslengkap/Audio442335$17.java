package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442335$17 implements TrackInfoCallback {

    Audio442335$17(Audio442335 audio, AudioItem item) {
         outer = audio;
         this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        outer.infoTitle = item.title;
        // A null trackinfo blanks artist, album and genre, so values from a previously shown track
        // never appear. The title and description always come from the item.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshPlaylistView();
        outer.showDialog(2);
    }
    
    final Audio442335 outer;
    final AudioItem item;
}
