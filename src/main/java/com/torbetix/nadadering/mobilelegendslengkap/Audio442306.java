/*
 * Connects AudioActivity to this screen's track resources, playlist path and
 * Audio442306_PlaylistManager, forwarding each manager query with this activity as context. Four
 * nested helpers handle track-info results. The stream listener forwards resolved tracks or keeps
 * some error text. The two display helpers close the progress dialog, fill the six detail fields
 * and open the details dialog. The error helper only shows a toast. The slot layout differs from a
 * plain year field: slot 3 carries the track's comment, slot 4 is always emptied by the helpers,
 * and slot 5 holds the item's type word, the same text shown as the row text under the type
 * heading.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442306. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442306 extends AudioActivity {

    /**
     * Slot 0 of the getTrackInfo array. The next five fields take slots 1 to 5 in declaration
     * order, and setTrackInfo restores them in that order.
     */
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailComment;
    /**
     * Always set to the empty string by both display helpers in this file.
     */
    String detailExtra;
    /**
     * Holds item.type.word() after either display helper runs.
     */
    String detailSource;
    /**
     * Set true by both display helpers just before the details dialog opens, and reported through
     * isShowingTrackInfo.
     */
    boolean showingDetails;
    /**
     * Holds text kept by StreamInfoListener.onError, and getLastBadUrl returns it. It is volatile,
     * so writes made on any thread are visible to later reads.
     */
    volatile String streamErrorText;

    public Audio442306() {
        // Passes the title, the four track arrays, the row layout and the playlist path string to
        // AudioActivity.
        super(R.string.Audio442306_activity_title, R.array.Audio442306_track_files, R.array.Audio442306_track_titles,
                R.array.Audio442306_track_descriptions, R.array.Audio442306_track_types,
                R.layout.audio_list_row_audio442306, "Audio442306/playlist_867437_245788_442306");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442306_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442306_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442306_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442306_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442306_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442306_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442306_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442306_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442306_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new helper per lookup keeps each stream result tied to the item that started it.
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
        // The slot order (title, artist, album, comment, extra, source) must match setTrackInfo.
        // Moving a field in only one method would restore values into the wrong fields.
        return new String[] {detailTitle, detailArtist, detailAlbum, detailComment, detailExtra, detailSource};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries. A five-element array writes slots 0 to 4, then throws
        // ArrayIndexOutOfBoundsException at values[5] and detailSource keeps its old value.
        detailTitle = values[0];
        detailArtist = values[1];
        detailAlbum = values[2];
        detailComment = values[3];
        detailExtra = values[4];
        detailSource = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingDetails;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingDetails = showing;
    }

    @Override
    String getLastBadUrl() {
        return streamErrorText;
    }

    @Override
    void setLastBadUrl(String url) {
        streamErrorText = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Five heading ids for six detail slots. Only the third and fifth are string resources,
        // the comment and type headings.
        return new int[] {0, 0, R.string.track_info_comment, 0, R.string.track_info_type};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // Calls word() on the item's type, so an item whose type is null throws
        // NullPointerException here. The same text is stored in detailSource by the display
        // helpers.
        return item.type.word();
    }

    static final class StreamInfoListener
            implements StreamInfoTask2.DownloadListener
    {
        final Audio442306 owner;
        final AudioItem item;

        StreamInfoListener(Audio442306 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 trackInfo)
        {
            // Sends the item captured at construction, together with the resolved track, to the
            // screen's showTrackInfo.
            owner.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(final String text, final int Code)
        {
            // Only codes -3 and -1 store the text in streamErrorText; other codes are ignored.
            if (Code == -3 || Code == -1)
            {
                this.owner.streamErrorText = text;
            }
        }
    }

    static final class TrackInfoListener
            implements TrackInfoCallback
    {
        final Audio442306 owner;
        final AudioItem item;

        TrackInfoListener(Audio442306 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before the details dialog 2 is shown.
            owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The lookup is ended before any detail field is written.
            owner.endTrackInfoLookup();
            owner.detailTitle = item.title;
            // A null trackInfo gives an empty artist, album and comment, while the title and source
            // still come from the item.
            if (trackInfo != null)
            {
                owner.detailArtist = trackInfo.artist;
                owner.detailAlbum = trackInfo.album;
                owner.detailComment = trackInfo.comment;
            } else
            {
                owner.detailArtist = "";
                owner.detailAlbum = "";
                owner.detailComment = "";
            }
            // The extra slot is cleared on every result, so nothing from an earlier item remains.
            owner.detailExtra = "";
            // The source is the item's type word whatever trackInfo holds, so a null item.type
            // throws here before the dialog opens.
            owner.detailSource = item.type.word();
            owner.updateTrackInfoViews();
            // showingDetails is set before showDialog(TRACK_INFO_DIALOG) runs.
            owner.showingDetails = true;
            // The list is redrawn after showingDetails is true, and the details dialog opens last.
            owner.refreshPlaylistView();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class NoTrackInfoRunnable
            implements Runnable
    {
        final Audio442306 owner;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442306 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same result as a null trackInfo in TrackInfoListener, except that refreshPlaylistView runs before
            // the detail fields are set.
            owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
            owner.endTrackInfoLookup();
            // The list is redrawn before any field changes and before showingDetails is set.
            owner.refreshPlaylistView();
            owner.detailTitle = item.title;
            owner.detailArtist = "";
            owner.detailAlbum = "";
            owner.detailComment = "";
            owner.detailExtra = "";
            owner.detailSource = item.type.word();
            // Views are rebuilt only after all six fields hold the new item's values.
            owner.updateTrackInfoViews();
            owner.showingDetails = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoErrorRunnable
            implements Runnable
    {
        final Audio442306 owner;

        TrackInfoErrorRunnable(Audio442306 owner)
        {
            // Used to remove the dialog and as the Context for the toast.
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // Removes dialog 3 and shows a long toast, leaving the detail fields and showingDetails
            // unchanged.
            owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
