package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442233$17 implements TrackInfoCallback {


    final Audio442233 owner;
    final AudioItem item;

    Audio442233$17(Audio442233 Audio442233, AudioItem audioItem) {
        this.owner = Audio442233;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown last.
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.trackTitle = item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            // Empty strings keep values from the previous track from showing when no info came
            // back.
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = item.description;
        this.owner.updateTrackInfoViews();
        // trackDataChanged is already true when refreshPlaylistView runs, unlike in the fallback
        // runnable.
        this.owner.trackDataChanged = true;
        this.owner.refreshPlaylistView();
        this.owner.showDialog(2);
    }


}
