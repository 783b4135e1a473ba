/*
 * Listener tied to one AudioItem that passes a resolved TrackInfo2 to the owning Audio442495's
 * fetchTrackInfo.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442495$16 implements StreamInfoTask2.DownloadListener {
  final AudioItem item;
  final Audio442495 defaultAudio;

  Audio442495$16(Audio442495 audio, AudioItem audioItem)
  {
    this.defaultAudio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResolved(TrackInfo2 info)
  {
    this.defaultAudio.fetchTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int status)
  {
    // Only statuses -3 and -1 keep the page HTML; other errors are dropped.
    if ((status == -3) || (status == -1))
      this.defaultAudio.lastPageHtml = html;
  }
}
