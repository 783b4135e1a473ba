package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442193$16
  implements StreamInfoTask2.DownloadListener
{
  final Audio442193 activity;
  final AudioItem item;

  Audio442193$16(Audio442193 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResolved(TrackInfo2 trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastErrorMessage = message;
  }
}
