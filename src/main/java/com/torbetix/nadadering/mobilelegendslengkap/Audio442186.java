/*
 * Connects one playlist screen to its own resources and to Audio442186_PlaylistManager, and
 * supplies the hooks that AudioActivity calls during a track-info lookup. The base class reaches
 * the manager only through the overridden getters. It reads and writes the six details fields
 * through getTrackInfo and setTrackInfo. The nested helpers assign those fields directly, then
 * redraw the views and open TRACK_INFO_DIALOG. Each helper is built by a factory method below and
 * holds the activity, plus the AudioItem it was made for where one is needed.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442186. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442186 extends AudioActivity {

    /**
     * The six details fields keep one fixed order (title, artist, album, genre, comment,
     * description), and getTrackInfo and setTrackInfo share it. A field added to one method must
     * go at the same index in the other.
     */
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    /**
     * Set to true by both track-info helpers just before TRACK_INFO_DIALOG opens. AudioActivity
     * reads and changes it through isShowingTrackInfo and setShowingTrackInfo.
     */
    boolean detailsRequested;
    /**
     * Volatile so that a message stored by StreamInfoListener.onError is seen by whichever thread
     * later reads it through getLastBadUrl.
     */
    volatile String errorMessage;

    public Audio442186() {
        super(R.string.Audio442186_activity_title, R.array.Audio442186_track_files, R.array.Audio442186_track_titles,
                R.array.Audio442186_track_descriptions, R.array.Audio442186_track_types,
                R.layout.audio_list_row_audio442186, "Audio442186/playlist_867437_245788_442186");
    }

    /**
     * This and the manager overrides that follow are one-line static calls on
     * Audio442186_PlaylistManager, so this screen holds no manager state of its own.
     */
    @Override
    Class<?> getManagerClass() {
        return Audio442186_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442186_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442186_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442186_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442186_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442186_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442186_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442186_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442186_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Each of the four factories builds a fresh helper per call. The helper is bound to this
     * activity and, where one is given, to the item whose details were asked for.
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

    /**
     * Builds a new array on every call, so writing into it leaves the fields unchanged. Entries
     * are null for fields never assigned.
     */
    @Override
    String[] getTrackInfo() {
        return new String[] {detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsDescription};
    }

    /**
     * Needs at least six entries. A shorter array throws ArrayIndexOutOfBoundsException partway
     * through, after the earlier fields have already been overwritten. Entries past index 5 are
     * ignored.
     */
    @Override
    void setTrackInfo(String[] values) {
        detailsTitle = values[0];
        detailsArtist = values[1];
        detailsAlbum = values[2];
        detailsGenre = values[3];
        detailsComment = values[4];
        detailsDescription = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return detailsRequested;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        detailsRequested = showing;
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
     * Only position 2 holds a heading resource, the genre string; the other four positions are 0.
     */
    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }

    /**
     * Static nested, so the activity is reached only through the explicit field and the helper
     * carries no hidden outer reference.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
          final Audio442186 activity;
          final AudioItem item;

          StreamInfoListener(Audio442186 activity, AudioItem item) {
              this.activity = activity;
              this.item = item;
          }

        @Override
        public final void onResolved(TrackInfo2 track) {
            // Passes both the resolved track and the item this listener was created for.
            this.activity.showTrackInfo(this.item, track);
        }

        @Override
        public final void onError(String errorMsg, int errorType) {
            // Only error types -3 and -1 record the message. Every other type is ignored.
            if (errorType == -3 || errorType == -1) {
                this.activity.errorMessage = errorMsg;
            }
        }
    }

    /**
     * Fills the details for the item captured at construction, not for whichever item is current
     * when onTrackInfo runs.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
          final Audio442186 activity;
          final AudioItem item;

          TrackInfoListener(Audio442186 activity, AudioItem item) {
              this.activity = activity;
              this.item = item;
          }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed first, and dialog 2 is shown only after every details field is set.
            this.activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Runs right after the progress dialog goes and before any details field changes.
            this.activity.endTrackInfoLookup();
            this.activity.detailsTitle = this.item.title;
            // A null trackInfo leaves artist, album and genre as empty strings rather than null.
            if (trackInfo != null) {
                this.activity.detailsArtist = trackInfo.artist;
                this.activity.detailsAlbum = trackInfo.album;
                this.activity.detailsGenre = trackInfo.genre;
            } else {
                this.activity.detailsArtist = "";
                this.activity.detailsAlbum = "";
                this.activity.detailsGenre = "";
            }
            // The comment is always cleared. The description always comes from the item, never from
            // trackInfo.
            this.activity.detailsComment = "";
            this.activity.detailsDescription = this.item.description;
            this.activity.updateTrackInfoViews();
            this.activity.detailsRequested = true;
            this.activity.refreshPlaylistView();
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Fills the details from the item alone; no TrackInfo is ever consulted.
     */
    static final class NoTrackInfoRunnable implements Runnable {
          final Audio442186 activity;
          final AudioItem item;

          NoTrackInfoRunnable(Audio442186 activity, AudioItem item) {
              this.activity = activity;
              this.item = item;
          }

        @Override
        public final void run() {
            // Same outcome as TrackInfoListener with no track info, but refreshPlaylistView() runs before the
            // fields are filled rather than after.
            this.activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.activity.endTrackInfoLookup();
            this.activity.refreshPlaylistView();
            this.activity.detailsTitle = this.item.title;
            this.activity.detailsArtist = "";
            this.activity.detailsAlbum = "";
            this.activity.detailsGenre = "";
            this.activity.detailsComment = "";
            this.activity.detailsDescription = this.item.description;
            this.activity.updateTrackInfoViews();
            this.activity.detailsRequested = true;
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Holds no item: it changes no details field and leaves detailsRequested as it was.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
          final Audio442186 activity;

          TrackInfoErrorRunnable(Audio442186 activity) {
              this.activity = activity;
          }

        @Override
        public final void run() {
            this.activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Uses the long duration, so the unable_to_get_track_info message stays up longer than
            // a short toast would.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
