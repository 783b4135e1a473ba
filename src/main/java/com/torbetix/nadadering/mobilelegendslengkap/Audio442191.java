/*
 * Connects one playlist screen to its own resources and to Audio442191_PlaylistManager, and fills
 * in the hooks AudioActivity uses for a track-info lookup. The base class reaches the manager
 * through the overridden getters. It reaches the six trackInfo fields through getTrackInfo and
 * setTrackInfo, which share one field order. The nested helpers, built by the factory methods,
 * write those fields directly, set showingTrackInfo, redraw and open TRACK_INFO_DIALOG. Neither
 * getTrackInfoHeadings nor getTrackInfoItemText is overridden here, so both come from
 * AudioActivity.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442191. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442191 extends AudioActivity {

    /**
     * The index order for getTrackInfo and setTrackInfo is title, artist, album, year, shoutcast,
     * description, so both methods must change together.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Holds the message text handed to StreamInfoListener.onError. It is volatile so that write is
     * seen by the thread that later calls getLastBadUrl.
     */
    volatile String lastHtml;

    /**
     * All ids and the playlist path carry this screen's number 442191 and go to AudioActivity
     * unchanged.
     */
    public Audio442191() {
        super(R.string.Audio442191_activity_title, R.array.Audio442191_track_files, R.array.Audio442191_track_titles,
                R.array.Audio442191_track_descriptions, R.array.Audio442191_track_types,
                R.layout.audio_list_row_audio442191, "Audio442191/playlist_867437_245788_442191");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442191_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442191_PlaylistManager.getActionPrefix();
    }

    /**
     * Passes this activity to the manager, so the status is worked out for this Context; the
     * playlist getter below takes none.
     */
    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442191_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442191_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442191_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442191_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442191_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442191_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The filename is handed on as is, together with this activity.
     */
    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442191_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The four factories below return a new helper per call; the first three also capture the
     * AudioItem they were made for.
     */
    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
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

    /**
     * Builds a fresh array on each call, so callers may change it without touching the fields.
     * Unset fields show up as null.
     */
    @Override
    String[] getTrackInfo() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    /**
     * Reads indices 0 to 5 in turn, so an array shorter than six throws partway through with the
     * earlier fields already replaced.
     */
    @Override
    void setTrackInfo(String[] values) {
        trackInfoTitle = values[0];
        trackInfoArtist = values[1];
        trackInfoAlbum = values[2];
        trackInfoYear = values[3];
        trackInfoShoutcast = values[4];
        trackInfoDescription = values[5];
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
        return lastHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastHtml = url;
    }

    /**
     * Forwards a resolved track for the captured item.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
        /**
         * A static nested class carries no implicit outer reference, so each helper reaches the
         * screen through its own final field.
         */
        final Audio442191 screen;
        final AudioItem item;

        StreamInfoListener(Audio442191 screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override // com.torbetix.nadadering.mobilelegendslengkap.StreamInfoTask2.DownloadListener
        public final void onResolved(TrackInfo2 track) {
            this.screen.showTrackInfo(this.item, track);
        }

        @Override // com.torbetix.nadadering.mobilelegendslengkap.StreamInfoTask2.DownloadListener
        public final void onError(String msg, int err) {
            // Only error codes -3 and -1 keep their message in lastHtml, and all others are dropped.
            if (err == -3 || err == -1) {
                this.screen.lastHtml = msg;
            }
        }
    }

    /**
     * Fills the track info fields for the captured item after dialog 3 is removed. A null info gives
     * empty artist, album and year.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio442191 screen;
        final AudioItem item;

        TrackInfoListener(Audio442191 screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override // com.torbetix.nadadering.mobilelegendslengkap.TrackInfoCallback
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog goes first and endTrackInfoLookup follows, both before any field
            // is written.
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.screen.endTrackInfoLookup();
            // Title and description are always taken from the captured item, so they are set even
            // when info is null.
            this.screen.trackInfoTitle = this.item.title;
            if (info != null) {
                this.screen.trackInfoArtist = info.artist;
                this.screen.trackInfoAlbum = info.album;
                this.screen.trackInfoYear = info.year;
            } else {
                this.screen.trackInfoArtist = "";
                this.screen.trackInfoAlbum = "";
                this.screen.trackInfoYear = "";
            }
            // Always cleared, whatever the lookup returned.
            this.screen.trackInfoShoutcast = "";
            this.screen.trackInfoDescription = this.item.description;
            this.screen.updateTrackInfoViews();
            // Set before showDialog(TRACK_INFO_DIALOG) so the dialog sees the flag already true.
            this.screen.showingTrackInfo = true;
            this.screen.refreshPlaylistView();
            this.screen.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Same result as a lookup with no metadata, except that refreshPlaylistView() runs before the fields are
     * filled.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio442191 screen;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442191 screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override // java.lang.Runnable
        public final void run() {
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.screen.endTrackInfoLookup();
            this.screen.refreshPlaylistView();
            // Every field but title and description is cleared, so no artist, album or year from
            // an earlier lookup stays visible in the dialog.
            this.screen.trackInfoTitle = this.item.title;
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
            this.screen.trackInfoShoutcast = "";
            this.screen.trackInfoDescription = this.item.description;
            this.screen.updateTrackInfoViews();
            this.screen.showingTrackInfo = true;
            this.screen.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Keeps no item and touches no field or flag, so showingTrackInfo stays as it was.
         */
        final Audio442191 screen;

        TrackInfoErrorRunnable(Audio442191 screen) {
            this.screen = screen;
        }

        @Override // java.lang.Runnable
        public final void run() {
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The progress dialog is already gone when this long toast appears.
            Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
