/*
 * Binds the shared AudioActivity playlist screen to one set of track resources, a playlist path
 * and Audio442250_PlaylistManager. The constructor passes the resource ids to the superclass, and
 * each getManager or setManager override forwards to a static call on the manager with this
 * activity as context. Track-info lookups get one of four nested helpers bound to this screen.
 * StreamInfoListener passes resolved streams to showTrackInfo, and the other three close the
 * progress dialog and then either fill the six trackInfo fields and open the details dialog, or
 * show a toast. The six fields move as one array through getTrackInfo and setTrackInfo.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442250. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442250 extends AudioActivity {

    /**
     * Slot 0 of the getTrackInfo array. The next five fields fill slots 1 to 5 in declaration
     * order, and setTrackInfo writes them back in that same order.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true by both lookup helpers just before the details dialog opens. isShowingTrackInfo
     * reports it to the superclass.
     */
    boolean showingTrackInfo;
    /**
     * Holds the message kept by StreamInfoListener.onError, and getLastBadUrl returns it. It is
     * volatile, so a write made on one thread is seen by later reads on another.
     */
    volatile String lastBadHtml;

    public Audio442250() {
        // Hands AudioActivity the title string, the four track arrays (files, titles,
        // descriptions, types), the row layout and the playlist path string.
        super(R.string.Audio442250_activity_title, R.array.Audio442250_track_files, R.array.Audio442250_track_titles,
                R.array.Audio442250_track_descriptions, R.array.Audio442250_track_types,
                R.layout.audio_list_row_audio442250, "Audio442250/playlist_867437_245788_442250");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442250_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442250_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442250_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442250_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442250_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442250_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442250_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442250_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442250_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // Each lookup gets a new helper holding this screen and the item. Results are therefore
        // written for that item even if another row is chosen later.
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
        // Slot order is title, artist, album, year, shoutcast, description. A new array is built
        // on each call, so a caller can change it without touching the fields.
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries. With a five-element array, slots 0 to 4 overwrite
        // title through shoutcast, then values[5] throws ArrayIndexOutOfBoundsException, leaving
        // the old description beside the new values.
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
        return lastBadHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastBadHtml = url;
    }

    static final class StreamInfoListener
            implements StreamInfoTask2.DownloadListener {
        final AudioItem item;
        final Audio442250 outer;

        /**
         * The parameter named code is the AudioItem, not an error code.
         */
        StreamInfoListener(Audio442250 screen, AudioItem code) {
            outer = screen;
            item = code;
        }

        @Override
        public final void onResolved(TrackInfo2 TrackInfo2) {
            // Sends the item captured at construction, together with the resolved info, to the
            // screen's own showTrackInfo.
            outer.showTrackInfo(item, TrackInfo2);
        }

        @Override
        public final void onError(String errMsg, int code) {
            // Only codes -3 and -1 keep the message in lastBadHtml; other error codes are ignored.
            if (code == -3 || code == -1) {
                outer.lastBadHtml = errMsg;
            }
        }
    }

    static final class TrackInfoListener
            implements TrackInfoCallback {
        final AudioItem item;
        final Audio442250 outer;

        TrackInfoListener(Audio442250 screen, AudioItem code) {
            outer = screen;
            item = code;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // Title and description always come from the item. A null trackinfo blanks artist, album
            // and year, and shoutcast is always cleared.
            outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The lookup is ended right after the progress dialog goes away and before any field
            // is written.
            outer.endTrackInfoLookup();
            outer.trackInfoTitle = item.title;
            if (trackinfo != null) {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // The shoutcast slot is cleared on every result, so a value left from an earlier
            // display never carries over.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // The views are rebuilt from the fields before showingTrackInfo is set, so the flag
            // turns true only once the views hold the new values.
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            // The list is redrawn after the flag is set, so the redraw already sees
            // showingTrackInfo as true. The details dialog opens last.
            outer.refreshPlaylistView();
            outer.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class NoTrackInfoRunnable
            implements Runnable {
        final AudioItem item;
        final Audio442250 outer;

        NoTrackInfoRunnable(Audio442250 screen, AudioItem code) {
            outer = screen;
            item = code;
        }

        @Override
        public final void run() {
            // Same display as the lookup callback but with no result: every field except title and
            // description is blanked.
            outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
            outer.endTrackInfoLookup();
            // The list is redrawn before the fields change, while showingTrackInfo still holds its
            // earlier value.
            outer.refreshPlaylistView();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            // The flag is set after updateTrackInfoViews, matching the order in TrackInfoListener.
            outer.showingTrackInfo = true;
            outer.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoErrorRunnable
            implements Runnable {
        /**
         * The activity that both removes the dialog and serves as the Context for the toast.
         */
        final Audio442250 screen;

        TrackInfoErrorRunnable(Audio442250 audio) {
            screen = audio;
        }

        @Override
        public final void run() {
            screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Dialog 3 is removed before the message is shown.
            Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
