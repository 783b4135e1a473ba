package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442335$18 implements Runnable {

    Audio442335$18(Audio442335 audio, AudioItem item) {
         outer = audio;
         this.item = item;
     }

    @Override
    public final void run() {
        // Builds the info dialog from the item alone, blanking every field the item does not
        // carry.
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
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }    

    final Audio442335 outer;
    final AudioItem item;

}
