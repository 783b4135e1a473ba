/*
 * Connects AudioActivity to this screen's track resources, playlist path and
 * Audio442301_PlaylistManager, whose cached playlist backs getManagerPlaylist and
 * setManagerPlaylist. Each manager hook is a static forward with this activity as context. The
 * track-info factories return Audio442301TrackDownloadListener, Audio442301TrackInfoCallback,
 * Audio442301TrackInfoFallback and Audio442301TrackInfoFailure, each built with this screen, and
 * all but the failure helper also take the item. The six info fields move as one array through
 * getTrackInfo and setTrackInfo, and the item's uri is the row text under a URL heading.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442301. Its helpers are Audio442301TrackDownloadListener, Audio442301TrackInfoCallback,
 * Audio442301TrackInfoFallback and Audio442301TrackInfoFailure; the fields below are
 * the members they use, under their names.
 */
public class Audio442301 extends AudioActivity {

    /**
     * Slot 0 of the getTrackInfo array. The following five fields take slots 1 to 5 in declaration
     * order, which setTrackInfo mirrors.
     */
    String itemName;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String itemUrl;
    /**
     * Reported through isShowingTrackInfo and set only through setShowingTrackInfo in this class.
     */
    boolean hasTrackInfo;
    /**
     * Returned by getLastBadUrl. It is volatile, so a value set on one thread is visible to later
     * reads on another.
     */
    volatile String errorMessage;

    public Audio442301() {
        // Passes the title, the four track arrays, the row layout and the playlist path string to
        // AudioActivity.
        super(R.string.Audio442301_activity_title, R.array.Audio442301_track_files, R.array.Audio442301_track_titles,
                R.array.Audio442301_track_descriptions, R.array.Audio442301_track_types,
                R.layout.audio_list_row_audio442301, "Audio442301/playlist_867437_245788_442301");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442301_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442301_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442301_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442301_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442301_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442301_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442301_PlaylistManager.getCachedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442301_PlaylistManager.setCachedPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442301_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new listener per item ties each stream result to the item that started it.
        return new Audio442301TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442301TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442301TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442301TrackInfoFailure(this);
    }

    @Override
    String[] getTrackInfo() {
        // Slot order is item name, artist, album, year, comment, url. It must stay aligned with
        // setTrackInfo.
        return new String[] {itemName, infoArtist, infoAlbum, infoYear, infoComment, itemUrl};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries. A five-element array replaces slots 0 to 4, then
        // throws ArrayIndexOutOfBoundsException at values[5] with itemUrl still holding its old
        // value.
        itemName = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoYear = values[3];
        infoComment = values[4];
        itemUrl = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return hasTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        hasTrackInfo = showing;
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
        // Five heading ids for six info slots. Only the last is a string resource, the URL
        // heading.
        return new int[] {0, 0, 0, 0, R.string.track_info_url};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // The row text is the item's uri, unchanged.
        return item.uri;
    }
}
