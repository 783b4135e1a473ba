package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Callback implementation that displays track information.
 */
final class Audio442328$17 implements TrackInfoCallback {

    Audio442328$17(Audio442328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        //Remove the pending dialog
        audio.removeDialog(3);

        audio.endTrackInfoLookup();

        // Title and description always come from the item and the comment is always cleared;
        // artist, album and genre fall back to empty strings when info is null.
        audio.infoTitle = item.title;

        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }

        audio.infoComment = "";
        audio.infoDescription = item.description;

        audio.updateTrackInfoViews();

        //Display the "Track Info" dialog
        audio.trackInfoShown = true;
        audio.refreshPlaylistView();
        audio.showDialog(2);
    }

    final Audio442328 audio;

    final AudioItem item;
}
