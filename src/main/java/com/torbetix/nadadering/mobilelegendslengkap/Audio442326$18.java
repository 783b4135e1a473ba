package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442326$18 implements Runnable
{
  final Audio442326 outer;
  final AudioItem item;

  Audio442326$18(Audio442326 paramAudio442326, AudioItem paramAudioItem)
  {
    this.outer = paramAudio442326;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio442326.stopTitleBlink(this.outer);
    // Here the state is saved before the fields are set, so it holds the previous track info
    // values.
    Audio442326.savePlaybackState(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio442326.refreshAdapter(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
