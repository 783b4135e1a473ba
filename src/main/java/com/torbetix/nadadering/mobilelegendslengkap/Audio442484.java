/*
 * Configures one playlist screen on top of AudioActivity. The constructor passes its title, track
 * arrays, row layout and playlist path, and the manager methods forward to static methods of
 * Audio442484_PlaylistManager. The remaining overrides expose the track-info fields. The new...
 * factory methods build one nested helper per call, and each helper writes straight into those
 * fields. TrackInfoListener and NoTrackInfoRunnable fill all six fields, set infoReady and open
 * TRACK_INFO_DIALOG, while TrackInfoErrorRunnable only removes the progress dialog and shows a
 * toast.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442484. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442484 extends AudioActivity {

    /**
     * The six info fields form one record, which getTrackInfo and setTrackInfo move as an array in
     * this order, indexes 0 to 5.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set to true by the two success helpers after updateTrackInfoViews; the error helper never
     * touches it.
     */
    boolean infoReady;
    /**
     * Volatile, so a string written here on one thread is visible to later reads on another
     * without locking. Both StreamInfoListener.onError and setLastBadUrl write it.
     */
    volatile String errorMessage;

    /**
     * The four array ids are parallel lists of track files, titles, descriptions and types; the
     * last argument is the playlist path handed to AudioActivity.
     */
    public Audio442484() {
        super(R.string.Audio442484_activity_title, R.array.Audio442484_track_files, R.array.Audio442484_track_titles,
                R.array.Audio442484_track_descriptions, R.array.Audio442484_track_types,
                R.layout.audio_list_row_audio442484, "Audio442484/playlist_867437_245788_442484");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442484_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442484_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Status and the three checks below pass this activity to the manager. The playlist getter
        // and setter take no activity, so their result does not depend on which instance calls
        // them.
        return Audio442484_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442484_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442484_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442484_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442484_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442484_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442484_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new listener per call keeps each download tied to its own item, so overlapping lookups
        // report the right entry to showTrackInfo.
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
        // Builds a fresh array on every call, in the order setTrackInfo reads. So
        // setTrackInfo(getTrackInfo()) leaves every field unchanged, and editing the returned
        // array does not touch the fields.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries. With a five-entry array the first five fields are
        // overwritten, then values[5] throws ArrayIndexOutOfBoundsException and infoPath keeps its
        // old value.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoPath = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return infoReady;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        infoReady = showing;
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
        // Five string ids: positions 2 and 4 name the genre and file headings, and the other
        // positions are 0.
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // The same uri that the success helpers store in infoPath.
        return item.uri;
    }

    /**
     * Passes a finished download to the owner together with the item it was started for.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
      final Audio442484 owner;

      final AudioItem item;

      StreamInfoListener(Audio442484 x0, AudioItem audioItem) {
        this.owner = x0;
        this.item = audioItem;
      }

      @Override
      public final void onResolved(TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
      }

      @Override
      public final void onError(String str, int i) {
        // Only codes -3 and -1 store str as the owner's errorMessage. Other codes are ignored.
        if (i == -3 || i == -1) {
          this.owner.errorMessage = str;
        }
      }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
      final Audio442484 owner;

      final AudioItem item;

      TrackInfoListener(Audio442484 x0, AudioItem audioItem) {
        this.owner = x0;
        this.item = audioItem;
      }

      /**
       * Fills the owner's info fields and then shows dialog 2. infoReady is set only after every field
       * is filled.
       */
      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before anything else, so it is gone by the time
        // TRACK_INFO_DIALOG opens at the end.
        this.owner.removeDialog(GET_INFO_PROGRESS_DIALOG);

        this.owner.endTrackInfoLookup();

        // The title always comes from the item, even when trackInfo is present.
        this.owner.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and genre, so no value from an earlier item remains.
        if (trackInfo != null) {
          this.owner.infoArtist = trackInfo.artist;
          this.owner.infoAlbum = trackInfo.album;
          this.owner.infoGenre = trackInfo.genre;
        } else {
          this.owner.infoArtist = "";
          this.owner.infoAlbum = "";
          this.owner.infoGenre = "";
        }
        // On both branches the comment is blank and the path is the item's uri.
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.uri;
        this.owner.updateTrackInfoViews();
        this.owner.infoReady = true;
        this.owner.refreshPlaylistView();

        this.owner.showDialog(TRACK_INFO_DIALOG);
      }
    }

    /**
     * Handles a lookup that yields no track info; it keeps the activity and item so run needs no
     * arguments.
     */
    static final class NoTrackInfoRunnable implements Runnable {
      final Audio442484 owner;

      final AudioItem item;

      NoTrackInfoRunnable(Audio442484 x0, AudioItem audioItem) {
        this.owner = x0;
        this.item = audioItem;
      }

      /**
       * Works like the track-info callback without track data: only title and path come from the item,
       * and the rest is blanked.
       */
      @Override
      public final void run() {
        this.owner.removeDialog(GET_INFO_PROGRESS_DIALOG);

        this.owner.endTrackInfoLookup();

        // Unlike TrackInfoListener, this refreshes the playlist view before the fields change and
        // before infoReady is set.
        this.owner.refreshPlaylistView();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.uri;
        this.owner.updateTrackInfoViews();
        this.owner.infoReady = true;

        this.owner.showDialog(TRACK_INFO_DIALOG);
      }
    }

    /**
     * Holds only the activity, since the error path writes no item data.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
      final Audio442484 owner;

      TrackInfoErrorRunnable(Audio442484 x0) {
        this.owner = x0;
      }

      /**
       * Closes dialog 3 and shows a toast. The info fields and infoReady are left unchanged.
       */
      @Override
      public final void run() {
        this.owner.removeDialog(GET_INFO_PROGRESS_DIALOG);

        // Tell the user that the track info could not be fetched
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
