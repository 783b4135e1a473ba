package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Runnable that removes dialog 3 and shows dialog 2 for one audio item with only its title and
 * description, leaving artist, album, year and shoutcast empty.
 */
final class Audio442217$18
		implements Runnable {
	final Audio442217 this$0;
	final AudioItem val$audioItem;

	Audio442217$18(Audio442217 paramManagePlaylistActivity, AudioItem paramAudioItem) {
		this.this$0 = paramManagePlaylistActivity;
		this.val$audioItem = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio442217.access$4500(this.this$0);
		// Unlike the TrackInfoCallback path, access$4700 runs here before the fields are filled.
		Audio442217.access$4700(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio442217.access$4300(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
