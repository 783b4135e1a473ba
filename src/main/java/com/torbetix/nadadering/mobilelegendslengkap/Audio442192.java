/*
 * Connects one playlist screen to its own resources and to Audio442192_PlaylistManager, and
 * supplies the callbacks AudioActivity uses while looking up track details. The sixth details
 * field holds the item's uri, and the screen overrides getTrackInfoItemText and
 * getTrackInfoHeadings to match. The base class reads the fields through getTrackInfo and
 * setTrackInfo. The nested helpers write them directly, set showingInfo, refresh the views and
 * open TRACK_INFO_DIALOG. lastErrorMessage keeps the message from the last stream error with code
 * -3 or -1.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442192. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442192 extends AudioActivity {

    /**
     * The order title, artist, album, year, comment, url is shared by getTrackInfo and
     * setTrackInfo and must stay identical in both.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean showingInfo;
    /**
     * Volatile so a message written by StreamInfoListener.onError is seen by any thread that later
     * reads it through getLastBadUrl.
     */
    volatile String lastErrorMessage;

    /**
     * Each id and the playlist path go to AudioActivity unchanged; this constructor reads none of
     * them.
     */
    public Audio442192() {
        super(R.string.Audio442192_activity_title, R.array.Audio442192_track_files, R.array.Audio442192_track_titles,
                R.array.Audio442192_track_descriptions, R.array.Audio442192_track_types,
                R.layout.audio_list_row_audio442192, "Audio442192/playlist_867437_245788_442192");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442192_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442192_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442192_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442192_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442192_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442192_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * No Context is passed, so the playlist returned does not depend on this instance.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio442192_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442192_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442192_PlaylistManager.createLoadIntent(this, filename);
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
        // Builds a new array on each call; fields never assigned appear as null entries.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs six or more entries. With fewer, ArrayIndexOutOfBoundsException is thrown after
        // the earlier fields are already overwritten.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoYear = values[3];
        infoComment = values[4];
        infoUrl = values[5];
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
        return lastErrorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        lastErrorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Only the last of the five positions names a heading resource, the url string; the rest
        // are 0.
        return new int[] {0, 0, 0, 0, R.string.track_info_url};
    }

    /**
     * Returns the item's uri, the same value the helpers store in infoUrl.
     */
    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }

    static final class StreamInfoListener
      implements StreamInfoTask2.DownloadListener
    {
      /**
       * Held in an explicit field because a static nested class has no outer instance.
       */
      final Audio442192 screen;
      final AudioItem item;

      StreamInfoListener(Audio442192 activity, AudioItem item)
      {
        this.screen = activity;
        this.item = item;
      }

      @Override
      public final void onResolved(TrackInfo2 trackInfo)
      {
        // Uses the item captured at construction, so the result is always paired with that item.
        this.screen.showTrackInfo(this.item, trackInfo);
      }

      @Override
      public final void onError(String message, int code)
      {
        // Only codes -3 and -1 record the message; every other error code is ignored.
        if ((code == -3) || (code == -1)) {
          this.screen.lastErrorMessage = message;
        }
      }
    }

    static final class TrackInfoListener
      implements TrackInfoCallback
    {
      final Audio442192 screen;
      final AudioItem item;

      TrackInfoListener(Audio442192 activity, AudioItem item)
      {
        this.screen = activity;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        // Dialog 3 is removed before dialog 2 is shown.
        this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
        this.screen.endTrackInfoLookup();
        // Title and url always come from the captured item, whether or not trackInfo is null.
        this.screen.infoTitle = this.item.title;
        if (trackInfo != null)
        {
          this.screen.infoArtist = trackInfo.artist;
          this.screen.infoAlbum = trackInfo.album;
          this.screen.infoYear = trackInfo.year;
        }
        else
        {
          this.screen.infoArtist = "";
          this.screen.infoAlbum = "";
          this.screen.infoYear = "";
        }
        // Cleared on every call, so a comment from an earlier lookup never carries over.
        this.screen.infoComment = "";
        this.screen.infoUrl = this.item.uri;
        // Called only after all info fields are set.
        this.screen.updateTrackInfoViews();
        this.screen.showingInfo = true;
        this.screen.refreshPlaylistView();
        this.screen.showDialog(TRACK_INFO_DIALOG);
      }
    }

    static final class NoTrackInfoRunnable
      implements Runnable
    {
      final Audio442192 screen;
      final AudioItem item;

      NoTrackInfoRunnable(Audio442192 activity, AudioItem item)
      {
        this.screen = activity;
        this.item = item;
      }

      @Override
      public final void run()
      {
        // Same as the track-info callback, but all fields except title and url are cleared.
        this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
        this.screen.endTrackInfoLookup();
        // Here refreshPlaylistView() runs before the fields are set, not after.
        this.screen.refreshPlaylistView();
        // Artist, album, year and comment become empty strings, never null.
        this.screen.infoTitle = this.item.title;
        this.screen.infoArtist = "";
        this.screen.infoAlbum = "";
        this.screen.infoYear = "";
        this.screen.infoComment = "";
        this.screen.infoUrl = this.item.uri;
        this.screen.updateTrackInfoViews();
        this.screen.showingInfo = true;
        this.screen.showDialog(TRACK_INFO_DIALOG);
      }
    }

    static final class TrackInfoErrorRunnable
      implements Runnable
    {
      /**
       * Needs no item, since it only closes the progress dialog and shows a long toast;
       * showingInfo is left unchanged.
       */
      final Audio442192 screen;

      TrackInfoErrorRunnable(Audio442192 activity)
      {
        this.screen = activity;
      }

      @Override
      public final void run()
      {
        this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
