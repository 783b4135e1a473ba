package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442186$18 implements Runnable {
      final Audio442186 activity;
      final AudioItem item;

      Audio442186$18(Audio442186 activity, AudioItem item) {
          this.activity = activity;
          this.item = item;
      }

    @Override
    public final void run() {
        // Same outcome as Audio442186$17 with no track info, but refreshPlaylistView() runs before the
        // fields are filled rather than after.
        this.activity.removeDialog(3);
        this.activity.endTrackInfoLookup();
        this.activity.refreshPlaylistView();
        this.activity.detailsTitle = this.item.title;
        this.activity.detailsArtist = "";
        this.activity.detailsAlbum = "";
        this.activity.detailsGenre = "";
        this.activity.detailsComment = "";
        this.activity.detailsDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.detailsRequested = true;
        this.activity.showDialog(2);
    }
}
