package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Receives the resolve result for one item. On success it shows that item's track info.
 */
final class Audio442327$16 implements StreamInfoTask2.DownloadListener {
   final Audio442327 owner;
   final AudioItem item;

   Audio442327$16(Audio442327 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResolved(TrackInfo2 track) {
      this.owner.showTrackInfo(this.item, track);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 keep the returned HTML. Other errors are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
