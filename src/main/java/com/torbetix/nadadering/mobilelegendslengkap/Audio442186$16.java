package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442186$16 implements StreamInfoTask2.DownloadListener {
      final Audio442186 activity;
      final AudioItem item;

      Audio442186$16(Audio442186 activity, AudioItem item) {
          this.activity = activity;
          this.item = item;
      }

    @Override
    public final void onResolved(TrackInfo2 track) {
        // Passes both the resolved track and the item this listener was created for.
        this.activity.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String errorMsg, int errorType) {
        // Only error types -3 and -1 record the message. Every other type is ignored.
        if (errorType == -3 || errorType == -1) {
            this.activity.errorMessage = errorMsg;
        }
    }
}
