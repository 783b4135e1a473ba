/*
 * Gives the base AudioActivity everything specific to one playlist screen: resource ids and a path
 * string at construction, static calls into Audio442222_PlaylistManager for playlist state, and
 * four nested helpers for a track info lookup. Each helper keeps a reference to this activity and
 * writes straight into its info fields, so those fields are state shared between the helpers and
 * the getTrackInfo/setTrackInfo pair. A lookup ends in one of three ways: resolved info, no info,
 * or an error toast. The first two fill all six fields before they set showingInfo and open
 * TRACK_INFO_DIALOG.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442222. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442222 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    boolean showingInfo;
    /**
     * volatile, so a value written by StreamInfoListener.onError on one thread is seen by
     * getLastBadUrl on another.
     */
    volatile String errorMessage;

    public Audio442222() {
        // Hands the base class this screen's title, the four track resource arrays, the row layout
        // and the path string; nothing else is configured per instance.
        super(R.string.Audio442222_activity_title, R.array.Audio442222_track_files, R.array.Audio442222_track_titles,
                R.array.Audio442222_track_descriptions, R.array.Audio442222_track_types,
                R.layout.audio_list_row_audio442222, "Audio442222/playlist_867437_245788_442222");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442222_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442222_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442222_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442222_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442222_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442222_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // getCurrentPlaylist takes no context, so the current playlist is static state in the
        // manager, shared by every instance of this screen; setManagerPlaylist replaces it for all
        // of them.
        return Audio442222_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442222_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442222_PlaylistManager.createLoadIntent(this, filename);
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
        // Builds a fresh array on each call, in the fixed order title, artist, album, genre,
        // comment, file; setTrackInfo reads the same indexes, so passing this result back restores
        // all six fields.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFile};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values must hold at least six entries. With three, for example, infoTitle, infoArtist
        // and infoAlbum are already overwritten when index 3 throws
        // ArrayIndexOutOfBoundsException; a null array throws before any field changes.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoFile = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingInfo = showing;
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
        // Five entries: the genre heading sits at index 2 and the file heading at index 4, and the
        // other positions hold 0 instead of a string resource id.
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // Returns the item's uri, the same value both fill paths store in infoFile.
        return item.uri;
    }

    /**
     * Bound at creation to this activity and one item; newStreamInfoListener builds a fresh one
     * for each lookup.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {

        final Audio442222 audio;
        final AudioItem item;

        StreamInfoListener(Audio442222 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 info) {
            // Passes the captured item along with the info, so the result stays tied to the item
            // this listener was built for.
            audio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, int errorType) {
            // Only error types -3 and -1 store the message; all other types are ignored here.
            if (errorType == -3 || errorType == -1) {
                audio.errorMessage = message;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {

        final Audio442222 audio;
        final AudioItem item;

        TrackInfoListener(Audio442222 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * A null info still opens dialog 2, with artist, album and genre set to empty. Dialog 3 is
         * removed first so both do not show at once.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The lookup is ended before any field is filled, so the fill below runs only after
            // the lookup is closed.
            audio.endTrackInfoLookup();
            audio.infoTitle = item.title;
            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoGenre = info.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            // Comment is cleared on both branches, since TrackInfo supplies only artist, album and
            // genre.
            audio.infoComment = "";
            audio.infoFile = item.uri;
            // Runs only after all six fields hold this item's values. showingInfo is then true by
            // the time refreshPlaylistView runs, unlike in NoTrackInfoRunnable.
            audio.updateTrackInfoViews();
            audio.showingInfo = true;
            audio.refreshPlaylistView();
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable {

        final Audio442222 audio;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442222 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Shows the info dialog with only the title and file. The other fields are cleared so values
         * from the previous track do not linger.
         */
        @Override
        public final void run() {
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            // Here the list is refreshed before any field is filled and while showingInfo still
            // holds its previous value, the reverse of TrackInfoListener's order.
            audio.refreshPlaylistView();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoFile = item.uri;
            audio.updateTrackInfoViews();
            audio.showingInfo = true;
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio442222 audio;

        TrackInfoErrorRunnable(Audio442222 audio) {
            this.audio = audio;
        }

        /**
         * Dismisses dialog 3 and shows a toast instead of the info dialog.
         */
        @Override
        public final void run() {
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The info fields and showingInfo keep whatever the previous lookup left in them.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
