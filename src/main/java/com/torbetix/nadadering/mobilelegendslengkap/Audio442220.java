/*
 * Adapts AudioActivity to Audio442220_PlaylistManager and keeps the six strings that fill this
 * screen's track info dialog. Manager calls forward to static methods on that class, and the
 * factories return helpers holding this activity and, where given, one AudioItem.
 * StreamInfoListener sends resolved tracks to showTrackInfo and stores the filename from some
 * errors in streamFilename. The two info helpers fill the slots from the item and, when present,
 * the lookup result. They then set startPlayback, which backs isShowingTrackInfo, and show
 * TRACK_INFO_DIALOG.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442220. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442220 extends AudioActivity {

    /**
     * getTrackInfo and setTrackInfo use these six fields in declaration order, trackName at index
     * 0 to trackDuration at index 5.
     */
    String trackName;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String trackDuration;
    /**
     * Despite its name, this flag is what isShowingTrackInfo returns; both info helpers set it to
     * true before the dialog opens.
     */
    boolean startPlayback;
    /**
     * Volatile, as onError can store into it on a thread other than the reader of getLastBadUrl.
     */
    volatile String streamFilename;

    public Audio442220() {
        super(R.string.Audio442220_activity_title, R.array.Audio442220_track_files, R.array.Audio442220_track_titles,
                R.array.Audio442220_track_descriptions, R.array.Audio442220_track_types,
                R.layout.audio_list_row_audio442220, "Audio442220/playlist_867437_245788_442220");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442220_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442220_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442220_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442220_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442220_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442220_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Read with no argument, so the playlist is held by the manager class, not by this
        // activity.
        return Audio442220_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442220_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442220_PlaylistManager.createLoadIntent(this, filename);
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
        // A new array each call, in the same order that setTrackInfo expects.
        return new String[] {trackName, trackArtist, trackTitle, trackAlbum, trackComment, trackDuration};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Requires at least six elements; slots are assigned in order, so a shorter array leaves
        // the earlier ones already changed when it throws.
        trackName = values[0];
        trackArtist = values[1];
        trackTitle = values[2];
        trackAlbum = values[3];
        trackComment = values[4];
        trackDuration = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return startPlayback;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        startPlayback = showing;
    }

    @Override
    String getLastBadUrl() {
        // Returns streamFilename, the value onError records for statuses -3 and -1.
        return streamFilename;
    }

    @Override
    void setLastBadUrl(String url) {
        streamFilename = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Five ids, three of them 0; only the second and third entries name a string resource.
        return new int[] {0, R.string.track_info_title, R.string.track_info_album, 0, 0};
    }

    /**
     * Download listener bound to one AudioItem, which is passed along with each resolved track to
     * owner.
     */
    static final class StreamInfoListener  implements StreamInfoTask2.DownloadListener {
        final Audio442220 owner;
        final AudioItem item;

        StreamInfoListener(Audio442220 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }


        @Override
        public final void onResolved(TrackInfo2 track) {
            owner.showTrackInfo(item, track);
        }

        @Override
        public final void onError(String filename, int status) {
            // Only statuses -3 and -1 record the filename on owner. Other values are ignored.
            if (status == -3 || 
                    status == -1) {
                // Example: onError("a.mp3", -3) stores "a.mp3"; onError("b.mp3", 1) keeps "a.mp3".
                owner.streamFilename = filename;
            }
        }
    }

    /**
     * Fills the six slots for the captured item from a TrackInfo result, which may be null.
     */
    static final class TrackInfoListener implements TrackInfoCallback {

        final Audio442220 owner;
        final AudioItem item;

        TrackInfoListener(Audio442220 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }


        @Override
        public final void onTrackInfo(TrackInfo result) {

            owner.removeDialog(GET_INFO_PROGRESS_DIALOG);

            owner.endTrackInfoLookup();

            // trackName comes from the item and trackTitle from the result, so the two may differ.
            owner.trackName = item.title;

            if (result != null) {
                owner.trackArtist = result.artist;
                owner.trackTitle = result.title;
                owner.trackAlbum = result.album;
            } else {
                owner.trackArtist = "";
                owner.trackTitle = "";
                owner.trackAlbum = "";
            }

            owner.trackComment = "";
            // trackDuration is always taken from the item's description, not from the result.
            owner.trackDuration = item.description;

            owner.updateTrackInfoViews();

            owner.startPlayback = true;
            // The refresh runs after startPlayback is set and before the dialog is shown.
            owner.refreshPlaylistView();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * No-info path: only trackName and trackDuration keep item values, and the dialog opens
     * anyway.
     */
    static final class NoTrackInfoRunnable implements Runnable {

        final Audio442220 owner;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442220 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }


        @Override
        public final void run() {

            owner.removeDialog(GET_INFO_PROGRESS_DIALOG);

            owner.endTrackInfoLookup();

            // Here the refresh comes before the slots and flag change, the reverse of
            // TrackInfoListener.
            owner.refreshPlaylistView();

            owner.trackName = item.title;
            owner.trackArtist = "";
            owner.trackTitle = "";
            owner.trackAlbum = "";
            owner.trackComment = "";
            // Example: item title "X" and description "3:10" give {"X", "", "", "", "", "3:10"}
            // from getTrackInfo.
            owner.trackDuration = item.description;

            owner.updateTrackInfoViews();

            owner.startPlayback = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Error path: removes the progress dialog and shows a toast, but does not call
     * endTrackInfoLookup or touch the slots or startPlayback.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio442220 owner;

        TrackInfoErrorRunnable(Audio442220 owner) {
            this.owner = owner;
        }


        @Override
        public final void run() {
            owner.removeDialog(GET_INFO_PROGRESS_DIALOG);

            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();

        }

    }
}
