/*
 * Ties AudioActivity to Audio442185_PlaylistManager and keeps the six values shown in the track
 * info dialog, the last being the item's uri. Manager calls pass through with this screen as
 * context, status coming from the manager's readStatus. The factory methods hand out one helper
 * per lookup outcome, each bound to this screen and, where needed, the item. The tag helpers write
 * all fields, set editingTrackInfo, refresh and open TRACK_INFO_DIALOG, while the error helper
 * closes the progress dialog and shows a toast.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442185. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442185 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean editingTrackInfo;
    /**
     * Volatile, so a message stored by StreamInfoListener.onError is visible to whichever thread
     * later calls getLastBadUrl.
     */
    volatile String statusMessage;

    public Audio442185() {
        super(R.string.Audio442185_activity_title, R.array.Audio442185_track_files, R.array.Audio442185_track_titles,
                R.array.Audio442185_track_descriptions, R.array.Audio442185_track_types,
                R.layout.audio_list_row_audio442185, "Audio442185/playlist_867437_245788_442185");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442185_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442185_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Answered by the manager's readStatus with this activity as context; nothing is cached.
        return Audio442185_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442185_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442185_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442185_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Kept through the manager's static accessors; this activity holds no copy.
        return Audio442185_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442185_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442185_PlaylistManager.createLoadIntent(this, filename);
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
        // Order is title, artist, album, genre, comment, path; setTrackInfo reads the same indices
        // back, so setTrackInfo(getTrackInfo()) changes nothing.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath};
    }

    @Override
    void setTrackInfo(String[] values) {
        // At least six entries are required; a four-entry array replaces title through genre, then
        // throws ArrayIndexOutOfBoundsException at index 4.
        trackTitle = values[0];
        trackArtist = values[1];
        trackAlbum = values[2];
        trackGenre = values[3];
        trackComment = values[4];
        trackPath = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return editingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        editingTrackInfo = showing;
    }

    @Override
    String getLastBadUrl() {
        return statusMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        statusMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Overrides AudioActivity's headings; only positions 2 and 4 carry string resources, genre
        // and file, and the rest are 0.
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // The uri, the same value the helpers put in trackPath.
        return item.uri;
    }

    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {

        final Audio442185 audio;

        final AudioItem item;

        StreamInfoListener(Audio442185 audio1, AudioItem audioitem) {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void onResolved(TrackInfo2 resolvedTrack) {
            audio.showTrackInfo(item, resolvedTrack);
        }

        @Override
        public final void onError(String s, int i) {
            // Only codes -3 and -1 keep their message in statusMessage; any other code changes
            // nothing.
            if(i == -3 || i == -1)
                audio.statusMessage = s;
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {

        final Audio442185 audio;

        final AudioItem item;

        TrackInfoListener(Audio442185 audio1, AudioItem audioitem) {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // The progress dialog and the lookup are closed first, so the progress dialog is gone
            // before TRACK_INFO_DIALOG opens.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            audio.trackTitle = item.title;
            // A null result still leads to the dialog, with artist, album and genre set to empty
            // strings instead of values from an earlier track.
            if(trackinfo != null) {
                audio.trackArtist = trackinfo.artist;
                audio.trackAlbum = trackinfo.album;
                audio.trackGenre = trackinfo.genre;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackGenre = "";
            }
            // The comment is blank on every tag result, and trackPath always comes from the item's
            // uri.
            audio.trackComment = "";
            audio.trackPath = item.uri;
            audio.updateTrackInfoViews();
            // The flag is set only after every field and view is updated.
            audio.editingTrackInfo = true;
            audio.refreshPlaylistView();
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable {

        final Audio442185 audio;

        final AudioItem item;

        NoTrackInfoRunnable(Audio442185 audio1, AudioItem audioitem) {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void run() {
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            // The list refresh here runs before the fields and editingTrackInfo change, the
            // reverse of TrackInfoListener's order.
            audio.refreshPlaylistView();
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
            audio.trackComment = "";
            audio.trackPath = item.uri;
            audio.updateTrackInfoViews();
            audio.editingTrackInfo = true;
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio442185 audio;

        TrackInfoErrorRunnable(Audio442185 audio1) {
            audio = audio1;
        }

        @Override
        public final void run() {
            // This path ends no lookup and leaves the track fields and editingTrackInfo as they
            // were; it only closes the progress dialog and shows a long toast.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
