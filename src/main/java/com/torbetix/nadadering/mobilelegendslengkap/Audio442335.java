/*
 * Binds the shared AudioActivity screen to Audio442335_PlaylistManager and holds the track-info
 * state that the shared code reads and writes through the overridden getters and setters. Every
 * manager hook forwards straight to a static method of that manager. A finished track-info lookup
 * runs one of the four nested helpers. StreamInfoListener passes a resolved stream on or keeps an
 * error message. TrackInfoListener and NoTrackInfoRunnable fill the six info fields and open
 * TRACK_INFO_DIALOG, while TrackInfoErrorRunnable only closes the progress dialog and shows a
 * toast. The helpers assign the outer fields directly, so the getters return whatever the last
 * helper stored.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442335. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442335 extends AudioActivity {

    /**
     * The six info values, in the order getTrackInfo returns and setTrackInfo reads them; the
     * helpers assign them directly rather than through setTrackInfo.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set true by TrackInfoListener and NoTrackInfoRunnable just before the info dialog opens; in
     * this class only setShowingTrackInfo can set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Written by StreamInfoListener.onError and read by getLastBadUrl; volatile, so a write made
     * on another thread is seen by the next read.
     */
    volatile String errorMessage;

    public Audio442335() {
        // Passes the superclass this screen's title, its four track array resources, the row
        // layout and a playlist path string.
        super(R.string.Audio442335_activity_title, R.array.Audio442335_track_files, R.array.Audio442335_track_titles,
                R.array.Audio442335_track_descriptions, R.array.Audio442335_track_types,
                R.layout.audio_list_row_audio442335, "Audio442335/playlist_867437_245788_442335");
    }

    @Override
    Class<?> getManagerClass() {
        // This and the hooks below forward to static methods of Audio442335_PlaylistManager; the
        // status queries pass this activity, while the playlist getter and setter pass none.
        return Audio442335_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442335_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442335_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442335_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442335_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442335_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442335_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442335_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442335_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // Each factory builds a fresh helper bound to this activity and, where given, the item, so
        // a finished lookup writes into this instance and describes the item it was started for.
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
        // Builds a new array on every call, so changing the result does not touch the fields;
        // passing it back to setTrackInfo restores all six.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries; a shorter array throws ArrayIndexOutOfBoundsException
        // after the earlier fields have already been replaced.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoDescription = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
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
        // Five entries, of which only the third is a string resource, the genre heading; the rest
        // are 0.
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }

    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {

        StreamInfoListener(Audio442335 audio, AudioItem item) {
             outer = audio;
             this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 track) {
            outer.showTrackInfo(item, track);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message in errorMessage. Every other status code is
            // ignored.
            if (code == -3 || code == -1)
                outer.errorMessage = message;
        }

        final Audio442335 outer;
        final AudioItem item;
    }

    static final class TrackInfoListener implements TrackInfoCallback {

        TrackInfoListener(Audio442335 audio, AudioItem item) {
             outer = audio;
             this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // The progress dialog is removed and the lookup ended before any field changes, so
            // both happen whatever trackinfo holds.
            outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
            outer.endTrackInfoLookup();
            outer.infoTitle = item.title;
            // A null trackinfo blanks artist, album and genre, so values from a previously shown track
            // never appear. The title and description always come from the item.
            if (trackinfo != null) {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoGenre = trackinfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment field is blanked on both branches; trackinfo never supplies it.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            // Views are updated and the flag set before showDialog, so the dialog opens on the new
            // values.
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.refreshPlaylistView();
            outer.showDialog(TRACK_INFO_DIALOG);
        }

        final Audio442335 outer;
        final AudioItem item;
    }

    static final class NoTrackInfoRunnable implements Runnable {

        NoTrackInfoRunnable(Audio442335 audio, AudioItem item) {
             outer = audio;
             this.item = item;
         }

        @Override
        public final void run() {
            // Builds the info dialog from the item alone, blanking every field the item does not
            // carry.
            outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
            outer.endTrackInfoLookup();
            // Unlike TrackInfoListener, the playlist view is refreshed here before the fields and
            // showingTrackInfo change.
            outer.refreshPlaylistView();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(TRACK_INFO_DIALOG);
        }    

        final Audio442335 outer;
        final AudioItem item;

    }

    static final class TrackInfoErrorRunnable implements Runnable {

        TrackInfoErrorRunnable(Audio442335 audio) {
             outer = audio;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and shows only a toast, not the info dialog.
            outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // showingTrackInfo keeps its value as well, so a later read still reports the last
            // shown track.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio442335 outer;
    }
}
