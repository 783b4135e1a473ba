package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Receives the download result for one item of the owning Audio442180; the item is fixed at
 * construction and passed along unchanged.
 */
final class Audio442180$16 implements StreamInfoTask2.DownloadListener {
   final Audio442180 audio;
   final AudioItem item;

   Audio442180$16(Audio442180 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResolved(TrackInfo2 track) {
      this.audio.showTrackInfo(this.item, track);
   }

   // Only the messages for codes -3 and -1 are kept.
   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.audio.errorMessage = message;
      }

   }
}
