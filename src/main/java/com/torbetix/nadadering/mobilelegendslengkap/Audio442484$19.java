package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442484$19 implements Runnable {
  final Audio442484 owner;

  Audio442484$19(Audio442484 x0) {
    this.owner = x0;
  }

  /**
   * Closes dialog 3 and shows a toast. The info fields and infoReady are left unchanged.
   */
  @Override
  public final void run() {
    this.owner.removeDialog(3);

    // Tell the user that the track info could not be fetched
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
