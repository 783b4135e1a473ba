package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442193$19
  implements Runnable
{
  final Audio442193 activity;

  Audio442193$19(Audio442193 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
