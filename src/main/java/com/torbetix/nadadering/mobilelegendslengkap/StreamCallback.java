/*
 * Passes the results of one StreamInfoTask2 run back to an Audio442503 screen, for one list item.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class StreamCallback implements StreamInfoTask2.DownloadListener {
    /**
     * Written by onError, and asked by onResolved to show the dialog.
     */
    final Audio442503 screen;
    final AudioItem item;
   
    StreamCallback(Audio442503 audio442503, AudioItem audioitem) {
        this.screen = audio442503;
        
        this.item = audioitem;
    }
    
    @Override
    public final void onError(String filename, int resultCode) {
        // Only result codes -3 and -1 record the filename as the last loaded URL. Other codes
        // leave it unchanged.
        if (resultCode == -3 || resultCode == -1)
            this.screen.lastLoadedUrl = filename;
    }

    @Override
    public final void onResolved(TrackInfo2 mode) {
        // StreamInfoTask2 calls onError before this, so lastLoadedUrl is already set when the
        // dialog opens; on failure, mode is TrackInfo2.empty().
        this.screen.showTrackInfoDialog(this.item, mode);
    }
}
