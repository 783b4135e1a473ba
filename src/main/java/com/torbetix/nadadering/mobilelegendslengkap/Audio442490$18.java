package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442490$18 implements Runnable {

	 Audio442490$18(Audio442490 a,AudioItem item) {
		super();
		audio = a;
		this.item = item;
	}
     final Audio442490 audio;
     final AudioItem item;

		@Override
		public final void run() {
			// Same as the null-info path of Audio442490$17, except refreshPlaylistView runs before the
			// credits fields are set.
			audio.removeDialog(3);
			audio.endTrackInfoLookup();
			audio.refreshPlaylistView();
			audio.creditsTitle = item.title;
			audio.creditsAuthor = "";
			audio.creditsLicense = "";
			audio.creditsSourceUrl = "";
			audio.creditsNote = "";
			audio.creditsDescription = item.description;
			audio.updateTrackInfoViews();
			audio.creditsShown = true;
			audio.showDialog(2);
		}
    }
