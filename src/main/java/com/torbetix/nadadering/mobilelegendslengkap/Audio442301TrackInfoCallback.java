/*
 * Handles a finished track-info lookup for one AudioItem by closing the progress dialog, ending
 * the lookup, filling the activity's info fields, then updating the views and opening the track
 * info dialog.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442301TrackInfoCallback implements TrackInfoCallback {
    final Audio442301 activity;
    final AudioItem item;

    Audio442301TrackInfoCallback(Audio442301 a, AudioItem i) {
        activity = a;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        activity.endTrackInfoLookup();

        activity.itemName = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.itemUrl = item.uri;
        activity.updateTrackInfoViews();
        // Here hasTrackInfo is set before refreshPlaylistView runs.
        activity.hasTrackInfo = true;
        activity.refreshPlaylistView();
        activity.showDialog(AudioActivity.TRACK_INFO_DIALOG);
    }
}
