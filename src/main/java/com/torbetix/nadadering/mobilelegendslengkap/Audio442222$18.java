package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442222$18 implements Runnable {
    
    final Audio442222 audio;
    final AudioItem item;
    
    Audio442222$18(Audio442222 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the title and file. The other fields are cleared so values
     * from the previous track do not linger.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.refreshPlaylistView();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoFile = item.uri;
        audio.updateTrackInfoViews();
        audio.showingInfo = true;
        audio.showDialog(2);
    }
}
