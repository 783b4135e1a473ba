/*
 * Shows dialog 2 for one AudioItem when no details were found. It closes dialog 3, stops the title
 * blink and saves playback state, then takes the title and description from the item and clears
 * artist, album, year and shoutcast.
 */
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
    this.outer.stopTitleBlink();
    this.outer.savePlaybackState();
    this.outer.trackInfo6Title = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshAdapter();
    this.outer.showingTrack_Info = true;
    this.outer.showDialog(2);
  }
}
