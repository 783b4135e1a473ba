package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442338$17 implements TrackInfoCallback {
    final Audio442338 activity;
    final AudioItem item;
    Audio442338$17(Audio442338 audio442338, AudioItem audioitem) {
        this.activity = audio442338;
        this.item = audioitem;
    }

    // Fills in the track info fields (empty without info) and shows the info dialog.
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // All info fields and trackInfoShown are set before showDialog(2), so the dialog is
        // prepared from the new values.
        this.activity.removeDialog(3);
        this.activity.endTrackInfoLookup();
        this.activity.infoTitle = this.item.title;
        if (trackinfo != null) {
            this.activity.infoArtist = trackinfo.artist;
            this.activity.infoAlbum = trackinfo.album;
            this.activity.infoGenre = trackinfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // Comment and file never come from trackinfo; only artist, album and genre do.
        this.activity.infoComment = "";
        this.activity.infoFile = this.item.uri;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoShown = true;
        this.activity.refreshPlaylistView();
        this.activity.showDialog(2);
    }
}
