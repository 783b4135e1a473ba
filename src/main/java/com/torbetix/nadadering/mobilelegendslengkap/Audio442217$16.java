/*
 * Listener for one audio item's stream resolution: a resolved TrackInfo2 is forwarded with the
 * captured item to Audio442217.access$2900, and only error codes -3 and -1 keep the error string
 * in lastBadHtml.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442217$16
		implements StreamInfoTask2.DownloadListener {
	final Audio442217 this$0;
	final AudioItem val$audioItem;

	Audio442217$16(Audio442217 paramManagePlaylistActivity, AudioItem paramAudioItem) {
		this.this$0 = paramManagePlaylistActivity;
		this.val$audioItem = paramAudioItem;
	}

	@Override
	public final void onResolved(TrackInfo2 paramTrackInfo2) {
		Audio442217.access$2900(this.this$0, this.val$audioItem, paramTrackInfo2);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		if ((paramInt == -3) || (paramInt == -1)) {
			this.this$0.lastBadHtml = paramString;
		}
	}
}
