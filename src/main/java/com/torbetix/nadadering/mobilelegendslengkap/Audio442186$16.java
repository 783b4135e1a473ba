package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442186$16 implements LoadListener.DownloadListener {
      final Audio442186 activity;
      final AudioItem item;

      Audio442186$16(Audio442186 activity, AudioItem item) {
          this.activity = activity;
          this.item = item;
      }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        // Passes both the resolved track and the item this listener was created for.
        Audio442186.access$2900(this.activity, this.item, track);
    }

    @Override
    public final void onError(String errorMsg, int errorType) {
        // Only error types -3 and -1 record the message. Every other type is ignored.
        if (errorType == -3 || errorType == -1) {
            this.activity.errorMessage = errorMsg;
        }
    }
}
