/*
 * Ties AudioActivity to Audio442214_PlaylistManager and keeps the six strings behind this screen's
 * track info dialog. Manager queries and the playlist getter and setter forward to static methods
 * on that class. Each factory returns a helper that holds this activity and, where given, one
 * AudioItem. When info arrives, the helpers remove GET_INFO_PROGRESS_DIALOG, call
 * endTrackInfoLookup, fill the six fields, update the views, set infoDialogRequested and show
 * TRACK_INFO_DIALOG. The error runnable only removes the progress dialog and shows a toast.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442214. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442214 extends AudioActivity {

    /**
     * Slot order matters: getTrackInfo and setTrackInfo treat infoTitle as index 0 through
     * infoFileName as index 5.
     */
    String infoTitle;
    String infoTrackTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoFileName;
    /**
     * Backs isShowingTrackInfo and setShowingTrackInfo; both info helpers set it to true before
     * TRACK_INFO_DIALOG is shown.
     */
    boolean infoDialogRequested;
    /**
     * Volatile because onError may write it on a thread other than the one that reads it through
     * getLastBadUrl.
     */
    volatile String trackInfoError;

    public Audio442214() {
        super(R.string.Audio442214_activity_title, R.array.Audio442214_track_files, R.array.Audio442214_track_titles,
                R.array.Audio442214_track_descriptions, R.array.Audio442214_track_types,
                R.layout.audio_list_row_audio442214, "Audio442214/playlist_867437_245788_442214");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442214_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442214_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Passes this activity to the manager, which returns the status; nothing about it is
        // stored here.
        return Audio442214_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442214_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442214_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442214_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // This manager's accessors are getPlaylist and setPlaylist; they take no Context, so the
        // playlist lives in the manager class.
        return Audio442214_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442214_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442214_PlaylistManager.createLoadIntent(this, filename);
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
        // Returns a fresh array each time, in the same order that setTrackInfo reads.
        return new String[] {infoTitle, infoTrackTitle, infoArtist, infoAlbum, infoComment, infoFileName};
    }

    @Override
    void setTrackInfo(String[] values) {
        // The array must hold at least six elements; slots are written in order, so a short array
        // fails part-way through.
        infoTitle = values[0];
        infoTrackTitle = values[1];
        infoArtist = values[2];
        infoAlbum = values[3];
        infoComment = values[4];
        infoFileName = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return infoDialogRequested;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        infoDialogRequested = showing;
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
        // Five ids for six slots, with 0 in the fourth position, where no string resource is
        // named.
        return new int[] {R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // The item's uri, not its title, is returned as this item's info text.
        return item.uri;
    }

    /**
     * Bound to one AudioItem. Loaded info goes to showTrackInfo together with that item.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
        final Audio442214 outer;
        final AudioItem item;

        StreamInfoListener(Audio442214 audio442214, AudioItem audioitem) {
            outer = audio442214;
            item = audioitem;
        }

        @Override
        public final void onResolved(TrackInfo2 trackinfo2) {
            outer.showTrackInfo(item, trackinfo2);
        }

        @Override
        public final void onError(String s, int i) {
            // Only codes -3 and -1 keep the message. Other codes leave trackInfoError unchanged.
            if (i == -3 || i == -1)
                outer.trackInfoError = s;
        }
    }

    /**
     * Fills the six info slots for the AudioItem captured at construction once the lookup returns.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio442214 outer;
        final AudioItem item;

        TrackInfoListener(Audio442214 audio442214, AudioItem audioitem) {
            outer = audio442214;
            item = audioitem;
        }

        /**
         * A null trackinfo still opens dialog 2, with track title, artist and album blank. The comment
         * field is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
            outer.endTrackInfoLookup();
            // infoTitle comes from the item and infoTrackTitle from the looked-up info, so the two
            // can differ for the same track.
            outer.infoTitle = item.title;
            if (trackinfo != null) {
                outer.infoTrackTitle = trackinfo.title;
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
            } else {
                outer.infoTrackTitle = "";
                outer.infoArtist = "";
                outer.infoAlbum = "";
            }
            outer.infoComment = "";
            // The file name is always the item's uri, whatever the lookup returned.
            outer.infoFileName = item.uri;
            outer.updateTrackInfoViews();
            outer.infoDialogRequested = true;
            // The list is refreshed after the flag is set, then the dialog is shown.
            outer.refreshPlaylistView();
            outer.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Runs when no info is available: only the item's title and uri are kept, and the dialog still
     * opens.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio442214 outer;
        final AudioItem  item;

        NoTrackInfoRunnable(Audio442214 audio442214, AudioItem audioitem) {
            outer = audio442214;
            item = audioitem;
        }

        @Override
        public final void run() {
            outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
            outer.endTrackInfoLookup();
            // The refresh here comes before the fields and flag change, unlike the order in
            // TrackInfoListener.
            outer.refreshPlaylistView();
            outer.infoTitle = item.title;
            outer.infoTrackTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
            outer.infoFileName = item.uri;
            outer.updateTrackInfoViews();
            outer.infoDialogRequested = true;
            // Example: for an item with title "A" and uri "u", getTrackInfo now returns {"A", "",
            // "", "", "", "u"}.
            outer.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Error path: endTrackInfoLookup is not called and the six fields keep their previous values.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio442214 outer;

        TrackInfoErrorRunnable(Audio442214 audio442214) {
            outer = audio442214;
        }

        @Override
        public final void run() {
            outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
