/*
 * Listens to a StreamInfoTask2 download on behalf of one AudioItem. A resolved TrackInfo2 goes,
 * together with that item, to showTrackInfo on the outer Audio442326, and an error may leave its
 * message on the outer object.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442326$16 implements StreamInfoTask2.DownloadListener
{
  final Audio442326 outer;
  final AudioItem item;

  Audio442326$16(Audio442326 paramAudio442326, AudioItem paramAudioItem)
  {
    this.outer = paramAudio442326;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(TrackInfo2 paramTrackInfo2)
  {
    this.outer.showTrackInfo(this.item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message in lastBad7Html. Other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.lastBad7Html = paramString;
    }
  }
}
