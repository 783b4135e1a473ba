/*
 * Connects a third playlist screen to AudioActivity. The constructor gives its resources and
 * folder, the manager methods forward to Audio442499_PlaylistManager, and the nested helpers fill
 * infoTitle through infoDescription and open the track info dialog. Its dialog differs from the
 * default layout in one section only: the third one holds the genre tag under a genre heading
 * instead of the year. The base class saves, restores and shows the fields through
 * getTrackInfo/setTrackInfo and the shown flag, and reads lastErrorMessage before it starts a live
 * stream lookup.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442499. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442499 extends AudioActivity {

    /**
     * The six dialog values in getTrackInfo order: title, artist, album, genre (shown in the year
     * section), the stream text, and the item's description.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * True from just before showDialog until the dialog's OK button or cancel. While it is false,
     * fillTrackInfoView fills nothing.
     */
    boolean showingInfo;
    /**
     * A stream item whose uri equals this string is not looked up again; showTrackInfo is called
     * with empty statistics instead. Being volatile, a write here is seen by a reader on another
     * thread.
     */
    volatile String lastErrorMessage;

    public Audio442499() {
        super(R.string.Audio442499_activity_title, R.array.Audio442499_track_files, R.array.Audio442499_track_titles,
                R.array.Audio442499_track_descriptions, R.array.Audio442499_track_types,
                R.layout.audio_list_row_audio442499, "Audio442499/playlist_867437_245788_442499");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442499_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442499_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442499_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442499_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442499_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442499_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442499_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442499_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442499_PlaylistManager.createLoadIntent(this, filename);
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
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoDescription = values[5];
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

    /**
     * Only entry 2, the year section, is relabelled. For example, a genre of "Pop" shows under the
     * genre heading while the other four sections keep the dialog's own headings.
     */
    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }

    // Listener for track info lookups of an audio item
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
    final Audio442499 outer;
    final AudioItem item;
    StreamInfoListener(Audio442499 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
    }

    /**
     * Passes on the item captured at construction, not pendingItem, which showTrackInfo clears
     * through endTrackInfoLookup before the dialog is built.
     */
    @Override
    public final void onResolved(TrackInfo2 trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    /**
     * Other codes leave outer.lastErrorMessage as it was, so it may still hold an earlier error's
     * message.
     */
    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message
        if(code == -3 || code == -1)
        outer.lastErrorMessage = message;
    }
    }

    // Fills the track info dialog from the retrieved track info
    static final class TrackInfoListener implements TrackInfoCallback {
    /**
     * The helper keeps the screen and the item it was created for, so the result is tied to that
     * item even if pendingItem changes later.
     */
    final Audio442499 outer;
    final AudioItem item;
    TrackInfoListener(Audio442499 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
    }

    /**
     * A null trackInfo clears artist, album and genre to empty strings rather than keeping earlier
     * values; comment is always cleared. All fields are set before showDialog(TRACK_INFO_DIALOG).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
        // The lookup is ended before the fields change, so a recreation after this point restores
        // the fields rather than a pending item.
        outer.endTrackInfoLookup();
        outer.infoTitle = item.title;
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        // Unless showingInfo is already true, this only resets trackInfoScrollY to 0; the views
        // are filled when showDialog leads to onPrepareDialog.
        outer.updateTrackInfoViews();
        outer.showingInfo = true;
        outer.refreshPlaylistView();
        outer.showDialog(TRACK_INFO_DIALOG);
    }
    }

    // Shows the track info dialog without retrieved track info
    static final class NoTrackInfoRunnable implements Runnable {
    /**
     * Created per item by newNoTrackInfoRunnable and run through the screen's handler.
     */
    final Audio442499 outer;
    final AudioItem item;
    NoTrackInfoRunnable(Audio442499 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
    }

    /**
     * Same fields as the null-info case of TrackInfoListener, but refreshPlaylistView runs before the
     * fields are set rather than after updateTrackInfoViews.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
        // This repeats the end of the lookup that startTrackInfoLookup already did before posting
        // the runnable.
        outer.endTrackInfoLookup();
        outer.refreshPlaylistView();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingInfo = true;
        outer.showDialog(TRACK_INFO_DIALOG);
    }
    }

    //unable to get metadata
    static final class TrackInfoErrorRunnable implements Runnable {
    /**
     * Holds only the screen, since the error case shows no item data.
     */
    final Audio442499 outer;
    TrackInfoErrorRunnable(Audio442499 audio) {
    outer = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast; 
     */
    @Override
    public final void run()
    {
        outer.removeDialog(GET_INFO_PROGRESS_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    }
}
