/*
 * Callback tied to one AudioItem that closes dialog 3, fills the owner's track-info fields and
 * opens dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442495$17 implements TrackInfoCallback {
  final AudioItem item;
  final Audio442495 defaultAudio;

  Audio442495$17(Audio442495 audio, AudioItem audioItem)
  {
    this.defaultAudio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.defaultAudio.removeDialog(3);
    this.defaultAudio.hideTrackInfoProgress();
    this.defaultAudio.trackInfoTitle = this.item.title;
    // A null info still keeps the item's title and description, but artist, album and year become
    // empty strings.
    if (info != null)
    {
      this.defaultAudio.trackInfoArtist = info.artist;
      this.defaultAudio.trackInfoAlbum = info.album;
      this.defaultAudio.trackInfoYear = info.year;
    }
    else
    {
      this.defaultAudio.trackInfoArtist = "";
      this.defaultAudio.trackInfoAlbum = "";
      this.defaultAudio.trackInfoYear = "";
    }
    this.defaultAudio.trackInfoShoutcast = "";
    this.defaultAudio.trackInfoDescription = this.item.description;
    // Views are updated from the fields set above, then the panel refreshes after showingTrackInfo
    // is set.
    this.defaultAudio.updateTrackInfoViews();
    this.defaultAudio.showingTrackInfo = true;
    this.defaultAudio.refreshTrackInfoPanel();
    this.defaultAudio.showDialog(2);
  }
}
