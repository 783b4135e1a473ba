/*
 * Binds a second playlist screen to AudioActivity with its own manager and helpers, but lays out
 * the track info dialog in its own way. The title slot holds the item's uri, getTrackInfoHeadings
 * relabels three sections, and getTrackInfoItemText puts the track type's word in the last
 * section. The helpers fill the fields declared here, and the base class saves, restores and shows
 * them through the accessor pairs, so the order in getTrackInfo and setTrackInfo must match what
 * the helpers write. A file lookup shows artist, title and album, while a live stream's result
 * arrives through showTrackInfo with its statistics in the fifth field.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442498. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442498 extends AudioActivity {

    /**
     * The dialog's title slot. The helpers store the item's uri here, while showTrackInfo stores
     * the item's title, with the song title appended when there is one.
     */
    String trackFileName;
    /**
     * trackArtist, trackTitle and trackAlbum fill the artist, album and year sections.
     * getTrackInfoHeadings renames the second and third of these to title and album.
     */
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    /**
     * The stream section. File lookups always leave it empty; showTrackInfo puts the listener and
     * bitrate lines here.
     */
    String trackComment;
    /**
     * The description section, headed as type. The helpers and showTrackInfo both fill it with
     * item.type.word().
     */
    String trackType;
    /**
     * The shown flag. The helpers set it true just before showDialog, and the dialog's OK button
     * or cancel sets it false.
     */
    boolean trackInfoLoaded;
    /**
     * Compared with a live stream item's uri in startTrackInfoLookup. On a match, the lookup is
     * skipped and empty statistics are shown.
     */
    volatile String errorMessage;

    public Audio442498() {
        super(R.string.Audio442498_activity_title, R.array.Audio442498_track_files, R.array.Audio442498_track_titles,
                R.array.Audio442498_track_descriptions, R.array.Audio442498_track_types,
                R.layout.audio_list_row_audio442498, "Audio442498/playlist_867437_245788_442498");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442498_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442498_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442498_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442498_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442498_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442498_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442498_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442498_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442498_PlaylistManager.createLoadIntent(this, filename);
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

    @Override
    String[] getTrackInfo() {
        return new String[] {trackFileName, trackArtist, trackTitle, trackAlbum, trackComment, trackType};
    }

    @Override
    void setTrackInfo(String[] values) {
        trackFileName = values[0];
        trackArtist = values[1];
        trackTitle = values[2];
        trackAlbum = values[3];
        trackComment = values[4];
        trackType = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoLoaded;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoLoaded = showing;
    }

    @Override
    String getLastBadUrl() {
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    /**
     * Entry i is the heading for section i+1 of getTrackInfo: 0 keeps the artist heading, "title"
     * goes over the album section, "album" over the year section, 0 keeps the stream heading, and
     * "type" goes over the description.
     */
    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {0, R.string.track_info_title, R.string.track_info_album, 0, R.string.track_info_type};
    }

    /**
     * showTrackInfo uses this for its last field, so a live stream's dialog shows the type word as
     * well. item.type must be non-null, or this throws NullPointerException.
     */
    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.type.word();
    }

    /**
     * Receives a live stream's statistics for one item and passes them to showTrackInfo. On error
     * it only records the message, under the status rule inside.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
        final Audio442498 owner;
        final AudioItem item;

        StreamInfoListener(Audio442498 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 trackInfo) {
            // The item captured at construction ties the result to the request that started it.
            owner.showTrackInfo(item, trackInfo);
        }

        /**
         * The stored message is what startTrackInfoLookup compares with the next stream item's uri
         * before it starts another statistics lookup.
         */
        @Override
        public final void onError(String message, int status) {
            // Only these statuses replace the stored error message
            if (status == -3 || status == -1) {
                owner.errorMessage = message;
            }
        }

    }

    /**
     * Fills this screen's fields from a file's tags, with the uri and the type word taken from the
     * item. It then redraws the rows and opens the track info dialog.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio442498 owner;
        final AudioItem item;

        TrackInfoListener(Audio442498 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            // A null track still opens the dialog, with empty artist, title and album. trackInfoLoaded
            // is set only after showTrackInfo has run.
            owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
            owner.endTrackInfoLookup();
            // The uri fills the title slot, so it appears as the dialog's top line; a null or
            // empty uri shows the no-title text instead.
            owner.trackFileName = item.uri;
            if (track != null) {
                owner.trackArtist = track.artist;
                owner.trackTitle = track.title;
                owner.trackAlbum = track.album;
            }
            else {
                owner.trackArtist = "";
                owner.trackTitle = "";
                owner.trackAlbum = "";
            }
            owner.trackComment = "";
            owner.trackType = item.type.word();
            // trackInfoLoaded is still false here unless a dialog was already up, in which case
            // fillTrackInfoView returns early. The views are filled in onPrepareDialog once
            // showDialog runs.
            owner.updateTrackInfoViews();
            owner.trackInfoLoaded = true;
            owner.refreshPlaylistView();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when an asset's file can't be opened. It shows the uri and the type word, with every
     * tag section hidden.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio442498 owner;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442498 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as a null track in TrackInfoListener. Here refreshPlaylistView runs before
            // the fields are filled.
            owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
            owner.endTrackInfoLookup();
            owner.refreshPlaylistView();
            owner.trackFileName = item.uri;
            owner.trackArtist = "";
            owner.trackTitle = "";
            owner.trackAlbum = "";
            owner.trackComment = "";
            owner.trackType = item.type.word();
            owner.updateTrackInfoViews();
            owner.trackInfoLoaded = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item to look up.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio442498 owner;

        TrackInfoErrorRunnable(Audio442498 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Only closes the dialog and shows a toast; the stored track fields stay as they were.
            owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				
        }
    }
}
