/*
 * Removes dialog 3 and shows the unable-to-get-track-info toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442326$19 implements Runnable
{
  final Audio442326 outer;

  Audio442326$19(Audio442326 paramAudio442326)
  {
    this.outer = paramAudio442326;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
