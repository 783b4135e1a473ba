/*
 * Relays a track lookup result to its Audio442325 instance: a resolved track goes on together with
 * the item it was requested for, while a failure may only record the returned contents.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 *  Listener for the result of resolving a track.
 *
 */
final class  Audio442325$16 implements TrackResolver.DownloadListener {
       final AudioItem item;
       final Audio442325 audio;
       Audio442325$16(Audio442325 audio, AudioItem item) {
    	   this.audio = audio;
    	   this.item = item;
    }
        @Override
        public final void onResolved(final ResolvedTrack rt) {
           Audio442325.access$2900( audio, item, rt);
        }

        @Override
        public final void onFailed(final String contents, final int error) {
              // Only codes -3 and -1 store the contents; any other failure leaves lastBadHtml
              // unchanged.
              if (error == -3 || error == -1) {
                audio.lastBadHtml = contents;
              }
        }
      }
