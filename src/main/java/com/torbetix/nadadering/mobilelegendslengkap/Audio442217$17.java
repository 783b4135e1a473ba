/*
 * Callback that fills the captured Audio442217's track-info fields for one audio item, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item, while
 * artist, album and year come from the TrackInfo when present.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442217$17
		implements TrackInfoCallback {
	final Audio442217 this$0;
	final AudioItem val$audioItem;

	Audio442217$17(Audio442217 paramManagePlaylistActivity, AudioItem paramAudioItem) {
		this.this$0 = paramManagePlaylistActivity;
		this.val$audioItem = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.this$0.removeDialog(3);
		Audio442217.access$4500(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null TrackInfo blanks these three fields rather than keeping values from an earlier
		// item.
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio442217.access$4300(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio442217.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}
}
