/*
 * Configures a playlist screen on AudioActivity whose record holds credits: title, author,
 * license, source URL, note and description. Manager calls forward to static methods of
 * Audio442490_PlaylistManager, with the playlist kept through getLastPlaylist and setLastPlaylist.
 * The new... factory methods build one nested helper per call, and the helpers write the credits
 * fields and creditsShown directly. The success helpers end by opening TRACK_INFO_DIALOG, while
 * the error helper only removes the progress dialog and shows a toast.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442490. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442490 extends AudioActivity {

    /**
     * getTrackInfo and setTrackInfo map these six fields, in this order, to indexes 0 to 5.
     */
    String creditsTitle;
    String creditsAuthor;
    String creditsLicense;
    String creditsSourceUrl;
    String creditsNote;
    String creditsDescription;
    /**
     * Set by both success helpers after the views are updated; the error helper never changes it.
     */
    boolean creditsShown;
    /**
     * Volatile, so a URL stored by StreamInfoListener.onError on another thread is visible to
     * getLastBadUrl without locking.
     */
    volatile String failedUrl;

    /**
     * Hands AudioActivity the title, the parallel track arrays, the row layout and the playlist
     * path.
     */
    public Audio442490() {
        super(R.string.Audio442490_activity_title, R.array.Audio442490_track_files, R.array.Audio442490_track_titles,
                R.array.Audio442490_track_descriptions, R.array.Audio442490_track_types,
                R.layout.audio_list_row_audio442490, "Audio442490/playlist_867437_245788_442490");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442490_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442490_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Status and the three checks below pass this activity. The playlist accessors take none,
        // so their result does not depend on the calling instance.
        return Audio442490_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442490_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442490_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442490_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442490_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442490_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442490_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new listener per call ties each download to its own item.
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
        // Builds a fresh array on every call, in setTrackInfo's order, so
        // setTrackInfo(getTrackInfo()) changes nothing.
        return new String[] {creditsTitle, creditsAuthor, creditsLicense, creditsSourceUrl, creditsNote, creditsDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs at least six entries. A five-entry array writes the first five fields and then
        // throws ArrayIndexOutOfBoundsException on values[5].
        creditsTitle = values[0];
        creditsAuthor = values[1];
        creditsLicense = values[2];
        creditsSourceUrl = values[3];
        creditsNote = values[4];
        creditsDescription = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return creditsShown;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        creditsShown = showing;
    }

    @Override
    String getLastBadUrl() {
        return failedUrl;
    }

    @Override
    void setLastBadUrl(String url) {
        failedUrl = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Positions 0 to 2 hold the author, license and source heading ids, and the last two are
        // 0. getTrackInfoItemText is not overridden here, so AudioActivity's version applies.
        return new int[] {R.string.track_info_author, R.string.track_info_license, R.string.track_info_source, 0, 0};
    }

    static final class StreamInfoListener 
        implements StreamInfoTask2.DownloadListener {

        /**
         * The final fields are declared below the constructor, but as finals they must still be
         * assigned here exactly once.
         */
        StreamInfoListener(
                Audio442490 a,
                AudioItem _item) {
            super();
            this.audio = a;
            this.item = _item;
        }

            final Audio442490 audio;
            final AudioItem item;

            @Override
            public final void onResolved(TrackInfo2 track) {
                // Forwards the resolved track together with the item this listener was created
                // for.
                audio.showTrackInfo(this.item,track);
            }

            @Override
            public final void onError(String url, int result) {
                // Only results -3 and -1 record the URL; any other failure result is ignored here.
                if(result == -3 || result == -1) {
                    audio.failedUrl = url;
                }
            }
        }

    static final class TrackInfoListener implements TrackInfoCallback {

         TrackInfoListener(
                Audio442490 a, 
                AudioItem item) {
            super();
            audio = a;
            this.item = item;
        }
         final Audio442490 audio;
         final AudioItem item;

            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
                // Removes dialog 3 and shows dialog 2. A null trackInfo blanks the author, license and
                // source fields.
                audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
                audio.endTrackInfoLookup();
                // The title always comes from the item, even when trackInfo is present.
                audio.creditsTitle = item.title;
                if(trackInfo != null) {
                    audio.creditsAuthor = trackInfo.author;
                    audio.creditsLicense = trackInfo.license;
                    audio.creditsSourceUrl = trackInfo.sourceUrl;
                } else {
                    audio.creditsAuthor = "";
                    audio.creditsLicense = "";
                    audio.creditsSourceUrl = "";
                }
                // The note is blank and the description comes from the item on both branches.
                audio.creditsNote = "";
                audio.creditsDescription = item.description;
                // The views are updated before creditsShown is set.
                audio.updateTrackInfoViews();
                // Set before refreshPlaylistView and showDialog(TRACK_INFO_DIALOG) run.
                audio.creditsShown = true;
                audio.refreshPlaylistView();
                audio.showDialog(TRACK_INFO_DIALOG);
            }
        }

    static final class NoTrackInfoRunnable implements Runnable {

         /**
          * Keeps the activity and item so run needs no arguments.
          */
         NoTrackInfoRunnable(Audio442490 a,AudioItem item) {
            super();
            audio = a;
            this.item = item;
        }
         final Audio442490 audio;
         final AudioItem item;

            @Override
            public final void run() {
                // Same as the null-info path of TrackInfoListener, except refreshPlaylistView runs before the
                // credits fields are set.
                audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
                audio.endTrackInfoLookup();
                audio.refreshPlaylistView();
                audio.creditsTitle = item.title;
                audio.creditsAuthor = "";
                audio.creditsLicense = "";
                audio.creditsSourceUrl = "";
                audio.creditsNote = "";
                audio.creditsDescription = item.description;
                audio.updateTrackInfoViews();
                audio.creditsShown = true;
                audio.showDialog(TRACK_INFO_DIALOG);
            }
        }

    static final class TrackInfoErrorRunnable implements Runnable {

         /**
          * Holds only the activity, since the error path writes no item data.
          */
         TrackInfoErrorRunnable(Audio442490 a) {
            super();
            audio = a;
        }
         final Audio442490 audio;

            @Override
            public final void run() {
                // Removes dialog 3 and leaves every credits field unchanged.
                audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
                // creditsShown also keeps its earlier value.
                Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
}
