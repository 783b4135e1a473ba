package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442193$18
  implements Runnable
{
  final Audio442193 activity;
  final AudioItem item;

  Audio442193$18(Audio442193 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same dialog as Audio442193$17, but only title and path are filled in. Here refreshPlaylistView() runs
    // before the fields are set.
    this.activity.removeDialog(3);
    this.activity.endTrackInfoLookup();
    this.activity.refreshPlaylistView();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.uri;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
