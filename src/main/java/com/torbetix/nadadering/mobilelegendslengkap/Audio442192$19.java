package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442192$19
  implements Runnable
{
  final Audio442192 this$0;
  
  Audio442192$19(Audio442192 activity)
  {
    this.this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
