/*
 * Shows track details for one AudioItem once a TrackInfo arrives: it closes dialog 3, stops the
 * title blink, fills the outer object's track-info fields, saves playback state and shows dialog
 * 2. The title and description come from the item. Artist, album and year come from the TrackInfo,
 * or become empty strings when it is null.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442326$17 implements TrackInfoCallback
{
  final Audio442326 outer;
  final AudioItem item;

  Audio442326$17(Audio442326 paramAudio442326, AudioItem paramAudioItem)
  {
    this.outer = paramAudio442326;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.stopTitleBlink();
    this.outer.trackInfo6Title = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.trackInfoArtist = paramTrackInfo.artist;
      this.outer.trackInfoAlbum = paramTrackInfo.album;
      this.outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshAdapter();
    this.outer.showingTrack_Info = true;
    this.outer.savePlaybackState();
    this.outer.showDialog(2);
  }
}
