/*
 * Wires the shared AudioActivity screen to Audio442483_PlaylistManager and keeps this screen's
 * track-info state, which the shared code reads and writes through the overridden getters and
 * setters. Each manager hook is a single forward to a static method of that manager. A finished
 * lookup runs one nested helper. StreamInfoListener forwards a resolved stream or keeps an error
 * message, TrackInfoListener and NoTrackInfoRunnable fill the six info fields and open
 * TRACK_INFO_DIALOG, and TrackInfoErrorRunnable closes the progress dialog and shows a toast. The
 * sixth info value is the item's uri, the same text getTrackInfoItemText returns.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442483. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442483 extends AudioActivity {

    /**
     * Six info values in the order getTrackInfo returns and setTrackInfo reads them; the helpers
     * write them directly.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Set by both filling helpers to item.uri, matching what getTrackInfoItemText returns and the
     * URL heading labels.
     */
    String infoUrl;
    /**
     * Set true by the filling helpers just before the info dialog opens; only setShowingTrackInfo
     * can clear it.
     */
    boolean infoDialogShown;
    /**
     * Written by StreamInfoListener.onError and exposed through getLastBadUrl and setLastBadUrl;
     * volatile, so a write from another thread is visible to the next read.
     */
    volatile String errorMessage;

    public Audio442483() {
        // Passes the superclass this screen's title, its four track array resources, the row
        // layout and a playlist path string.
        super(R.string.Audio442483_activity_title, R.array.Audio442483_track_files, R.array.Audio442483_track_titles,
                R.array.Audio442483_track_descriptions, R.array.Audio442483_track_types,
                R.layout.audio_list_row_audio442483, "Audio442483/playlist_867437_245788_442483");
    }

    @Override
    Class<?> getManagerClass() {
        // This and the hooks below forward to Audio442483_PlaylistManager; the status queries pass
        // this activity, and the playlist is read and written with getLoadedPlaylist and
        // setLoadedPlaylist.
        return Audio442483_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442483_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442483_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442483_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442483_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442483_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442483_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442483_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442483_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // Each factory returns a new helper holding this activity and, where given, the item, so a
        // finished lookup reports the item it was started for.
        return new StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String[] getTrackInfo() {
        // A new array per call; handing it back to setTrackInfo restores all six fields in order.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries; a shorter array throws ArrayIndexOutOfBoundsException
        // after the earlier fields have been overwritten.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoUrl = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return infoDialogShown;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        infoDialogShown = showing;
    }

    @Override
    String getLastBadUrl() {
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Five entries: the third is the genre heading and the fifth the URL heading; the others
        // are 0.
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_url};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // Returns the item's uri field unchanged, the same value the helpers store in infoUrl.
        return item.uri;
    }

    static final class StreamInfoListener
      implements com.torbetix.nadadering.mobilelegendslengkap.StreamInfoTask2.DownloadListener
    {

        final Audio442483 audio;
        final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item;

         StreamInfoListener(Audio442483 audio442483, com.torbetix.nadadering.mobilelegendslengkap.AudioItem audioitem)
        {
            // Both references are fixed here and never reassigned.
            audio = audio442483;
            item = audioitem;

        }

        @Override
        public final void onResolved(com.torbetix.nadadering.mobilelegendslengkap.TrackInfo2 trackinfo2)
        {
            // The track info is passed on together with the item this listener was created for.
            audio.showTrackInfo(item, trackinfo2);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only error codes -3 and -1 store the message; any other code is ignored.
            if (i == -3 || i == -1)
            {
                audio.errorMessage = s;
            }
        }
    }

    static final class TrackInfoListener
      implements com.torbetix.nadadering.mobilelegendslengkap.TrackInfoCallback
    {

        final Audio442483 audio;
        final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item;

         TrackInfoListener(Audio442483 audio442483, com.torbetix.nadadering.mobilelegendslengkap.AudioItem audioitem)
        {
            audio = audio442483;
            item = audioitem;

        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The lookup ends before any field changes, whichever branch follows.
            audio.endTrackInfoLookup();
            audio.infoTitle = item.title;
            // Without track info, artist, album and genre get empty strings, so none is left null or
            // holding a previous item's values.
            if (trackinfo != null)
            {
                audio.infoArtist = trackinfo.artist;
                audio.infoAlbum = trackinfo.album;
                audio.infoGenre = trackinfo.genre;
            } else
            {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            // Comment is blanked on both branches, and infoUrl always comes from the item rather
            // than trackinfo.
            audio.infoComment = "";
            audio.infoUrl = item.uri;
            audio.updateTrackInfoViews();
            audio.infoDialogShown = true;
            audio.refreshPlaylistView();
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class NoTrackInfoRunnable
      implements Runnable
    {

        final Audio442483 audio;
        final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item;

         NoTrackInfoRunnable(Audio442483 audio442483, com.torbetix.nadadering.mobilelegendslengkap.AudioItem audioitem)
        {
            audio = audio442483;
            item = audioitem;

        }

        @Override
        public final void run()
        {
            // Shows dialog 2 with only the item's title and URL. The other info fields are cleared so
            // that none keeps an older item's values.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            // Unlike TrackInfoListener, the playlist view is refreshed here before the fields and
            // infoDialogShown change.
            audio.refreshPlaylistView();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoUrl = item.uri;
            // Views are updated before the flag and the dialog, so TRACK_INFO_DIALOG opens on the
            // cleared values.
            audio.updateTrackInfoViews();
            audio.infoDialogShown = true;
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoErrorRunnable
      implements Runnable
    {

        final Audio442483 audio;

         TrackInfoErrorRunnable(Audio442483 audio442483)
        {
            audio = audio442483;

        }

        @Override
        public final void run()
        {
            // The info fields and infoDialogShown keep their earlier values on this path.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Dialog 3 is removed first so that it does not stay on
            // screen.
            Toast.makeText(audio, com.torbetix.nadadering.mobilelegendslengkap.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
