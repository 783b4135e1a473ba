package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442484$17 implements TrackInfoCallback {
  final Audio442484 owner;

  final AudioItem item;

  Audio442484$17(Audio442484 x0, AudioItem audioItem) {
    this.owner = x0;
    this.item = audioItem;
  }

  /**
   * Fills the owner's info fields and then shows dialog 2. infoReady is set only after every field
   * is filled.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);

    this.owner.endTrackInfoLookup();

    this.owner.infoTitle = this.item.title;
    // A null trackInfo blanks artist, album and genre, so no value from an earlier item remains.
    if (trackInfo != null) {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    } else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.uri;
    this.owner.updateTrackInfoViews();
    this.owner.infoReady = true;
    this.owner.refreshPlaylistView();

    this.owner.showDialog(2);
  }
}
