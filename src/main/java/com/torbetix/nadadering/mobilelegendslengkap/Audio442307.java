/*
 * Connects a playlist screen built on AudioActivity to its own resource ids, playlist path and the
 * static methods of Audio442307_PlaylistManager, and holds the track-info state that the base
 * class reads and writes through the accessor overrides. The factory methods hand out four nested
 * helpers. Each helper keeps a reference to this screen and writes its package fields directly.
 * StreamInfoListener passes a resolved track to showTrackInfo or stores an error message in
 * errorMessage. TrackInfoListener and NoTrackInfoRunnable fill the six info fields, set showInfo
 * and open TRACK_INFO_DIALOG, while TrackInfoErrorRunnable only closes the progress dialog and
 * shows a toast.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442307. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442307 extends AudioActivity {

    /**
     * The six info strings start null and are filled only by the helpers below or by setTrackInfo,
     * so getTrackInfo can return nulls before the first lookup.
     */
    String infoTitle;
    String infoAuthor;
    String infoLicense;
    String infoSource;
    String infoNote;
    String infoFileName;
    /**
     * Only the two success helpers set this to true, each just before TRACK_INFO_DIALOG opens.
     * Within this class only setShowingTrackInfo can set it back to false.
     */
    boolean showInfo;
    /**
     * This field is volatile, so a write from onError on one thread is visible to a later
     * getLastBadUrl call on another thread without locking.
     */
    volatile String errorMessage;

    public Audio442307() {
        // All ids are specific to this screen, and the last argument is this screen's playlist
        // path string.
        super(R.string.Audio442307_activity_title, R.array.Audio442307_track_files, R.array.Audio442307_track_titles,
                R.array.Audio442307_track_descriptions, R.array.Audio442307_track_types,
                R.layout.audio_list_row_audio442307, "Audio442307/playlist_867437_245788_442307");
    }

    /**
     * The manager overrides below forward straight to static methods of
     * Audio442307_PlaylistManager, so this class keeps no playlist state of its own. The status
     * and mode checks pass this screen as their argument.
     */
    @Override
    Class<?> getManagerClass() {
        return Audio442307_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442307_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442307_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442307_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442307_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442307_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442307_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442307_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442307_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Each call builds a new helper bound to this screen and the given item. Helpers therefore
     * never share an item, but they all write the same info fields on the screen.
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

    @Override
    String[] getTrackInfo() {
        // A new array is built on every call, in the fixed order title, author, license, source,
        // note, file name. setTrackInfo reads the same indices, so a round trip restores every
        // field.
        return new String[] {infoTitle, infoAuthor, infoLicense, infoSource, infoNote, infoFileName};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries or an ArrayIndexOutOfBoundsException is thrown, and
        // any extra entries are ignored. For example, values[3] goes to infoSource and values[5]
        // goes to infoFileName.
        infoTitle = values[0];
        infoAuthor = values[1];
        infoLicense = values[2];
        infoSource = values[3];
        infoNote = values[4];
        infoFileName = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showInfo = showing;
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
        // Returns five entries, with a zero at index 3.
        return new int[] {R.string.track_info_author, R.string.track_info_license, R.string.track_info_source, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // The info text for an item is its uri, the same value the helpers store in infoFileName.
        return item.uri;
    }

    /**
     * Carries the result of resolving one item's stream back to the screen the listener was
     * created for.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
        final Audio442307 screen;
        final AudioItem item;

        StreamInfoListener(final Audio442307 screen, final AudioItem item) {
            super();
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onResolved(final TrackInfo2 trackInfo2) {
            // Passes the item saved at construction, together with the resolved info, to
            // showTrackInfo. The listener stores nothing itself.
            this.screen.showTrackInfo(this.item, trackInfo2);
        }

        @Override
        public final void onError(final String message, final int n) {
            // Only codes -3 and -1 record the message as the error. Any other code leaves errorMessage
            // unchanged.
            if (n == -3 || n == -1) {
                this.screen.errorMessage = message;
            }
        }
    }

    /**
     * Handles a finished lookup by closing the progress dialog, ending the lookup, filling all six
     * info fields and then showing the info dialog.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio442307 screen;
        final AudioItem item;

        TrackInfoListener(final Audio442307 screen, final AudioItem item) {
            super();
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The progress dialog is removed and the lookup ended before any info field changes.
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.screen.endTrackInfoLookup();
            this.screen.infoTitle = this.item.title;
            // A null trackInfo gives empty strings rather than nulls, so the info fields are never
            // null when dialog 2 opens.
            if (null != trackInfo) {
                this.screen.infoAuthor = trackInfo.author;
                this.screen.infoLicense = trackInfo.license;
                this.screen.infoSource = trackInfo.sourceUrl;
            }
            else {
                this.screen.infoAuthor = "";
                this.screen.infoLicense = "";
                this.screen.infoSource = "";
            }
            // infoNote is always blank and infoFileName is always the item's uri, whatever
            // trackInfo contains.
            this.screen.infoNote = "";
            this.screen.infoFileName = this.item.uri;
            // updateTrackInfoViews runs only after all six fields are written, so the views never
            // mix values from the old item and the new one.
            this.screen.updateTrackInfoViews();
            // showInfo is set before refreshPlaylistView and showDialog(TRACK_INFO_DIALOG), so both run with the flag already
            // true.
            this.screen.showInfo = true;
            this.screen.refreshPlaylistView();
            this.screen.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Opens the info dialog for an item that has no lookup result, using only the item's own title
     * and uri.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio442307 screen;
        final AudioItem item;

        NoTrackInfoRunnable(final Audio442307 screen, final AudioItem item) {
            super();
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void run() {
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.screen.endTrackInfoLookup();
            // Here refreshPlaylistView runs before showInfo is set, which is the reverse of the order used in
            // the track-info callback.
            this.screen.refreshPlaylistView();

            // Build information for display dialogs
            this.screen.infoTitle = this.item.title;
            // With no track info, every metadata field is empty. Only the title and file name come
            // from the item.
            this.screen.infoAuthor = "";
            this.screen.infoLicense = "";
            this.screen.infoSource = "";
            this.screen.infoNote = "";
            this.screen.infoFileName = this.item.uri;

            // All fields are set before the views update, the same order the lookup callback uses.
            this.screen.updateTrackInfoViews();

            this.screen.showInfo = true;
            this.screen.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * On the failure path the info fields and showInfo keep the values from the last item shown.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio442307 screen;

        TrackInfoErrorRunnable(final Audio442307 screen) {
            super();
            this.screen = screen;
        }

        @Override
        public final void run() {
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Dialog 3 is removed before the toast appears.
            Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
