/*
 * Ties a playlist screen built on AudioActivity to its own resource ids, playlist path and the
 * static methods of Audio442331_PlaylistManager, and holds the track-info state that the base
 * class reads and writes through the accessor overrides. The factory methods return four nested
 * helpers, each holding this screen and writing its fields directly. StreamInfoListener stores
 * failing text in lastFailedHtml, which getLastBadUrl exposes. TrackInfoListener and
 * NoTrackInfoRunnable fill all six fields, set showingTrackInfo and open TRACK_INFO_DIALOG, and
 * TrackInfoErrorRunnable only closes the progress dialog and shows a toast. getTrackInfoHeadings
 * and getTrackInfoItemText are not overridden here.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442331. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442331 extends AudioActivity {

    /**
     * These six strings start null and are set only by the helpers or setTrackInfo. Shoutcast is
     * always blanked by both success paths.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Only the success helpers set this to true, right before TRACK_INFO_DIALOG opens.
     */
    boolean showingTrackInfo;
    /**
     * This field is volatile, so a value written by onError is visible to getLastBadUrl on another
     * thread.
     */
    volatile String lastFailedHtml;

    public Audio442331() {
        // Each id and the playlist path string are specific to this screen.
        super(R.string.Audio442331_activity_title, R.array.Audio442331_track_files, R.array.Audio442331_track_titles,
                R.array.Audio442331_track_descriptions, R.array.Audio442331_track_types,
                R.layout.audio_list_row_audio442331, "Audio442331/playlist_867437_245788_442331");
    }

    /**
     * Each manager override forwards to a static method of Audio442331_PlaylistManager and passes
     * this screen for status and mode checks.
     */
    @Override
    Class<?> getManagerClass() {
        return Audio442331_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442331_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442331_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442331_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442331_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442331_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is read from and written to the manager's getLoadedPlaylist and
        // setLoadedPlaylist pair.
        return Audio442331_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442331_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442331_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Each call builds a new helper bound to this screen and the given item.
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
        // Returns a new array ordered title, artist, album, year, shoutcast, description.
        // setTrackInfo reads back the same indices.
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries or an ArrayIndexOutOfBoundsException is thrown. For
        // example, values[3] becomes trackInfoYear.
        trackInfoTitle = values[0];
        trackInfoArtist = values[1];
        trackInfoAlbum = values[2];
        trackInfoYear = values[3];
        trackInfoShoutcast = values[4];
        trackInfoDescription = values[5];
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
        // Holds null until onError sees a matching error type.
        return lastFailedHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastFailedHtml = url;
    }

    /**
     * Carries one item's stream-resolve result back to its screen.
     */
    static final class StreamInfoListener
      implements StreamInfoTask2.DownloadListener
    {
      final Audio442331 screen;
      final AudioItem item;

      StreamInfoListener(Audio442331 paramAudio442331, AudioItem paramAudioItem)
      {
        this.screen = paramAudio442331;
        this.item = paramAudioItem;
      }

      @Override
      public final void onResolved(TrackInfo2 resolvedTrack)
      {
        // Uses the item bound at construction, so the info shown belongs to the row that started
        // the resolve.
        this.screen.showTrackInfo(this.item, resolvedTrack);
      }

      @Override
      public final void onError(String failedUrl, int errorType)
      {
        // Only error types -3 and -1 record the failed URL on the outer object; other types are
        // ignored here.
        if ((errorType == -3) || (errorType == -1)) {
          this.screen.lastFailedHtml = failedUrl;
        }
      }
    }

    /**
     * Fills the screen's fields from a lookup result for one item and then opens the info dialog.
     */
    static final class TrackInfoListener
      implements TrackInfoCallback
    {
      final Audio442331 screen;
      final AudioItem item;

      TrackInfoListener(Audio442331 paramAudio442331, AudioItem paramAudioItem)
      {
        this.screen = paramAudio442331;
        this.item = paramAudioItem;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        // Dialog 3 is removed first. A null trackInfo blanks artist, album and year so no values from
        // an earlier item remain. Shoutcast is always cleared.
        this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
        // The lookup is ended before any field changes.
        this.screen.endTrackInfoLookup();
        this.screen.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
          this.screen.trackInfoArtist = trackInfo.artist;
          this.screen.trackInfoAlbum = trackInfo.album;
          this.screen.trackInfoYear = trackInfo.year;
        }
        else
        {
          this.screen.trackInfoArtist = "";
          this.screen.trackInfoAlbum = "";
          this.screen.trackInfoYear = "";
        }
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        // The views refresh only after all six fields are written.
        this.screen.updateTrackInfoViews();
        this.screen.showingTrackInfo = true;
        this.screen.refreshPlaylistView();
        this.screen.showDialog(TRACK_INFO_DIALOG);
      }
    }

    /**
     * Shows the info dialog for an item that has no lookup result.
     */
    static final class NoTrackInfoRunnable
      implements Runnable
    {
      final Audio442331 screen;
      final AudioItem item;

      NoTrackInfoRunnable(Audio442331 paramAudio442331, AudioItem paramAudioItem)
      {
        this.screen = paramAudio442331;
        this.item = paramAudioItem;
      }

      @Override
      public final void run()
      {
        // Fills the same fields as when info arrives, but only title and description come from the
        // item; everything else is blank.
        this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
        this.screen.endTrackInfoLookup();
        // refreshPlaylistView runs before the fields and showingTrackInfo change, the reverse of
        // the lookup callback's order.
        this.screen.refreshPlaylistView();
        this.screen.trackInfoTitle = this.item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        // All fields are set before the views update.
        this.screen.updateTrackInfoViews();
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(TRACK_INFO_DIALOG);
      }
    }

    /**
     * On failure the track-info fields and showingTrackInfo keep their earlier values.
     */
    static final class TrackInfoErrorRunnable
      implements Runnable
    {
      final Audio442331 screen;

      TrackInfoErrorRunnable(Audio442331 paramAudio442331)
      {
        this.screen = paramAudio442331;
      }

      @Override
      public final void run()
      {
        this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
