/*
 * Configures a playlist screen on AudioActivity whose track-info record holds title, artist,
 * album, year, shoutcast and description. Manager calls go to static methods of
 * Audio442489_PlaylistManager. The new... factory methods build one nested helper per call, and
 * the helpers write the fields directly. The success paths fill the record, update the views, set
 * showingTrackInfo and open TRACK_INFO_DIALOG, while the error path only removes the progress
 * dialog and shows a toast. This class overrides neither the headings nor the item text, so
 * AudioActivity's versions apply.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442489. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442489 extends AudioActivity {

    /**
     * getTrackInfo and setTrackInfo exchange these six fields in this order, as indexes 0 to 5.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by both success helpers after updateTrackInfoViews; TrackInfoErrorRunnable leaves it as
     * it was.
     */
    boolean showingTrackInfo;
    /**
     * Volatile, so a write from StreamInfoListener.onError on another thread is seen by
     * getLastBadUrl. It stores whatever info string that listener receives.
     */
    volatile String lastInfoHtml;

    /**
     * Passes the title, the parallel track arrays, the row layout and the playlist path to
     * AudioActivity.
     */
    public Audio442489() {
        super(R.string.Audio442489_activity_title, R.array.Audio442489_track_files, R.array.Audio442489_track_titles,
                R.array.Audio442489_track_descriptions, R.array.Audio442489_track_types,
                R.layout.audio_list_row_audio442489, "Audio442489/playlist_867437_245788_442489");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442489_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442489_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Status queries pass this activity. The playlist getter and setter below take no
        // activity, so their result does not depend on which instance calls them.
        return Audio442489_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442489_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442489_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442489_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442489_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442489_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442489_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // One listener per call keeps each download paired with the item it was started for.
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
        // Returns a new array on every call, in the order setTrackInfo reads, so
        // setTrackInfo(getTrackInfo()) leaves every field as it was.
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs at least six entries. A shorter array throws ArrayIndexOutOfBoundsException
        // partway through, after the earlier fields have already been written.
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
        return lastInfoHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastInfoHtml = url;
    }

    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener
    {
        final Audio442489 audio;
        final AudioItem item;

        StreamInfoListener(Audio442489 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 ti)
        {
            audio.showTrackInfo(item, ti);
        }

        @Override
        public final void onError(String info, int errorCode)
        {
            // Only error codes -1 and -3 keep the info text. All other errors are ignored.
            if (errorCode == -1 || errorCode == -3)
            {
                audio.lastInfoHtml = info;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback
    {
        final Audio442489 audio;
        final AudioItem item;

        TrackInfoListener(Audio442489 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti)
        {
            // Dialog 3 is removed before dialog 2 is shown. A null ti leaves artist, album and year as
            // empty strings rather than null.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();

            // The title always comes from the item, whether or not ti is null.
            audio.trackInfoTitle = item.title;

            if (ti != null)
            {
                audio.trackInfoArtist = ti.artist;
                audio.trackInfoAlbum = ti.album;
                audio.trackInfoYear = ti.year;
            }
            else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }

            // The shoutcast field is always cleared for this item.
            audio.trackInfoShoutcast = "";
            // On both branches the sixth field takes the item's description, not its uri.
            audio.trackInfoDescription = item.description;

            // The views are updated from the new fields before showingTrackInfo is set and before
            // the playlist view is redrawn.
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.refreshPlaylistView();
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Used when the item has no track info; it keeps the activity and item so run takes no
     * arguments.
     */
    static final class NoTrackInfoRunnable implements Runnable
    {
        final Audio442489 audio;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442489 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // This shows dialog 2 with only the item's title and description. refreshPlaylistView
            // runs before these fields are set.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            audio.refreshPlaylistView();

            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            // Same description source as TrackInfoListener, so both success paths show the item's
            // own text.
            audio.trackInfoDescription = item.description;

            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Keeps only the activity, because this path writes no item data.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio442489 audio;

        TrackInfoErrorRunnable(Audio442489 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is removed and a toast is shown instead of a dialog.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);

            // showingTrackInfo and all six fields keep their earlier values.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
