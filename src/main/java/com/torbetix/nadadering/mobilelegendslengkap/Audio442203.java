/*
 * Connects one playlist screen to its own resources and to Audio442203_PlaylistManager, and
 * supplies the callbacks AudioActivity uses while looking up track details. The base class reaches
 * the manager through the overridden getters, including getLastPlaylist and setLastPlaylist. It
 * reaches the six trackInfo fields through getTrackInfo and setTrackInfo, which share one order.
 * The nested helpers assign those fields directly, set trackInfoShown, refresh the views and open
 * dialog 2; on failure they remove dialog 3 and show a toast instead. errorMessage keeps the text
 * of the last stream error with code -3 or -1.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442203. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442203 extends AudioActivity {

    /**
     * The order title, artist, album, year, shoutcast, description is shared by getTrackInfo and
     * setTrackInfo, so both must change together.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean trackInfoShown;
    /**
     * Volatile so the write made in StreamInfoListener.onError is seen by whichever thread later
     * calls getLastBadUrl.
     */
    volatile String errorMessage;

    /**
     * All ids and the path go to AudioActivity unchanged. No heading or item-text override
     * follows, so those come from the base class.
     */
    public Audio442203() {
        super(R.string.Audio442203_activity_title, R.array.Audio442203_track_files, R.array.Audio442203_track_titles,
                R.array.Audio442203_track_descriptions, R.array.Audio442203_track_types,
                R.layout.audio_list_row_audio442203, "Audio442203/playlist_867437_245788_442203");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442203_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442203_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442203_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442203_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442203_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442203_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Uses the manager's getLastPlaylist, which takes no Context, so the result does not depend on
     * this instance.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio442203_PlaylistManager.getLastPlaylist();
    }

    /**
     * Stores through setLastPlaylist, the counterpart of the getter above.
     */
    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442203_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442203_PlaylistManager.createLoadIntent(this, filename);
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
     * Builds a new array on each call; a field never set appears as a null entry.
     */
    @Override
    String[] getTrackInfo() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    /**
     * Reads indices 0 to 5 in order, so an array with fewer than six entries throws after the
     * earlier fields are already replaced.
     */
    @Override
    void setTrackInfo(String[] values) {
        trackInfoTitle = values[0];
        trackInfoArtist = values[1];
        trackInfoAlbum = values[2];
        trackInfoYear = values[3];
        trackInfoShoutcast = values[4];
        trackInfoDescription = values[5];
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
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    /** Anonymous inner-class */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener
    {

       /**
        * A static nested class has no outer instance, so the owning screen is kept in this field.
        */
       final Audio442203 audio;

       final AudioItem item;

       /**
        * The item is fixed here, so every later result is paired with this item.
        */
       StreamInfoListener( Audio442203 audio , AudioItem audioitem )
       {
          this.audio = audio;
          item = audioitem;
       }

       /** Public methods */
       @Override
       public void onResolved( TrackInfo2 geturlresult )
       {
          // Hands the item and its result back to the owning Audio442203.
          audio.showTrackInfo( item , geturlresult );
       }

       @Override
       public void onError( String errorString , int errorCode )
       {
          // Only codes -3 and -1 store the message, and both store it the same way; other codes are
          // ignored.
          if( errorCode == -3 )
             audio.errorMessage = errorString;
          else if( errorCode == -1 )
             audio.errorMessage = errorString;
       }
    }

    /** Anonymous inner-class */
    static final class TrackInfoListener implements TrackInfoCallback
    {

       final Audio442203 audio;

       final AudioItem item;

       TrackInfoListener( Audio442203 audio , AudioItem audioitem )
       {
          this.audio = audio;
          this.item = audioitem;
       }

       /** Public methods */
       @Override
       public void onTrackInfo( TrackInfo metadata )
       {
          // Dialog 3 is removed before dialog 2 is shown at the end.
          audio.removeDialog( 3 );
          // Ends the lookup right after the progress dialog goes, before any field is written.
          audio.endTrackInfoLookup();
          audio.trackInfoTitle = item.title;
          // Title and description always come from the item. Without metadata, artist, album and year
          // are cleared to empty strings.
          if ( metadata != null )
          {
             audio.trackInfoArtist = metadata.artist;
             audio.trackInfoAlbum = metadata.album;
             audio.trackInfoYear = metadata.year;
          }
          else
          {
             audio.trackInfoArtist = "";
             audio.trackInfoAlbum = "";
             audio.trackInfoYear = "";
          }
          // Cleared on every call, whatever metadata holds.
          audio.trackInfoShoutcast = "";
          audio.trackInfoDescription = item.description;
          audio.updateTrackInfoViews();
          // Set before the refresh and before dialog 2 opens.
          audio.trackInfoShown = true;
          audio.refreshPlaylistView();
          audio.showDialog( 2 );
       }
    }

    /** Anonymous inner-class */
    static final class NoTrackInfoRunnable implements Runnable
    {

       final Audio442203 audio;

       final AudioItem item;

       NoTrackInfoRunnable( Audio442203 audio , AudioItem audioitem )
       {
          this.audio = audio;
          this.item = audioitem;
       }

       /** Public methods */
       @Override
       public void run()
       {
          // Same steps as the metadata listener with no metadata, so artist, album, year and shoutcast
          // are left empty.
          audio.removeDialog( 3 );
          audio.endTrackInfoLookup();
          // The refresh here comes before the fields are filled, unlike in TrackInfoListener.
          audio.refreshPlaylistView();
          audio.trackInfoTitle = item.title;
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
          audio.trackInfoShoutcast = "";
          audio.trackInfoDescription = item.description;
          audio.updateTrackInfoViews();
          // The flag is set only after all six fields and the views are updated.
          audio.trackInfoShown = true;
          audio.showDialog( 2 );
       }
    }

    /** Anonymous inner-class */
    static final class TrackInfoErrorRunnable implements Runnable
    {

       /**
        * Holds no item; it writes no field and leaves trackInfoShown as it was.
        */
       final Audio442203 audio;

       TrackInfoErrorRunnable( Audio442203 audio )
       {
          this.audio = audio;
       }

       /** Public methods */
       @Override
       public void run()
       {
          audio.removeDialog( 3 );
          // Dialog 3 is removed before the message shows.
          Toast.makeText( audio , R.string.unable_to_get_track_info , 1 ).show();
       }
    }
}
