package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, using the activity as its Context.
 */
final class Audio442212$19 implements Runnable {
    final /* synthetic */ Audio442212 this$0;

    Audio442212$19(Audio442212 audio442212Param) {
        
        this.this$0 = audio442212Param;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
