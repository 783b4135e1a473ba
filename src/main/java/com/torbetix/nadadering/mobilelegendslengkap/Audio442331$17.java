package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442331$17
  implements TrackInfoCallback
{
  final Audio442331 this$0;
  final AudioItem val$item;
  
  Audio442331$17(Audio442331 paramAudio442331, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio442331;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first. A null trackInfo blanks artist, album and year so no values from
    // an earlier item remain. Shoutcast is always cleared.
    this.this$0.removeDialog(3);
    this.this$0.endTrackInfoLookup();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshPlaylistView();
    this.this$0.showDialog(2);
  }
}
