/*
 * Connects the shared AudioActivity screen to Audio442481_PlaylistManager and stores this screen's
 * six clip fields, which the shared code reaches through getTrackInfo and setTrackInfo. The
 * manager hooks only forward to that manager's static methods. The nested helpers finish a lookup.
 * StreamInfoListener hands a resolved stream to showTrackInfo or keeps an error message,
 * TrackInfoListener and NoTrackInfoRunnable fill the clip fields and open TRACK_INFO_DIALOG, and
 * TrackInfoErrorRunnable only closes the progress dialog with a toast. The composer value is taken
 * from the track info, and the headings name composer and genre.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442481. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442481 extends AudioActivity {

    /**
     * Six clip values in getTrackInfo order: title, artist, composer, genre, album, description;
     * the helpers assign them directly.
     */
    String clipTitle;
    String clipArtist;
    String clipComposer;
    String clipGenre;
    String clipAlbum;
    String clipDescription;
    /**
     * True once a helper has opened the info dialog; exposed through isShowingTrackInfo and
     * setShowingTrackInfo.
     */
    boolean clipInfoReady;
    /**
     * Written by StreamInfoListener.onError and exposed through getLastBadUrl and setLastBadUrl;
     * volatile, so a write on another thread is visible to the next read.
     */
    volatile String streamErrorMessage;

    public Audio442481() {
        // Passes the superclass this screen's title, its four track array resources, the row
        // layout and a playlist path string.
        super(R.string.Audio442481_activity_title, R.array.Audio442481_track_files, R.array.Audio442481_track_titles,
                R.array.Audio442481_track_descriptions, R.array.Audio442481_track_types,
                R.layout.audio_list_row_audio442481, "Audio442481/playlist_867437_245788_442481");
    }

    @Override
    Class<?> getManagerClass() {
        // This and the hooks below forward to Audio442481_PlaylistManager; the status queries pass
        // this activity, the playlist getter and setter pass none.
        return Audio442481_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442481_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442481_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442481_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442481_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442481_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442481_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442481_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442481_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // Each factory builds a new helper bound to this activity and, where given, the item, so
        // one lookup's callbacks cannot describe another item.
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
        // A fresh array each call; passing it back to setTrackInfo restores every clip field in
        // the same order.
        return new String[] {clipTitle, clipArtist, clipComposer, clipGenre, clipAlbum, clipDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries; a shorter array throws ArrayIndexOutOfBoundsException
        // with the earlier fields already replaced.
        clipTitle = values[0];
        clipArtist = values[1];
        clipComposer = values[2];
        clipGenre = values[3];
        clipAlbum = values[4];
        clipDescription = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return clipInfoReady;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        clipInfoReady = showing;
    }

    @Override
    String getLastBadUrl() {
        return streamErrorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        streamErrorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Second entry is the composer heading and third the genre heading; the rest are 0.
        return new int[] {0, R.string.track_info_composer, R.string.track_info_genre, 0, 0};
    }

    /**
     * Download listener for one item. Success is forwarded together with that item.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {

        /**
         * Both fixed at construction, so every callback writes to this activity and reports this
         * item.
         */
        final Audio442481 audio;
        final AudioItem item;

        StreamInfoListener(Audio442481 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 trackInfo) {
            // The item passed on is the one given to the constructor.
            audio.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String message, int error) {
            // keep the message only for these two error codes
            if (error == -3 || error == -1) {
                // Other error codes are dropped, leaving any earlier message in place.
                audio.streamErrorMessage = message;
            }
        }
    }

    /**
     * Fills the clip fields from the track info, or blanks them when it is null. Album is always
     * blanked.
     */
    static final class TrackInfoListener implements TrackInfoCallback {

        final Audio442481 audio;

        final AudioItem item;

        TrackInfoListener(Audio442481 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog and mux are cleared before the fields change.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            audio.clipTitle = item.title;
            if (trackInfo != null) {
                audio.clipArtist = trackInfo.artist;
                audio.clipComposer = trackInfo.composer;
                audio.clipGenre = trackInfo.genre;
            } else {
                audio.clipArtist = "";
                audio.clipComposer = "";
                audio.clipGenre = "";
            }
            audio.clipAlbum = "";
            // Title and description always come from the item, never from trackInfo.
            audio.clipDescription = item.description;
            audio.updateTrackInfoViews();
            // Set after updateTrackInfoViews and before refreshPlaylistView and showing dialog 2.
            audio.clipInfoReady = true;
            audio.refreshPlaylistView();
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Fallback without track info: title and description come from the item, and the other fields are
     * blanked. refreshPlaylistView runs before the fields are set here.
     */
    static final class NoTrackInfoRunnable implements Runnable {

        final Audio442481 audio;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442481 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            audio.refreshPlaylistView();
            audio.clipTitle = item.title;
            audio.clipArtist = "";
            audio.clipComposer = "";
            audio.clipGenre = "";
            audio.clipAlbum = "";
            audio.clipDescription = item.description;
            audio.updateTrackInfoViews();
            // The flag is set after the views update and before showDialog, the same order
            // TrackInfoListener uses.
            audio.clipInfoReady = true;
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Failure path that closes dialog 3 and shows a toast, leaving the clip fields unchanged.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio442481 audio;

        TrackInfoErrorRunnable(Audio442481 audio) {
            super();
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // clipInfoReady also keeps its value, so isShowingTrackInfo still reports the outcome
            // of the last lookup that opened the dialog.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
