/*
 * Closes the progress dialog, ends the lookup and opens the track info dialog for one AudioItem,
 * with only its title and uri filled in and every other info field empty.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Same outcome as a null TrackInfo, except that refreshPlaylistView runs before hasTrackInfo is set.
 */
final class Audio442301TrackInfoFallback implements Runnable {
    final Audio442301 activity;
    final AudioItem item;

    Audio442301TrackInfoFallback(Audio442301 a, AudioItem i) {
        activity = a;
        item = i;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        activity.endTrackInfoLookup();
        activity.refreshPlaylistView();

        activity.itemName = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.itemUrl = item.uri;
        // The views update only after all fields are set, so they show the empty values.
        activity.updateTrackInfoViews();
        activity.hasTrackInfo = true;

        activity.showDialog(AudioActivity.TRACK_INFO_DIALOG);
    }
}
