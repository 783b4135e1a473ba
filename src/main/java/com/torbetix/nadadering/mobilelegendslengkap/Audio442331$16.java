package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442331$16
  implements StreamInfoTask2.DownloadListener
{
  final Audio442331 this$0;
  final AudioItem val$item;
  
  Audio442331$16(Audio442331 paramAudio442331, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio442331;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(TrackInfo2 resolvedTrack)
  {
    this.this$0.showTrackInfo(this.val$item, resolvedTrack);
  }
  
  @Override
  public final void onError(String failedUrl, int errorType)
  {
    // Only error types -3 and -1 record the failed URL on the outer object; other types are
    // ignored here.
    if ((errorType == -3) || (errorType == -1)) {
      this.this$0.lastFailedHtml = failedUrl;
    }
  }
}
