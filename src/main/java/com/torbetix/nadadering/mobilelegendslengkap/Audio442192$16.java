package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442192$16
  implements StreamInfoTask2.DownloadListener
{
  final Audio442192 this$0;
  final AudioItem val$item;
  
  Audio442192$16(Audio442192 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onResolved(TrackInfo2 trackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; every other error code is ignored.
    if ((code == -3) || (code == -1)) {
      this.this$0.lastErrorMessage = message;
    }
  }
}
