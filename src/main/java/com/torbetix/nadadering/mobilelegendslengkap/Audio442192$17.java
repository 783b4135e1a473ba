package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442192$17
  implements TrackInfoCallback
{
  final Audio442192 this$0;
  final AudioItem val$item;
  
  Audio442192$17(Audio442192 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.endTrackInfoLookup();
    this.this$0.infoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoYear = trackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoUrl = this.val$item.uri;
    // Called only after all info fields are set.
    this.this$0.updateTrackInfoViews();
    this.this$0.showingInfo = true;
    this.this$0.refreshPlaylistView();
    this.this$0.showDialog(2);
  }
}
