/*
 * Fills the activity's track-info fields and opens dialog 2, after closing dialog 3 and stopping
 * the refresh animation. The title and description always come from the AudioItem. Artist, album
 * and year come from trackInfo, or are blank when it is null, and the Shoutcast field is always
 * cleared.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackInfoLoadedCallback implements com.torbetix.nadadering.mobilelegendslengkap.TrackInfoCallback {

    final Audio442501 activity;

    final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item;

    TrackInfoLoadedCallback(final Audio442501 activity, final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final com.torbetix.nadadering.mobilelegendslengkap.TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;

        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field has been assigned, so the view shows the new values before the
        // dialog opens.
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;

        activity.stopTitleBlink();
        activity.showDialog(2);
    }
}
