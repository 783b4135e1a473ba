package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442495$18 implements Runnable {
  final AudioItem item;
  final Audio442495 defaultAudio;

  Audio442495$18(Audio442495 audio, AudioItem audioItem)
  {
    this.defaultAudio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Only the item's title and description are filled in; the other fields are cleared. The panel
    // is refreshed after the fields change and showingTrackInfo is set.
    this.defaultAudio.removeDialog(3);
    this.defaultAudio.hideTrackInfoProgress();
    this.defaultAudio.trackInfoTitle = this.item.title;
    this.defaultAudio.trackInfoArtist = "";
    this.defaultAudio.trackInfoAlbum = "";
    this.defaultAudio.trackInfoYear = "";
    this.defaultAudio.trackInfoShoutcast = "";
    this.defaultAudio.trackInfoDescription = this.item.description;
    this.defaultAudio.updateTrackInfoViews();
    this.defaultAudio.showingTrackInfo = true;
    this.defaultAudio.refreshTrackInfoPanel();
    this.defaultAudio.showDialog(2);
  }
}
