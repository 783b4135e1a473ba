/*
 * Closes the progress dialog, ends the info lookup and refreshes the playlist view, then shows the
 * track-info dialog filled only from the item's title and URI, with the other fields cleared.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442223ShowTrackRunnable
implements Runnable
{
    final Audio442223 audio;
    final AudioItem item;

    Audio442223ShowTrackRunnable(final Audio442223 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);

        audio.endTrackInfoLookup();
        audio.refreshPlaylistView();

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackLocation = item.uri;
        // The track fields are set before the views are updated, and showingTrackDialog is set
        // before showDialog opens the dialog.
        audio.updateTrackInfoViews();
        audio.showingTrackDialog = true;
        audio.showDialog(AudioActivity.TRACK_INFO_DIALOG);
    }
}
