package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442490_18 implements Runnable {

	 Audio442490_18(Audio442490 a,AudioItem item) {
		super();
		audio = a;
		this.item = item;
	}
     final Audio442490 audio;
     final AudioItem item;

		@Override
		public final void run() {
			// Same as the null-info path of Audio442490_17, except access$4700 runs before the
			// credits fields are set.
			audio.removeDialog(3);
			Audio442490.access$4500(audio);
			Audio442490.access$4700(audio);
			audio.creditsTitle = item.title;
			audio.creditsAuthor = "";
			audio.creditsLicense = "";
			audio.creditsSourceUrl = "";
			audio.creditsNote = "";
			audio.creditsDescription = item.description;
			Audio442490.access$4300(audio);
			audio.creditsShown = true;
			audio.showDialog(2);
		}
    }
