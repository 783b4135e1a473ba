package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442484$18 implements Runnable {
  final Audio442484 owner;

  final AudioItem item;

  Audio442484$18(Audio442484 x0, AudioItem audioItem) {
    this.owner = x0;
    this.item = audioItem;
  }

  /**
   * Works like the track-info callback without track data: only title and path come from the item,
   * and the rest is blanked.
   */
  @Override
  public final void run() {
    this.owner.removeDialog(3);

    this.owner.endTrackInfoLookup();

    this.owner.refreshPlaylistView();
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.uri;
    this.owner.updateTrackInfoViews();
    this.owner.infoReady = true;

    this.owner.showDialog(2);
  }
}
