/*
 * Configures a playlist screen built on AudioActivity with its own resource ids, playlist path and
 * static calls into Audio442327_PlaylistManager, and keeps the track-info state the base class
 * reads and writes through the accessor overrides. The factory methods create four nested helpers,
 * each holding this screen as owner and writing its fields directly. A lookup result goes through
 * TrackInfoListener, a missing result through NoTrackInfoRunnable, and a failure through
 * TrackInfoErrorRunnable. StreamInfoListener stores error text in lastBadHtml, which getLastBadUrl
 * returns. This class does not override getTrackInfoHeadings or getTrackInfoItemText, so it uses
 * AudioActivity's versions.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442327. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442327 extends AudioActivity {

    /**
     * These six strings start null and change only through the helpers or setTrackInfo. Shoutcast
     * is always blanked by both success helpers.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Only the two success helpers set this to true, right before TRACK_INFO_DIALOG opens.
     */
    boolean showingTrackInfo;
    /**
     * This field is volatile, so text written by onError is visible to getLastBadUrl on any
     * thread. It is named as HTML but is handed out as the last bad URL.
     */
    volatile String lastBadHtml;

    public Audio442327() {
        // The ids and the playlist path string are all specific to this screen.
        super(R.string.Audio442327_activity_title, R.array.Audio442327_track_files, R.array.Audio442327_track_titles,
                R.array.Audio442327_track_descriptions, R.array.Audio442327_track_types,
                R.layout.audio_list_row_audio442327, "Audio442327/playlist_867437_245788_442327");
    }

    /**
     * Each manager override forwards to a static method of Audio442327_PlaylistManager. Status and
     * mode checks pass this screen in, and the playlist getter and setter pass no screen.
     */
    @Override
    Class<?> getManagerClass() {
        return Audio442327_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442327_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442327_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442327_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442327_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442327_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442327_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442327_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442327_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Every factory call creates a new helper for this screen and item, so nothing from one call's
     * helper is reused by the next.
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
        // Builds a new array in a fixed order: title, artist, album, year, shoutcast, description.
        // setTrackInfo relies on exactly these indices.
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values must hold at least six entries or an ArrayIndexOutOfBoundsException is thrown.
        // For example, values[4] fills trackInfoShoutcast and values[5] fills
        // trackInfoDescription.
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
        // Returns whatever the stream listener last stored, or null if no error with a matching
        // code has arrived.
        return lastBadHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastBadHtml = url;
    }

    /**
     * Receives the resolve result for one item. On success it shows that item's track info.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
       final Audio442327 owner;
       final AudioItem item;

       StreamInfoListener(Audio442327 audio, AudioItem audioItem) {
          this.owner = audio;
          this.item = audioItem;
       }

       @Override
       public final void onResolved(TrackInfo2 track) {
          // The item bound at construction is passed along, so the info is shown for the row that
          // started the resolve.
          this.owner.showTrackInfo(this.item, track);
       }

       @Override
       public final void onError(String html, int errorCode) {
          // Only codes -3 and -1 keep the returned HTML. Other errors are ignored.
          if(errorCode == -3 || errorCode == -1) {
             this.owner.lastBadHtml = html;
          }

       }
    }

    /**
     * Fills the owner's track info fields for one item, then shows dialog 2.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
       final Audio442327 owner;
       final AudioItem item;

       TrackInfoListener(Audio442327 audio, AudioItem audioItem) {
          this.owner = audio;
          this.item = audioItem;
       }

       @Override
       public final void onTrackInfo(TrackInfo trackInfo) {
          // Closing the progress dialog and ending the lookup come before any field is written.
          this.owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
          this.owner.endTrackInfoLookup();
          this.owner.trackInfoTitle = this.item.title;
          // A null lookup result still opens the dialog, with artist, album and year left empty.
          if(trackInfo != null) {
             this.owner.trackInfoArtist = trackInfo.artist;
             this.owner.trackInfoAlbum = trackInfo.album;
             this.owner.trackInfoYear = trackInfo.year;
          } else {
             this.owner.trackInfoArtist = "";
             this.owner.trackInfoAlbum = "";
             this.owner.trackInfoYear = "";
          }

          // All fields are assigned before updateTrackInfoViews() and showDialog() so both show the new
          // values.
          this.owner.trackInfoShoutcast = "";
          // The description always comes from the item, never from the lookup result.
          this.owner.trackInfoDescription = this.item.description;
          this.owner.updateTrackInfoViews();
          this.owner.showingTrackInfo = true;
          this.owner.refreshPlaylistView();
          this.owner.showDialog(TRACK_INFO_DIALOG);
       }
    }

    /**
     * Shows track info for an item with only its title and description, without a lookup.
     */
    static final class NoTrackInfoRunnable implements Runnable {
       /**
        * Fills the dialog from the item alone when no lookup result exists.
        */
       final Audio442327 owner;
       final AudioItem item;

       NoTrackInfoRunnable(Audio442327 audio, AudioItem audioItem) {
          this.owner = audio;
          this.item = audioItem;
       }

       @Override
       public final void run() {
          // The same two closing steps as in the lookup callback come first.
          this.owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
          this.owner.endTrackInfoLookup();
          // Unlike the lookup callback, playback state here is saved before the fields and
          // showingTrackInfo change.
          this.owner.refreshPlaylistView();
          // Artist, album and year are blanked so no values from a previous item carry over into
          // this dialog.
          this.owner.trackInfoTitle = this.item.title;
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
          this.owner.trackInfoShoutcast = "";
          this.owner.trackInfoDescription = this.item.description;
          // The views are updated only after all six fields are set.
          this.owner.updateTrackInfoViews();
          this.owner.showingTrackInfo = true;
          this.owner.showDialog(TRACK_INFO_DIALOG);
       }
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
       /**
        * On failure, the track-info fields and showingTrackInfo keep their previous values.
        */
       final Audio442327 owner;

       TrackInfoErrorRunnable(Audio442327 audio) {
          this.owner = audio;
       }

       @Override
       public final void run() {
          this.owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
          Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }
    }
}
