package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Passes a finished download to the owner together with the item it was started for.
 */
final class Audio442484$16 implements StreamInfoTask2.DownloadListener {
  final Audio442484 owner;

  final AudioItem item;

  Audio442484$16(Audio442484 x0, AudioItem audioItem) {
    this.owner = x0;
    this.item = audioItem;
  }

  @Override
  public final void onResolved(TrackInfo2 trackInfo) {
    this.owner.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String str, int i) {
    // Only codes -3 and -1 store str as the owner's errorMessage. Other codes are ignored.
    if (i == -3 || i == -1) {
      this.owner.errorMessage = str;
    }
  }
}
