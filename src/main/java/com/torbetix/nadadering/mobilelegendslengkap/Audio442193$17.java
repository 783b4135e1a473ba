package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442193$17
  implements TrackInfoCallback
{
  final Audio442193 activity;
  final AudioItem item;

  Audio442193$17(Audio442193 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.endTrackInfoLookup();
    this.activity.infoTitle = this.item.title;
    // A null trackInfo still opens the dialog, with artist, album and genre blank. Title and path
    // always come from the item.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.uri;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.refreshPlaylistView();
    this.activity.showDialog(2);
  }
}
