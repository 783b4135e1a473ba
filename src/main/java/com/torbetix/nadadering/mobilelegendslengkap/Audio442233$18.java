package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442233$18 implements Runnable {


    final Audio442233 owner;
    final AudioItem item;

    Audio442233$18(Audio442233 Audio442233, AudioItem audioItem) {
        this.owner = Audio442233;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only title and description come from the item, and the
        // other fields are emptied.
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        // Runs before the fields are filled and before trackDataChanged is set.
        this.owner.refreshPlaylistView();
        this.owner.trackTitle = item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.trackDataChanged = true;
        this.owner.showDialog(2);
    }


}
