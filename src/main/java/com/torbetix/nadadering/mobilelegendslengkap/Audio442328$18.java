package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Runnable implementation that displays track information.
 */
final class Audio442328$18 implements Runnable {

    Audio442328$18(Audio442328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        //Remove the pending dialog
        audio.removeDialog(3);

        audio.endTrackInfoLookup();
        audio.refreshPlaylistView();

        // Same display steps as the info callback, but with no fetched info: only the item's title
        // and description are filled, and the other fields are cleared.
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;

        audio.updateTrackInfoViews();

        //Display the "Track Info" dialog
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

    final Audio442328 audio;

    final AudioItem item;
}
