package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/** Anonymous inner-class */
final class Audio442203$19 implements Runnable
{
   
   final Audio442203 audio;
   
   Audio442203$19( Audio442203 audio )
   {
      this.audio = audio;
   }
   
   /** Public methods */
   @Override
   public void run()
   {
      audio.removeDialog( 3 );
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
      Toast.makeText( audio , R.string.unable_to_get_track_info , 1 ).show();
   }
}
