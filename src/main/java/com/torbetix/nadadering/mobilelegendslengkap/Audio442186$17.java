package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442186$17 implements TrackInfoCallback {
      final Audio442186 activity;
      final AudioItem item;

      Audio442186$17(Audio442186 activity, AudioItem item) {
          this.activity = activity;
          this.item = item;
      }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every details field is set.
        this.activity.removeDialog(3);
        this.activity.endTrackInfoLookup();
        this.activity.detailsTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre as empty strings rather than null.
        if (trackInfo != null) {
            this.activity.detailsArtist = trackInfo.artist;
            this.activity.detailsAlbum = trackInfo.album;
            this.activity.detailsGenre = trackInfo.genre;
        } else {
            this.activity.detailsArtist = "";
            this.activity.detailsAlbum = "";
            this.activity.detailsGenre = "";
        }
        // The comment is always cleared. The description always comes from the item, never from
        // trackInfo.
        this.activity.detailsComment = "";
        this.activity.detailsDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.detailsRequested = true;
        this.activity.refreshPlaylistView();
        this.activity.showDialog(2);
    }
}
