package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442192$18
  implements Runnable
{
  final Audio442192 this$0;
  final AudioItem val$item;
  
  Audio442192$18(Audio442192 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    // Same as the track-info callback, but all fields except title and url are cleared.
    this.this$0.removeDialog(3);
    this.this$0.endTrackInfoLookup();
    // Here refreshPlaylistView() runs before the fields are set, not after.
    this.this$0.refreshPlaylistView();
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoUrl = this.val$item.uri;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingInfo = true;
    this.this$0.showDialog(2);
  }
}
