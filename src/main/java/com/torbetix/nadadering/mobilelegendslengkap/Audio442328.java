/*
 * Adapts a playlist screen built on AudioActivity to this screen's resource ids, playlist path and
 * the static methods of Audio442328_PlaylistManager, and keeps the six track-info strings, shown
 * flag and failed URL that the base class reaches through the accessor overrides. Four nested
 * helpers, each created by a factory method with a reference to this screen, write those fields
 * directly. A resolved stream goes to showTrackInfo, and a lookup result, or its absence, fills
 * the fields, sets trackInfoShown and opens TRACK_INFO_DIALOG. A failed lookup only closes the
 * progress dialog and shows a toast. Each helper declares its fields after its methods.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442328. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442328 extends AudioActivity {

    /**
     * These fields start null and are written only by the helpers or setTrackInfo. infoComment is
     * blanked on both success paths.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * The success helpers set this to true just before the dialog opens. Only setShowingTrackInfo
     * can clear it here.
     */
    boolean trackInfoShown;
    /**
     * This field is volatile, so a URL stored by onError is visible to getLastBadUrl on another
     * thread.
     */
    volatile String failedUrl;

    public Audio442328() {
        // Every id and the playlist path string belong to this screen only.
        super(R.string.Audio442328_activity_title, R.array.Audio442328_track_files, R.array.Audio442328_track_titles,
                R.array.Audio442328_track_descriptions, R.array.Audio442328_track_types,
                R.layout.audio_list_row_audio442328, "Audio442328/playlist_867437_245788_442328");
    }

    /**
     * All manager overrides delegate to static methods of Audio442328_PlaylistManager. This screen
     * is passed where a status or mode check needs it.
     */
    @Override
    Class<?> getManagerClass() {
        return Audio442328_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442328_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442328_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442328_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442328_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442328_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442328_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442328_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442328_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * A new helper is created for each call, so each one keeps its own item while sharing this
     * screen's fields.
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
        // Builds a new array in the fixed order title, artist, album, genre, comment, description,
        // which matches the indices read by setTrackInfo.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values must contain at least six entries or an ArrayIndexOutOfBoundsException is thrown.
        // For example, values[3] sets infoGenre and values[4] sets infoComment.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoDescription = values[5];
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
        // Returns null until onError has received a matching code.
        return failedUrl;
    }

    @Override
    void setLastBadUrl(String url) {
        failedUrl = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Returns five entries, with only index 2 non-zero and set to the genre heading.
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }

    /**
     * Listener forwarding a resolved track to the activity and remembering the URL of failed tracks.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {

        /**
         * Stores the screen and item, declared at the end of the class. Both are final and set
         * only here.
         */
        StreamInfoListener(Audio442328 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onResolved(TrackInfo2 info) {
            // Forwards the item bound at construction together with the resolved info, so the
            // result belongs to the row that started the resolve.
            audio.showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int errorCode) {
            // Only codes -3 and -1 record the failing URL in failedUrl; every other code leaves
            // failedUrl unchanged and does nothing else.
            switch (errorCode) {
                case -3:
                case -1:
                    //Remember the URL that failed
                    audio.failedUrl = url;
                    break;
                //Silently ignore any other error
                default:
                    break;
            }
        }

        /**
         * This is the screen that receives the resolved info and failed URLs.
         */
        final Audio442328 audio;

        final AudioItem         item;
    }

    /**
     * Callback implementation that displays track information.
     */
    static final class TrackInfoListener implements TrackInfoCallback {

        /**
         * Binds the screen and the item whose info this callback will show.
         */
        TrackInfoListener(Audio442328 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            //Remove the pending dialog
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);

            // The lookup is ended before any field changes, so the fields are written only after
            // both cleanup steps.
            audio.endTrackInfoLookup();

            // Title and description always come from the item and the comment is always cleared;
            // artist, album and genre fall back to empty strings when info is null.
            audio.infoTitle = item.title;

            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoGenre = info.genre;
            }
            else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }

            // The comment and description are set on both branches, so every field is fresh before
            // the views update.
            audio.infoComment = "";
            audio.infoDescription = item.description;

            // The views refresh only after all six fields are assigned.
            audio.updateTrackInfoViews();

            //Display the "Track Info" dialog
            audio.trackInfoShown = true;
            audio.refreshPlaylistView();
            audio.showDialog(TRACK_INFO_DIALOG);
        }

        /**
         * The screen whose fields this callback fills.
         */
        final Audio442328 audio;

        final AudioItem item;
    }

    /**
     * Runnable implementation that displays track information.
     */
    static final class NoTrackInfoRunnable implements Runnable {

        /**
         * Binds the screen and the item to show without a lookup result.
         */
        NoTrackInfoRunnable(Audio442328 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            //Remove the pending dialog
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);

            audio.endTrackInfoLookup();
            // refreshPlaylistView runs before the fields and trackInfoShown change, the reverse of
            // the callback's order.
            audio.refreshPlaylistView();

            // Same display steps as the info callback, but with no fetched info: only the item's title
            // and description are filled, and the other fields are cleared.
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoDescription = item.description;

            // All six fields are set before the views update.
            audio.updateTrackInfoViews();

            //Display the "Track Info" dialog
            audio.trackInfoShown = true;
            audio.showDialog(TRACK_INFO_DIALOG);
        }

        /**
         * The screen whose dialog and fields this runnable updates.
         */
        final Audio442328 audio;

        final AudioItem item;
    }

    /**
     * Runnable implementation that reports a failure to get track information.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        /**
         * Keeps only the screen, because the failure path needs no item.
         */
        TrackInfoErrorRunnable(Audio442328 audio) {
            this.audio = audio;
        }

        /**
         * Only removes the pending dialog and shows a long toast; the info fields and trackInfoShown
         * keep their previous values.
         */
        @Override
        public void run() {
            //Remove the pending dialog
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);

            //Notify the user that we were unable to get info for the track
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        /**
         * This is the screen whose progress dialog is removed and which serves as the toast's
         * context.
         */
        final Audio442328 audio;
    }
}
