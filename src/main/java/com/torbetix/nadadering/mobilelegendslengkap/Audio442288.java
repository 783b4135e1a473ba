/*
 * Connects AudioActivity to this screen's track resources, playlist path and
 * Audio442288_PlaylistManager, forwarding each manager query as a static call with this activity
 * as context. Track-info results come back through four nested helpers that write straight into
 * the info fields, then drive the progress and details dialogs. A failed lookup only closes the
 * progress dialog and shows a toast. The sixth info slot holds the item's uri, which is the same
 * text getTrackInfoItemText returns and which getTrackInfoHeadings labels as a file.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442288. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442288 extends AudioActivity {

    /**
     * Slot 0 of the getTrackInfo array. The next five fields fill slots 1 to 5 in declaration
     * order, and setTrackInfo restores them in that order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    /**
     * Set true by both lookup helpers just before the details dialog opens, and read back through
     * isShowingTrackInfo.
     */
    boolean infoLoaded;
    /**
     * Holds messages stored by StreamInfoListener.onError, and getLastBadUrl returns it. It is
     * volatile, so writes made on any thread are visible to later reads.
     */
    volatile String lastMessage;

    public Audio442288() {
        // Passes the title, the four track arrays, the row layout and the playlist path string to
        // AudioActivity.
        super(R.string.Audio442288_activity_title, R.array.Audio442288_track_files, R.array.Audio442288_track_titles,
                R.array.Audio442288_track_descriptions, R.array.Audio442288_track_types,
                R.layout.audio_list_row_audio442288, "Audio442288/playlist_867437_245788_442288");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442288_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442288_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442288_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442288_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442288_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442288_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442288_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442288_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442288_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new helper per lookup keeps each result tied to the item it was started for.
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
        // The slot order (title, artist, album, year, comment, file name) must match setTrackInfo.
        // Swapping two entries in only one method would restore values into the wrong fields.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries. With a five-element array, slots 0 to 4 are written,
        // then values[5] throws ArrayIndexOutOfBoundsException and infoFileName keeps its old
        // value.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoYear = values[3];
        infoComment = values[4];
        infoFileName = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return infoLoaded;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        infoLoaded = showing;
    }

    @Override
    String getLastBadUrl() {
        return lastMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        lastMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Five heading ids, one fewer than the six getTrackInfo slots. Only the last is a string
        // resource, the file heading.
        return new int[] {0, 0, 0, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // This is the same uri the lookup helpers store in infoFileName, so the row text and the
        // details dialog show one value.
        return item.uri;
    }

    static final class StreamInfoListener
        implements StreamInfoTask2.DownloadListener
    {

        StreamInfoListener(Audio442288 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 resolvedtrack)
        {
            // Hands the item captured at construction, along with the resolved track, to the
            // screen's showTrackInfo.
            audio.showTrackInfo(item, resolvedtrack);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the message; all other codes are dropped.
            if (i == -3 || i == -1)
            {
                // Both branches return, so this write is the only effect. For example,
                // onError(msg, -2) leaves lastMessage unchanged.
                audio.lastMessage = s;
                return;
            } else
            {
                return;
            }
        }

        final Audio442288 audio;
        final AudioItem item;
    }

    static final class TrackInfoListener
        implements TrackInfoCallback
    {

        TrackInfoListener(Audio442288 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Closes dialog 3. A null trackinfo leaves artist, album and year blank; infoLoaded is set
            // before dialog 2 is shown.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The lookup is ended before any info field is touched.
            audio.endTrackInfoLookup();
            audio.infoTitle = item.title;
            if (trackinfo != null)
            {
                audio.infoArtist = trackinfo.artist;
                audio.infoAlbum = trackinfo.album;
                audio.infoYear = trackinfo.year;
            } else
            {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            // The comment slot is always emptied, even when trackinfo is present, so text from an
            // earlier item never carries over.
            audio.infoComment = "";
            // The file name slot always comes from the item's uri, whether or not trackinfo is
            // null.
            audio.infoFileName = item.uri;
            // Views are rebuilt from the fields first, then the flag is set, then the list is
            // redrawn, so the redraw already sees infoLoaded as true.
            audio.updateTrackInfoViews();
            audio.infoLoaded = true;
            audio.refreshPlaylistView();
            audio.showDialog(TRACK_INFO_DIALOG);
        }

        final Audio442288 audio;
        final AudioItem item;
    }

    static final class NoTrackInfoRunnable
        implements Runnable
    {

        NoTrackInfoRunnable(Audio442288 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Fills the same fields as the track-info callback, but with only the title and file name;
            // everything else is left blank.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            // Here the list is redrawn before the fields change and before infoLoaded is set.
            audio.refreshPlaylistView();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoComment = "";
            audio.infoFileName = item.uri;
            audio.updateTrackInfoViews();
            audio.infoLoaded = true;
            audio.showDialog(TRACK_INFO_DIALOG);
        }

        final Audio442288 audio;
        final AudioItem item;
    }

    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        TrackInfoErrorRunnable(Audio442288 audio)
        {
            // Kept to remove the progress dialog and to serve as the Context for the toast.
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Dialog 3 is closed first.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio442288 audio;
    }
}
