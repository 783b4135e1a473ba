/*
 * Connects AudioActivity to Audio442182_PlaylistManager and holds the six values the track info
 * dialog shows, ending with the item's uri as the file. Manager queries are forwarded with this
 * screen as context, and the two busy checks map onto the manager's isBusyLoading and
 * isBusySaving. The factory methods supply one helper per lookup outcome. The tag helpers fill
 * every info field, then set infoReady, refresh and open TRACK_INFO_DIALOG, while the error helper
 * closes the progress dialog and shows a toast.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442182. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442182 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    boolean infoReady;
    /**
     * Volatile, so a message written by StreamInfoListener.onError is seen by a later
     * getLastBadUrl on any thread.
     */
    volatile String errorMessage;

    public Audio442182() {
        // Supplies this screen's title, its four track arrays, the row layout and the asset path
        // of its playlist.
        super(R.string.Audio442182_activity_title, R.array.Audio442182_track_files, R.array.Audio442182_track_titles,
                R.array.Audio442182_track_descriptions, R.array.Audio442182_track_types,
                R.layout.audio_list_row_audio442182, "Audio442182/playlist_867437_245788_442182");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442182_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442182_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Forwarded on every call with this activity as context; no status is stored here.
        return Audio442182_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442182_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        // Backed by the manager's isBusyLoading, whose answer is returned unchanged despite the
        // differing name.
        return Audio442182_PlaylistManager.isBusyLoading(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        // Backed by the manager's isBusySaving, returned as is.
        return Audio442182_PlaylistManager.isBusySaving(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist lives behind the manager's static accessors, with no copy held by this
        // activity.
        return Audio442182_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442182_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442182_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A fresh listener per request keeps the item fixed, so showTrackInfo always gets the item
        // that started the lookup.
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
        // Order is title, artist, album, genre, comment, file; setTrackInfo reads indices 0 to 5
        // in the same order, so a round trip restores every field.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFile};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs six entries; with only four, title, artist, album and genre are replaced before
        // index 4 throws ArrayIndexOutOfBoundsException.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoFile = values[5];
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
        // Replaces AudioActivity's headings; positions 2 and 4 hold the genre and file string
        // resources and the other three hold 0.
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // Returns the uri, matching what the helpers write into infoFile.
        return item.uri;
    }

    /**
     * Receives the download result for one item of the owning Audio442182; the item is fixed at
     * construction and passed along unchanged.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
       final Audio442182 audio;
       final AudioItem item;

       StreamInfoListener(Audio442182 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
       }

       @Override
       public final void onResolved(TrackInfo2 track) {
          this.audio.showTrackInfo(this.item, track);
       }

       // Only the messages for codes -3 and -1 are kept.
       @Override
       public final void onError(String message, int code) {
          if(code == -3 || code == -1) {
             this.audio.errorMessage = message;
          }

       }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
       final Audio442182 audio;
       final AudioItem item;

       TrackInfoListener(Audio442182 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
       }

       @Override
       public final void onTrackInfo(TrackInfo info) {
          // Both the progress dialog and the lookup are closed before the fields change, so
          // TRACK_INFO_DIALOG opens without the progress dialog behind it.
          this.audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
          this.audio.endTrackInfoLookup();
          this.audio.infoTitle = this.item.title;
          // A null result still produces the dialog: artist, album and genre become empty strings,
          // while title and file always come from the item.
          if(info != null) {
             this.audio.infoArtist = info.artist;
             this.audio.infoAlbum = info.album;
             this.audio.infoGenre = info.genre;
          } else {
             this.audio.infoArtist = "";
             this.audio.infoAlbum = "";
             this.audio.infoGenre = "";
          }

          // The comment is blanked on every tag result; the file slot takes the item's uri, not a
          // tag.
          this.audio.infoComment = "";
          this.audio.infoFile = this.item.uri;
          // The views read the fields just assigned, so this call must come after all six are set.
          this.audio.updateTrackInfoViews();
          // The flag is set only after every info field is filled.
          this.audio.infoReady = true;
          this.audio.refreshPlaylistView();
          this.audio.showDialog(TRACK_INFO_DIALOG);
       }
    }

    static final class NoTrackInfoRunnable implements Runnable {
       final Audio442182 audio;
       final AudioItem item;

       NoTrackInfoRunnable(Audio442182 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
       }

       @Override
       public final void run() {
          // This path shows the dialog with only the item's title and file; artist, album, genre and
          // comment are cleared to empty strings.
          this.audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
          this.audio.endTrackInfoLookup();
          // On this path the list is refreshed before the fields and infoReady change, unlike
          // TrackInfoListener, which refreshes after.
          this.audio.refreshPlaylistView();
          this.audio.infoTitle = this.item.title;
          this.audio.infoArtist = "";
          this.audio.infoAlbum = "";
          this.audio.infoGenre = "";
          this.audio.infoComment = "";
          this.audio.infoFile = this.item.uri;
          this.audio.updateTrackInfoViews();
          this.audio.infoReady = true;
          this.audio.showDialog(TRACK_INFO_DIALOG);
       }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
       final Audio442182 audio;

       TrackInfoErrorRunnable(Audio442182 audio) {
          this.audio = audio;
       }

       @Override
       public final void run() {
          // Closes dialog 3, then reports the failure with a long toast.
          this.audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
          // The lookup is not ended here, and the info fields and infoReady keep their earlier
          // values.
          Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }
    }
}
