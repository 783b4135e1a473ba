/*
 * Supplies AudioActivity with one playlist screen's identity and wiring. The constructor passes
 * the title, the four track arrays, the row layout and the asset folder, and the manager methods
 * forward to Audio442496_PlaylistManager's statics. The factory methods hand out the four nested
 * helpers, each bound to this screen and, where it needs one, to a single AudioItem. The helpers
 * write the six track info fields, showingTrackInfo and lastPageHtml directly, while the base
 * class saves, restores and shows the same state through the accessor pairs, so both sides must
 * name the same fields. Every helper closes the progress dialog, and all but the error runnable
 * then fill the fields and open the track info dialog.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442496. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442496 extends AudioActivity {

    /**
     * The six values in the order getTrackInfo returns them. The base class shows the first as the
     * dialog title and the other five in its artist, album, year, stream and description sections,
     * keeping the dialog's own headings because this screen does not override
     * getTrackInfoHeadings.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be up. It is saved under "ShowingTrackInfo" and set
     * by the helpers just before showDialog, and fillTrackInfoView fills nothing while it is
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Holds the string that the stream listener's onError keeps for codes -3 and -1.
     * startTrackInfoLookup skips a live stream's lookup when the item's uri equals it. Because the
     * field is volatile, a write made on one thread is seen by a read on another.
     */
    volatile String lastPageHtml;

    /**
     * Each resource id must belong to this screen, because the base class reads every track and
     * row through them. The folder string becomes the playlist skeleton's path in
     * newPlaylistExpander.
     */
    public Audio442496() {
        super(R.string.Audio442496_activity_title, R.array.Audio442496_track_files, R.array.Audio442496_track_titles,
                R.array.Audio442496_track_descriptions, R.array.Audio442496_track_types,
                R.layout.audio_list_row_audio442496, "Audio442496/playlist_867437_245788_442496");
    }

    /**
     * Used as the component of every load, expand and save intent, so this screen only ever starts
     * its own manager.
     */
    @Override
    Class<?> getManagerClass() {
        return Audio442496_PlaylistManager.class;
    }

    /**
     * The prefix forms both the manager's action names and the broadcast names the screen's
     * receiver registers for, so both must come from the same manager.
     */
    @Override
    String getManagerActionPrefix() {
        return Audio442496_PlaylistManager.getActionPrefix();
    }

    /**
     * onRestart reads this status. EXPANDED starts a new expansion, SAVED reloads the saved copy,
     * and any other status does nothing.
     */
    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442496_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442496_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442496_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442496_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The manager's static current playlist is the hand-off point. expandPlaylist and savePlaylist
     * set it before starting the manager, and takeManagerPlaylist reads it after a LOADED or
     * EXPANDED broadcast.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio442496_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442496_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442496_PlaylistManager.createLoadIntent(this, filename);
    }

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
     * Builds a fresh array on each call. onSaveInstanceState stores it under "TrackInfo", and
     * fillTrackInfoView reads index 0 as the title and indexes 1 to 5 as the sections.
     */
    @Override
    String[] getTrackInfo() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    /**
     * Expects at least six values, as produced by getTrackInfo or showTrackInfo. A shorter array
     * throws ArrayIndexOutOfBoundsException partway through, leaving the earlier fields already
     * changed.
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
        return lastPageHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastPageHtml = url;
    }

    /**
     * Listener created for a single AudioItem.
     */
    static final class StreamInfoListener
    implements StreamInfoTask2.DownloadListener {
        final Audio442496 screen;
        final AudioItem item;

        StreamInfoListener(Audio442496 audio4424962, AudioItem audioItem) {
            this.screen = audio4424962;
            this.item = audioItem;
        }

        /**
         * Passes the result and the item captured at creation to showTrackInfo, which ends the
         * lookup and posts the dialog work to the screen's handler.
         */
        @Override
        public final void onResolved(TrackInfo2 trackInfo2) {
            this.screen.showTrackInfo(this.item, trackInfo2);
        }

        /**
         * The stored string is saved under "LastBad7Html" and comes back after the screen is
         * recreated, so the skip in startTrackInfoLookup lasts across rotation.
         */
        @Override
        public final void onError(String string, int n) {
            // Only codes -3 and -1 keep the passed string in lastPageHtml. All other errors are
            // ignored.
            if (n == -3 || n == -1) {
                this.screen.lastPageHtml = string;
            }
        }
    }

    /**
     * Receives a file's tags for one item. It ends the lookup, takes artist, album and year from
     * the tags (or empty strings when the tags are null), keeps the item's own title and
     * description, and opens the track info dialog.
     */
    static final class TrackInfoListener
    implements TrackInfoCallback {
        final Audio442496 screen;
        final AudioItem item;

        TrackInfoListener(Audio442496 audio4424962, AudioItem audioItem) {
            this.screen = audio4424962;
            this.item = audioItem;
        }

        /**
         * updateTrackInfoViews runs before showingTrackInfo is set, so unless the flag was already
         * true it only resets the scroll offset. The dialog's views are filled when showDialog
         * leads to onPrepareDialog.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.screen.endTrackInfoLookup();
            this.screen.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.screen.trackInfoArtist = trackInfo.artist;
                this.screen.trackInfoAlbum = trackInfo.album;
                this.screen.trackInfoYear = trackInfo.year;
            } else {
                this.screen.trackInfoArtist = "";
                this.screen.trackInfoAlbum = "";
                this.screen.trackInfoYear = "";
            }
            // A file has no stream statistics, so this section is always empty here and
            // fillTrackInfoView hides it.
            this.screen.trackInfoShoutcast = "";
            this.screen.trackInfoDescription = this.item.description;
            this.screen.updateTrackInfoViews();
            this.screen.showingTrackInfo = true;
            this.screen.refreshPlaylistView();
            this.screen.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted by startTrackInfoLookup when the asset file can't be opened. It shows the item's
     * title and description, with every tag section empty and therefore hidden.
     */
    static final class NoTrackInfoRunnable
    implements Runnable {
        final Audio442496 screen;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442496 audio4424962, AudioItem audioItem) {
            this.screen = audio4424962;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // startTrackInfoLookup already ended the lookup before posting this runnable. This
            // call only nulls pendingTask and pendingItem again, so it changes nothing unless a
            // newer lookup began in between.
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.screen.endTrackInfoLookup();
            this.screen.refreshPlaylistView();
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
     * Posted when the progress dialog is prepared with no pending item. It leaves the track info
     * fields and the shown flag as they were.
     */
    static final class TrackInfoErrorRunnable
    implements Runnable {
        final Audio442496 screen;

        TrackInfoErrorRunnable(Audio442496 audio4424962) {
            this.screen = audio4424962;
        }

        @Override
        public final void run() {
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Dialog 3 is removed before the toast is shown.
            Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
