/*
 * Runnable that closes dialog 3 on the owning Audio442495, then shows unable_to_get_track_info as
 * a long toast.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442495$19 implements Runnable {
  final Audio442495 defaultAudio;

  Audio442495$19(Audio442495 audio)
  {
    this.defaultAudio = audio;
  }

  @Override
  public final void run()
  {
    this.defaultAudio.removeDialog(3);
    Toast.makeText(this.defaultAudio, R.string.unable_to_get_track_info, 1).show();
  }
}
