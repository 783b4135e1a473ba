/*
 * Receives the looked-up TrackInfo for an item and shows it on an Audio442223: it closes the
 * progress dialog and ends the lookup, fills the track fields, refreshes the playlist view and
 * opens the track-info dialog.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442223TrackInfoCallback
implements TrackInfoCallback
{
    final Audio442223 audio;
    final AudioItem item;

    Audio442223TrackInfoCallback(final Audio442223 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti)
    {
        audio.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);

        audio.endTrackInfoLookup();

        audio.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (ti != null) {
            audio.trackArtist = ti.artist;
            audio.trackAlbum = ti.album;
            audio.trackGenre = ti.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackLocation = item.uri;
        audio.updateTrackInfoViews();
        audio.showingTrackDialog = true;
        audio.refreshPlaylistView();

        audio.showDialog(AudioActivity.TRACK_INFO_DIALOG);
    }
}
