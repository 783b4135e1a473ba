/*
 * Resets the activity's track info to the item's title and description, blanks artist, album, year
 * and Shoutcast, and then opens dialog 2. It matches the null-trackInfo path of
 * TrackInfoLoadedCallback, except that here the title blink stops before the view updates.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackInfoResetRunnable implements Runnable {

    final Audio442501 activity;

    final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item;

    TrackInfoResetRunnable(final Audio442501 activity, final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.stopTitleBlink();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
