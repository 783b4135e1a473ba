/*
 * Ties the shared AudioActivity screen to Audio442338_PlaylistManager and keeps this screen's
 * track-info state behind the getters and setters the shared code calls. The manager hooks are
 * one-line forwards to static methods of that manager. When a lookup finishes, one of the nested
 * helpers runs. StreamInfoListener forwards a resolved stream or keeps an error message,
 * TrackInfoListener and NoTrackInfoRunnable fill the six info fields and open TRACK_INFO_DIALOG,
 * and TrackInfoErrorRunnable closes the progress dialog and shows a toast. Here the sixth info
 * value is the item's uri, the same text getTrackInfoItemText returns.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442338. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442338 extends AudioActivity {

    /**
     * Six info values, in the order getTrackInfo returns and setTrackInfo reads them; the helpers
     * assign them directly.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Set by both filling helpers to item.uri, so it always matches getTrackInfoItemText for the
     * item last shown.
     */
    String infoFile;
    /**
     * Becomes true when a helper opens the info dialog; only setShowingTrackInfo can clear it.
     */
    boolean trackInfoShown;
    /**
     * Holds the message StreamInfoListener.onError keeps, read and written through getLastBadUrl
     * and setLastBadUrl; volatile makes a write from another thread visible to the next read.
     */
    volatile String trackInfoError;

    public Audio442338() {
        // Passes the superclass this screen's title, its four track array resources, the row
        // layout and a playlist path string.
        super(R.string.Audio442338_activity_title, R.array.Audio442338_track_files, R.array.Audio442338_track_titles,
                R.array.Audio442338_track_descriptions, R.array.Audio442338_track_types,
                R.layout.audio_list_row_audio442338, "Audio442338/playlist_867437_245788_442338");
    }

    @Override
    Class<?> getManagerClass() {
        // This and the hooks below forward to Audio442338_PlaylistManager; here the playlist
        // getter and setter are that manager's getPlaylist and setPlaylist, which take no
        // activity.
        return Audio442338_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442338_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442338_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442338_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442338_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442338_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442338_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442338_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442338_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // Each factory returns a new helper holding this activity and, where given, the item, so
        // callbacks from one lookup always describe the item it was started for.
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
        // A new array on every call; handing it back to setTrackInfo restores all six fields in
        // the same order.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFile};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values must hold at least six entries; a shorter array throws
        // ArrayIndexOutOfBoundsException after the earlier fields are already overwritten.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoFile = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoShown;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoShown = showing;
    }

    @Override
    String getLastBadUrl() {
        return trackInfoError;
    }

    @Override
    void setLastBadUrl(String url) {
        trackInfoError = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Five entries: the third is the genre heading and the fifth the file heading; the others
        // are 0.
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // Returns the item's uri field as it is, the same value the helpers store in infoFile.
        return item.uri;
    }

    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
        final Audio442338 activity;
        final AudioItem item;
        StreamInfoListener(Audio442338 audio442338, AudioItem audioitem) {
            this.activity = audio442338;
            this.item = audioitem;
        }

        @Override
        public final void onResolved(TrackInfo2 trackinfo2) {
            // Passes on the item fixed at construction together with the resolved stream.
            this.activity.showTrackInfo(this.item, trackinfo2);
        }

        // Keep the message only for error codes -3 and -1.
        @Override
        public final void onError(String s, int i) {
            // Any other code leaves trackInfoError as it was, including a message from an earlier
            // failure.
            if ((i == -3) || (i == -1)) {
                this.activity.trackInfoError = s;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio442338 activity;
        final AudioItem item;
        TrackInfoListener(Audio442338 audio442338, AudioItem audioitem) {
            this.activity = audio442338;
            this.item = audioitem;
        }

        // Fills in the track info fields (empty without info) and shows the info dialog.
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // All info fields and trackInfoShown are set before showDialog(TRACK_INFO_DIALOG), so the dialog is
            // prepared from the new values.
            this.activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The lookup is ended before any field changes, so it ends whether or not trackinfo is
            // null.
            this.activity.endTrackInfoLookup();
            this.activity.infoTitle = this.item.title;
            if (trackinfo != null) {
                this.activity.infoArtist = trackinfo.artist;
                this.activity.infoAlbum = trackinfo.album;
                this.activity.infoGenre = trackinfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            // Comment and file never come from trackinfo; only artist, album and genre do.
            this.activity.infoComment = "";
            this.activity.infoFile = this.item.uri;
            this.activity.updateTrackInfoViews();
            this.activity.trackInfoShown = true;
            // The playlist refresh here comes after the flag is set; NoTrackInfoRunnable refreshes
            // before changing anything.
            this.activity.refreshPlaylistView();
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Ends in the same state as TrackInfoListener given no track info: every text field empty except
     * title and file.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio442338 activity;
        final AudioItem item;
        NoTrackInfoRunnable(Audio442338 audio442338, AudioItem audioitem) {
            this.activity = audio442338;
            this.item = audioitem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.activity.endTrackInfoLookup();
            // Refreshed while the fields and trackInfoShown still hold their previous values.
            this.activity.refreshPlaylistView();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoFile = this.item.uri;
            this.activity.updateTrackInfoViews();
            this.activity.trackInfoShown = true;
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio442338 activity;
        TrackInfoErrorRunnable(Audio442338 audio442338) { this.activity = audio442338; }

        @Override
        public final void run() {
            // Shows only a toast; the info fields and trackInfoShown are left unchanged.
            this.activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
