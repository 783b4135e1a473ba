package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442180$19 implements Runnable {
   final Audio442180 audio;

   Audio442180$19(Audio442180 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Closes dialog 3, then reports the failure with a long toast.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
