package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442222$17 implements TrackInfoCallback {
    
    final Audio442222 audio;
    final AudioItem item;

    Audio442222$17(Audio442222 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * A null info still opens dialog 2, with artist, album and genre set to empty. Dialog 3 is
     * removed first so both do not show at once.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoFile = item.uri;
        audio.updateTrackInfoViews();
        audio.showingInfo = true;
        audio.refreshPlaylistView();
        audio.showDialog(2);
    }
}
