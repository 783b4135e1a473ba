/*
 * Binds AudioActivity to Audio442168_PlaylistManager and keeps the track details that the info
 * dialog shows. The manager methods pass straight through with this screen as context, so status,
 * busy checks and the loaded playlist are answered by that manager, not by the activity. The
 * factory methods give AudioActivity one helper per lookup outcome: a resolved stream, read tags,
 * no tags, or an error. Each tag helper writes the six track fields and showingTrackInfo, then
 * refreshes the views and shows TRACK_INFO_DIALOG.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442168. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442168 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    /**
     * Being volatile, a write from StreamInfoListener.onError is seen by any thread that later
     * reads getLastBadUrl.
     */
    volatile String lastBadHtml;

    public Audio442168() {
        // Hands AudioActivity this screen's title, the four track arrays, the row layout and the
        // asset path of its playlist.
        super(R.string.Audio442168_activity_title, R.array.Audio442168_track_files, R.array.Audio442168_track_titles,
                R.array.Audio442168_track_descriptions, R.array.Audio442168_track_types,
                R.layout.audio_list_row_audio442168, "Audio442168/playlist_867437_245788_442168");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442168_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442168_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Status is asked of the manager with this activity as context on each call; nothing is
        // cached here.
        return Audio442168_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442168_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442168_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442168_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Read and written only through the manager's static methods, with no per-activity copy
        // kept here.
        return Audio442168_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442168_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442168_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new listener is made per request and bound to the item, so the result reaches
        // showTrackInfo with the item that asked for it.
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
        // Order is title, artist, album, year, shoutcast, description; setTrackInfo reads the same
        // indices, so setTrackInfo(getTrackInfo()) leaves every field as it was.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // The array needs at least six entries; a shorter one throws
        // ArrayIndexOutOfBoundsException part way, for length 4 after title through year are
        // already replaced.
        trackTitle = values[0];
        trackArtist = values[1];
        trackAlbum = values[2];
        trackYear = values[3];
        trackShoutcast = values[4];
        trackDescription = values[5];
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
        // Returns the text kept by StreamInfoListener.onError, or null before any code -3 or -1
        // error.
        return lastBadHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastBadHtml = url;
    }

    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
        final com.torbetix.nadadering.mobilelegendslengkap.Audio442168 audio;
        final AudioItem item;

        StreamInfoListener(com.torbetix.nadadering.mobilelegendslengkap.Audio442168 audio, AudioItem audioitem)
        {
            this.audio = audio;
            item = audioitem;
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the message text in lastBadHtml. Other codes are ignored.
            if(i == -3 || i == -1)
                audio.lastBadHtml = s;
        }

        @Override
        public void onResolved(TrackInfo2 resolvedtrack) {
            // Passes on the resolved track together with the item it was requested for.
            audio.showTrackInfo(item, resolvedtrack);

        }

    }

    static final class TrackInfoListener
        implements TrackInfoCallback
    {

        final Audio442168 audio;
        final AudioItem item;

        TrackInfoListener(Audio442168 audio1, AudioItem audioitem)
        {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // The progress dialog is removed and the lookup ended before any field changes, so it
            // is gone before TRACK_INFO_DIALOG is shown.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            audio.trackTitle = item.title;
            // A null result clears artist, album and year so no values from a previous track remain.
            if (trackinfo != null) {
                audio.trackArtist = trackinfo.artist;
                audio.trackAlbum = trackinfo.album;
                audio.trackYear = trackinfo.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            // The shoutcast slot is cleared on every tag result, and the last slot takes the
            // item's description, never anything from the tags.
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            // All track fields are assigned before these calls so they see this item's values.
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.refreshPlaylistView();
            audio.showDialog(TRACK_INFO_DIALOG);		
        }
    }

    static final class NoTrackInfoRunnable
        implements Runnable
    {

        final Audio442168 audio;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442168 audio1, AudioItem audioitem)
        {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            audio.endTrackInfoLookup();
            // Here the list refresh runs before the fields and the flag change, the reverse of
            // TrackInfoListener's order.
            audio.refreshPlaylistView();
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        final Audio442168 audio;

        TrackInfoErrorRunnable(Audio442168 audio1)
        {
            audio = audio1;
        }

        @Override
        public final void run()
        {
            // Unlike the tag helpers, this neither ends the lookup nor touches the track fields or
            // showingTrackInfo.
            audio.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Closes dialog 3 and shows a long toast.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
