/*
 * Connects one playlist screen to its own resources and to Audio442193_PlaylistManager, and
 * supplies the callbacks AudioActivity uses while looking up track details. The sixth details
 * field, infoPath, holds the item's uri. getTrackInfoHeadings and getTrackInfoItemText are
 * overridden to show genre and file headings and that uri. The base class reads and writes the
 * fields through getTrackInfo and setTrackInfo, while the nested helpers assign them directly
 * before refreshing the views and opening TRACK_INFO_DIALOG. Besides those fields, the helpers
 * change only showingTrackInfo and lastErrorMessage.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442193. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442193 extends AudioActivity {

    /**
     * Kept in the order title, artist, album, genre, comment, path, which getTrackInfo and
     * setTrackInfo both rely on.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;
    /**
     * Volatile so a message written by StreamInfoListener.onError is visible to a thread reading
     * it later through getLastBadUrl.
     */
    volatile String lastErrorMessage;

    /**
     * Resource ids and the path string go to AudioActivity unchanged.
     */
    public Audio442193() {
        super(R.string.Audio442193_activity_title, R.array.Audio442193_track_files, R.array.Audio442193_track_titles,
                R.array.Audio442193_track_descriptions, R.array.Audio442193_track_types,
                R.layout.audio_list_row_audio442193, "Audio442193/playlist_867437_245788_442193");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442193_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442193_PlaylistManager.getActionPrefix();
    }

    /**
     * Passes this activity so the manager can answer for this Context; getManagerPlaylist below
     * takes none.
     */
    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442193_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442193_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442193_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442193_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442193_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442193_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Calls loadIntent on this manager; the filename and this activity go through unchanged.
     */
    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442193_PlaylistManager.loadIntent(this, filename);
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

    /**
     * Builds a new array per call, so edits to it never reach the fields. Unset fields are null
     * entries.
     */
    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }

    /**
     * Requires at least six entries. A shorter array fails with ArrayIndexOutOfBoundsException
     * after the earlier fields are overwritten.
     */
    @Override
    void setTrackInfo(String[] values) {
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoPath = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }

    @Override
    String getLastBadUrl() {
        return lastErrorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        lastErrorMessage = url;
    }

    /**
     * Positions 2 and 4 name the genre and file heading resources; the other three are 0.
     */
    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    /**
     * Returns the item's uri, the value the helpers also store in infoPath.
     */
    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }

    static final class StreamInfoListener
      implements StreamInfoTask2.DownloadListener
    {
      /**
       * An explicit field, since a static nested class holds no reference to an enclosing
       * instance.
       */
      final Audio442193 activity;
      final AudioItem item;

      StreamInfoListener(Audio442193 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onResolved(TrackInfo2 trackInfo)
      {
        // Pairs the resolved result with the item captured at construction, not with whatever item
        // is current.
        this.activity.showTrackInfo(this.item, trackInfo);
      }

      @Override
      public final void onError(String message, int code)
      {
        // Only codes -3 and -1 record the message. Other codes are ignored.
        if ((code == -3) || (code == -1))
          this.activity.lastErrorMessage = message;
      }
    }

    static final class TrackInfoListener
      implements TrackInfoCallback
    {
      final Audio442193 activity;
      final AudioItem item;

      TrackInfoListener(Audio442193 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
        // Runs after the progress dialog is removed and before any info field is written.
        this.activity.endTrackInfoLookup();
        this.activity.infoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre blank. Title and path
        // always come from the item.
        if (trackInfo != null)
        {
          this.activity.infoArtist = trackInfo.artist;
          this.activity.infoAlbum = trackInfo.album;
          this.activity.infoGenre = trackInfo.genre;
        }
        else
        {
          this.activity.infoArtist = "";
          this.activity.infoAlbum = "";
          this.activity.infoGenre = "";
        }
        // Cleared every time, so no comment from a previous lookup survives.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.uri;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.refreshPlaylistView();
        this.activity.showDialog(TRACK_INFO_DIALOG);
      }
    }

    static final class NoTrackInfoRunnable
      implements Runnable
    {
      final Audio442193 activity;
      final AudioItem item;

      NoTrackInfoRunnable(Audio442193 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void run()
      {
        // Same dialog as TrackInfoListener, but only title and path are filled in. Here refreshPlaylistView() runs
        // before the fields are set.
        this.activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
        this.activity.endTrackInfoLookup();
        this.activity.refreshPlaylistView();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.uri;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(TRACK_INFO_DIALOG);
      }
    }

    static final class TrackInfoErrorRunnable
      implements Runnable
    {
      /**
       * Holds no item because it writes no info field and leaves showingTrackInfo unchanged.
       */
      final Audio442193 activity;

      TrackInfoErrorRunnable(Audio442193 activity)
      {
        this.activity = activity;
      }

      @Override
      public final void run()
      {
        this.activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
