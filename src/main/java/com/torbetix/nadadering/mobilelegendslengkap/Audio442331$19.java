package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442331$19
  implements Runnable
{
  final Audio442331 this$0;
  
  Audio442331$19(Audio442331 paramAudio442331)
  {
    this.this$0 = paramAudio442331;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
