/*
 * Connects AudioActivity to this screen's track resources, playlist path and
 * Audio442305_PlaylistManager, whose last playlist backs getManagerPlaylist and
 * setManagerPlaylist. Track-info lookups return one of four nested helpers. StreamInfoListener
 * forwards resolved streams to showTrackInfo or keeps some error messages. TrackInfoListener and
 * NoTrackInfoRunnable close the progress dialog, fill the six detail fields and open the details
 * dialog. TrackInfoErrorRunnable only closes the progress dialog and shows a toast. The detail
 * fields move as one array through getTrackInfo and setTrackInfo, and the file name slot always
 * holds the item's uri.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442305. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442305 extends AudioActivity {

    /**
     * Slot 0 of the getTrackInfo array. The next five fields take slots 1 to 5 in declaration
     * order, which setTrackInfo writes back in the same order.
     */
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailYear;
    String detailComment;
    String detailFileName;
    /**
     * Set true by both lookup helpers just before the details dialog opens, and reported through
     * isShowingTrackInfo.
     */
    boolean showingDetails;
    /**
     * Holds the message kept by StreamInfoListener.onError, and getLastBadUrl returns it. It is
     * volatile, so writes made on any thread are seen by later reads.
     */
    volatile String infoError;

    public Audio442305() {
        // Hands AudioActivity the title, the four track arrays, the row layout and the playlist
        // path string.
        super(R.string.Audio442305_activity_title, R.array.Audio442305_track_files, R.array.Audio442305_track_titles,
                R.array.Audio442305_track_descriptions, R.array.Audio442305_track_types,
                R.layout.audio_list_row_audio442305, "Audio442305/playlist_867437_245788_442305");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442305_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442305_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442305_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442305_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442305_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442305_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442305_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442305_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442305_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // Each lookup gets its own helper holding this screen and the item, so results are written
        // for that item even if another row is chosen later.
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
        // Reordering only one side would put restored values into the wrong fields.
        return new String[] {detailTitle, detailArtist, detailAlbum, detailYear, detailComment, detailFileName};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries. A five-element array overwrites slots 0 to 4, then
        // throws ArrayIndexOutOfBoundsException at values[5], leaving detailFileName as it was.
        detailTitle = values[0];
        detailArtist = values[1];
        detailAlbum = values[2];
        detailYear = values[3];
        detailComment = values[4];
        detailFileName = values[5];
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
        return infoError;
    }

    @Override
    void setLastBadUrl(String url) {
        infoError = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Five heading ids against six detail slots. Only the last is a string resource, the file
        // heading.
        return new int[] {0, 0, 0, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // This is the same uri both lookup helpers store in detailFileName, so the row and the
        // details dialog agree.
        return item.uri;
    }

    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener
    {
        final Audio442305 audio;

        final AudioItem item;

        StreamInfoListener(Audio442305 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 info)
        {
            // Passes on the result along with the item this listener was created for.
            this.audio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -3 and -1 store the message in infoError; all other codes are ignored.
            if (code == -3 || code == -1)
            {
                this.audio.infoError = message;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback
    {
        final Audio442305 audio;

        final AudioItem item;

        TrackInfoListener(Audio442305 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is closed before dialog 2 shows the item's details.
            this.audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The lookup is ended before any detail field is written.
            this.audio.endTrackInfoLookup();
            this.audio.detailTitle = this.item.title;
            // A null info still opens the details dialog, with artist, album and year left blank.
            if (info != null)
            {
                this.audio.detailArtist = info.artist;
                this.audio.detailAlbum = info.album;
                this.audio.detailYear = info.year;
            }
            else
            {
                this.audio.detailArtist = "";
                this.audio.detailAlbum = "";
                this.audio.detailYear = "";
            }
            // The comment is cleared on every result, so text from an earlier item never remains.
            this.audio.detailComment = "";
            // The file name always comes from the item's uri, whatever info holds.
            this.audio.detailFileName = this.item.uri;
            // Views are rebuilt from the fields before showingDetails is set, and the list is
            // redrawn after it, so the redraw sees the flag as true.
            this.audio.updateTrackInfoViews();
            this.audio.showingDetails = true;
            this.audio.refreshPlaylistView();
            this.audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable
    {
        final Audio442305 audio;

        final AudioItem item;

        NoTrackInfoRunnable(Audio442305 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Opens dialog 2 with only title and file name set. Unlike the TrackInfo callback,
            // refreshPlaylistView runs before the fields are filled.
            this.audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The lookup is closed before the list redraw and the field writes.
            this.audio.endTrackInfoLookup();
            this.audio.refreshPlaylistView();
            this.audio.detailTitle = this.item.title;
            this.audio.detailArtist = "";
            this.audio.detailAlbum = "";
            this.audio.detailYear = "";
            this.audio.detailComment = "";
            this.audio.detailFileName = this.item.uri;
            // Views are rebuilt only after all six fields are set, so the dialog never shows a mix
            // of old and new values.
            this.audio.updateTrackInfoViews();
            this.audio.showingDetails = true;
            this.audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio442305 audio;

        TrackInfoErrorRunnable(Audio442305 audio)
        {
            // Used both to remove the dialog and as the Context for the toast.
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            // Closes dialog 3 and shows a long toast instead of the details dialog.
            this.audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
