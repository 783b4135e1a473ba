package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Ends in the same state as Audio442338$17 given no track info: every text field empty except
 * title and file.
 */
final class Audio442338$18 implements Runnable {
    final Audio442338 activity;
    final AudioItem item;
    Audio442338$18(Audio442338 audio442338, AudioItem audioitem) {
        this.activity = audio442338;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.endTrackInfoLookup();
        this.activity.refreshPlaylistView();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoFile = this.item.uri;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
