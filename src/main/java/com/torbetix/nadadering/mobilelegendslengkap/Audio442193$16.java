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
  public final void onTrackResolved(TrackInfo2 trackInfo)
  {
    Audio442193.access$2900(this.activity, this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastErrorMessage = message;
  }
}
