package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442331$18
  implements Runnable
{
  final Audio442331 this$0;
  final AudioItem val$item;
  
  Audio442331$18(Audio442331 paramAudio442331, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio442331;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Fills the same fields as when info arrives, but only title and description come from the
    // item; everything else is blank.
    this.this$0.removeDialog(3);
    this.this$0.endTrackInfoLookup();
    this.this$0.refreshPlaylistView();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
