/*
 * Configures a playlist screen on AudioActivity whose track-info record holds title, artist,
 * album, year, comment and path. Manager calls forward to static methods of
 * Audio442492_PlaylistManager. The new... factory methods create one nested helper per call, bound
 * to this activity and, where given, the item. Both success helpers fill the record, update the
 * views, set trackInfoReady and open TRACK_INFO_DIALOG; the error helper only removes the progress
 * dialog and shows a toast. The headings override names only the file heading, and the item text
 * it supplies is the item's uri.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442492. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442492 extends AudioActivity {

    /**
     * getTrackInfo and setTrackInfo move these six fields as an array, in this order, indexes 0 to
     * 5.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Set by the success helpers once the views are updated; untouched on the error path.
     */
    boolean trackInfoReady;
    /**
     * Volatile, so a message written by StreamInfoListener.onError on another thread is seen by
     * getLastBadUrl.
     */
    volatile String lastErrorMessage;

    /**
     * Passes the title, the parallel track file, title, description and type arrays, the row
     * layout and the playlist path to AudioActivity.
     */
    public Audio442492() {
        super(R.string.Audio442492_activity_title, R.array.Audio442492_track_files, R.array.Audio442492_track_titles,
                R.array.Audio442492_track_descriptions, R.array.Audio442492_track_types,
                R.layout.audio_list_row_audio442492, "Audio442492/playlist_867437_245788_442492");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442492_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442492_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Status and the three checks below pass this activity. The playlist getter and setter
        // take none, so their result does not depend on which instance calls them.
        return Audio442492_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442492_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442492_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442492_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442492_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442492_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442492_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // One listener per call, so each download reports back with its own item.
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
        // Builds a fresh array on every call, in the order setTrackInfo reads, so
        // setTrackInfo(getTrackInfo()) leaves every field unchanged.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs at least six entries. With five, the first five fields change and then values[5]
        // throws ArrayIndexOutOfBoundsException.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoYear = values[3];
        infoComment = values[4];
        infoPath = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoReady;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoReady = showing;
    }

    @Override
    String getLastBadUrl() {
        return lastErrorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        lastErrorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Only the last of the five entries holds a heading id, the file heading; the rest are 0.
        return new int[] {0, 0, 0, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // The same uri that the success helpers store in infoPath.
        return item.uri;
    }

    /**
     * Listener for one item's download. It keeps the error message only for status codes -3 and -1.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener
    {
        final Audio442492 activity;

        final AudioItem item;

        StreamInfoListener(Audio442492 audioplayer, AudioItem audioitem)
        {
            activity = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onResolved(TrackInfo2 resolvedtrack)
        {
            // Forwards the resolved track together with the item this listener was made for.
            activity.showTrackInfo(item, resolvedtrack);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only these two codes record the message; all other codes are ignored.
            if (i == -3 || i == -1)
            {
                activity.lastErrorMessage = s;
            }
        }

    }

    /**
     * When track info arrives, dialog 3 is replaced by dialog 2, which shows this item's details.
     */
    static final class TrackInfoListener implements TrackInfoCallback
    {

        final AudioItem item;

        /**
         * The activity field is declared after the constructor, but as a final it must still be
         * assigned here exactly once.
         */
        TrackInfoListener(Audio442492 audioplayer, AudioItem audioitem)
        {
            super();
            activity = audioplayer;
            item = audioitem;
        }

        final Audio442492 activity;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The lookup is ended before any field is written.
            activity.endTrackInfoLookup();
            // The title always comes from the item, even when trackinfo is present.
            activity.infoTitle = item.title;
            // When the info is null, artist, album and year become empty strings rather than null.
            if (trackinfo != null)
            {
                activity.infoArtist = trackinfo.artist;
                activity.infoAlbum = trackinfo.album;
                activity.infoYear = trackinfo.year;
            } else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            // On both branches the comment is blank and the path is the item's uri.
            activity.infoComment = "";
            activity.infoPath = item.uri;
            // The views read the new fields before trackInfoReady and the playlist refresh.
            activity.updateTrackInfoViews();
            // This must be set before showDialog(TRACK_INFO_DIALOG), which is the last step.
            activity.trackInfoReady = true;
            activity.refreshPlaylistView();
            activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Shows dialog 2 with only the title and path. The other fields are cleared to empty strings so
     * that no values from an earlier item remain.
     */
    static final class NoTrackInfoRunnable
        implements Runnable
    {

        final Audio442492 activity;
        final AudioItem item;

        /**
         * Keeps the activity and item so run needs no arguments.
         */
        NoTrackInfoRunnable(Audio442492 audioplayer, AudioItem audioitem)
        {
            activity = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            activity.endTrackInfoLookup();
            // Unlike TrackInfoListener, the playlist view is refreshed here before the fields
            // change and before trackInfoReady is set.
            activity.refreshPlaylistView();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoPath = item.uri;
            activity.updateTrackInfoViews();
            // Set after the views are updated and just before the dialog opens.
            activity.trackInfoReady = true;
            activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * On failure, dialog 3 is closed and a toast is shown instead of the info dialog.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        final Audio442492 activity;

        /**
         * Holds only the activity, because this path writes no item data.
         */
        TrackInfoErrorRunnable(Audio442492 audioplayer)
        {
            activity = audioplayer;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // trackInfoReady and the six fields keep their earlier values.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
