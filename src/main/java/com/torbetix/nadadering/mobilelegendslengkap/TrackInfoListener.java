/*
 * Callback for a track-info lookup that fills the activity's info fields from the result, blanking
 * artist, album and year when none came back. It then updates the views and opens the track-info
 * dialog.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackInfoListener implements TrackInfoCallback {
    private final Audio442295 audio;
    private final AudioItem item;

    TrackInfoListener(Audio442295 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        audio.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        audio.endTrackInfoLookup();
        audio.infoTitle = item.title;
        // A null track still opens the dialog, showing only the item's title and uri.
        if (track != null) {
            audio.infoArtist = track.artist;
            audio.infoAlbum = track.album;
            audio.infoYear = track.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment field is always blank, whatever the track holds.
        audio.infoComment = "";
        audio.infoUrl = item.uri;
        audio.updateTrackInfoViews();
        audio.trackInfoShown = true;
        audio.refreshPlaylistView();
        audio.showDialog(AudioActivity.TRACK_INFO_DIALOG);
    }
}
