/*
 * Screen that shows a playlist of audio tracks and drives a bound playback service and a bound
 * cache service. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of it. The receivers keep the play and pause buttons, seek bar, time labels,
 * title and list rows in step with the service. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded or expanded by a separate playlist manager service.
 * That service's broadcasts replace the local playlist and hand it to the playback service.
 * Shuffle and repeat modes persist in private preferences and are copied into both the local and
 * the service playlists, and each row's context menu offers track info, sound settings, sharing
 * and cache actions.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * User interface for playback service
 */
public class Audio442485 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstInstance = true;

    // Activity-specific data
    int stationId = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver declared below, passing the fixed key
        // "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than code, so changing
        // the list needs no code edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // SharedPreferences keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys live in the file returned by getPrefs() and hold enum constant names, which
     * getRepeatMode and getPlaylistMode turn back into enums with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Reachability checker
    private static AndromoActivity.ParentResolver reachabilityChecker = new AndromoActivity.ParentResolver();

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through showDialog, onCreateDialog and onPrepareDialog; DIALOG_GET_TRACK_INFO is
     * the indeterminate progress dialog whose preparation starts the fetch, and DIALOG_TRACK_INFO
     * shows the result.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id names one context menu action while the menu item id carries the playlist
     * position, so the values need not be contiguous but must all differ, because
     * onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Request codes
    private static final int REQUEST_CODE_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the pending sound type
     * held in pendingRequestCode; 50 is only used with startActivityForResult for the system
     * write-settings screen, so it must stay distinct from 1 to 3.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Seek bar update interval
    private static final long PROGRESS_DELAY = 1000L;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reuses the toolbar title resource as the analytics title.
        return getString(R.string.Audio442485_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Broadcast receivers and service connections
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means it is not currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate; all three receivers are registered through it, so they only get broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Current player type
    private PlayerType playbackMode = PlayerType.STREAM;

    // Broadcast receiver for AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver for SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Broadcast receiver for Playlist Manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts; SAVED
         * is registered for but falls through with no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved playlist file was read; its playlist replaces the local one and the whole
            // playback UI is refreshed.
            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is swapped: the service takes the new list
                // only when it has none or is playing one that matches the old local list, so a
                // service busy with another playlist is left alone.
                boolean replaceServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        replaceServicePlaylist = true;
                    }
                }

                // Read from preferences before the swap so the user's saved modes override
                // whatever modes the loaded file carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                // The manager passes its result through static state; a null result leaves the
                // list, the indicators and the service untouched.
                Playlist loadedPlaylist = Audio442485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Copies the service's current index and player state onto the new playlist
                    // before the list is drawn, so the playing row is marked right away.
                    updatePlaylistFromService(playlist);

                    updateList();
                    updateIndicators();

                    // Written back at once so the saved file now carries the modes that were just
                    // applied.
                    savePlaylist();

                    // Repeats the handover only when the service was free or on the same list, and
                    // resets the start position to the beginning.
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Rebinds the seek bar and labels to the service's current track now that the
                    // playlist may have changed.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        // A paused track on this playlist makes the current time label blink, as
                        // the Paused state broadcast would.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one older than the max age passed to
                // loadPlaylist, so the playlist is rebuilt from resources; expandPlaylist also
                // shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rules as LOADED, but with no save (the expand request asks the
                // manager to save afterwards) and no full playback UI refresh.
                boolean replaceServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        replaceServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Audio442485_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updatePlaylistFromService(playlist);

                    updateList();
                    updateIndicators();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not an expanded playlist arrived, so the refresh progress never
                // stays spinning after this broadcast.
                stopRefreshing();
            }
            else if (!"com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus constant name; any other non-null
                // string makes valueOf throw IllegalArgumentException, and a missing extra is
                // ignored.
                String statusString = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error needs the refresh progress stopped; save and load
                    // errors return without touching the UI.
                    switch (status) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Sync the given playlist with the one the service is playing, then hand it to the service
    private void updatePlaylistFromService(Playlist playlist) {
        // Without a bound service or a playlist there is nothing to sync and the service is not
        // given anything.
        if (audioService != null) {
            if (playlist != null) {
                // When the service has no playlist yet, the index and state sync is skipped and
                // the new playlist is simply handed over below.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.validate();
                    // If the service already holds this screen's playlist object the index is
                    // shared and needs no copying; only the player state is refreshed.
                    if (!servicePlaylist.isSameObject(this.playlist)) {
                        // A service playing a playlist with different content keeps it: the method
                        // returns before the handover.
                        if (!servicePlaylist.matches(playlist)) {
                            return;
                        }
                        // The service's index is trusted only if its item is the one actually
                        // playing; otherwise the playing item is looked up in the new list, first
                        // by identity, then by uri. Example: service index 3 but playing item
                        // found at 5 in the new list gives index 5.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem trackItem = audioService.getCurrentItem();
                            if (trackItem != null) {
                                index = playlist.indexOf(trackItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(trackItem.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        // An index of -1 or one out of range for the new list leaves its current
                        // index unchanged.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The player state is copied so rows can draw playing or paused markers for
                    // the new list.
                    playlist.playerState = audioService.getState();
                }
                // Hand the synced playlist to the service and restart it from the beginning of a
                // track.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Redraws both indicator buttons from the saved preferences, not from the playlist fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Broadcast receiver for AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the playback service's broadcasts into the controls; nothing here changes the
         * service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing a playlist that matches
            // this screen's, so another list's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state extra must name a PlaybackState constant; Enum.valueOf throws for a
            // missing or unknown name.
            if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
                intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is loading: show its text, the pause button, a steady time label
                    // and a zeroed seek bar.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // On stop the title is blanked unless it already shows the no-track text,
                    // which is kept.
                    case Stopped: {
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null) {
                            String noTrackText = getString(R.string.no_track);
                            if (!statusText.equals(noTrackText)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Playing does a full refresh, which also reads the duration and starts the
                    // once-per-second progress poll.
                    case Playing: {
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    }
                    // Paused shows the play button and makes the current time blink until playback
                    // resumes or stops.
                    case Paused: {
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows draw their state from the playlist, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar maximum, which
                // refreshPlaybackUi sets from the service duration; a missing extra shows 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string; while stopped, any other text is blanked
                // unless the title already shows the no-track string.
                String nowPlayingText = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                    String noTrackText = getString(R.string.no_track);
                    if (!statusText.equals(noTrackText)) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
                // Only ERROR does something here: a non-null error message replaces the track
                // title. TRACK_CHANGED matches no branch.
                String errorMessage = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Cache refresh task
    final class CacheRefreshTask extends AsyncTask {
        // Activity
        Audio442485 activity;

        /**
         * Runs off the main thread and reconciles each tracked uri's cache record with files on
         * disk and with the service's playback, checking cancellation before each track. It
         * returns whether any record changed so onPostExecute knows whether to redraw.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise the result is false and
            // nothing is touched.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per run, so a change during the loop takes
                // effect on the next run.
                boolean cacheEnabled = CacheSettings.isAvailable();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service plays another list, the current track is the empty item, so
                    // no row in this list counts as current.
                    boolean isPlaylist = activity.playlist.matches(audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);
                            // Tracks the cache service has no record for are only considered for
                            // the playback states below.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The cached flag is kept only while caching is available and the
                                // file still exists; otherwise it is cleared.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && Audio442485.isCachedFile(activity, cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record without the flag is flagged when its
                                    // file exists, or reset to NONE when it is gone; either way
                                    // the rows need redrawing.
                                    if (cacheEnabled && Audio442485.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the record fetched above, so the download and playback
                                // checks below use the state it had before this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a queued record starts downloading, but
                                // only for cacheable tracks that are not live streams.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark left on a track that is not the
                                    // service's current one is turned into STOPPED.
                                    if (!isPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (isPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file and flag reconciliation runs;
                    // playback states are not touched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && Audio442485.isCachedFile(activity, cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Audio442485.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only when the background pass changed
            // a record and the task was not cancelled.
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Check if URI is a file, and if so, whether it exists
    private static boolean isCachedFile(Audio442485 activity, String uri) {
        // Callers pass the cache record's file name, which the cache service turns into a path; no
        // bound cache service or a null or empty name counts as not existing.
        boolean reallyExists = false;
        if (activity.cacheService != null) {
            if (uri != null && uri.length() > 0) {
                File cacheFile = new File(activity.cacheService.getPath(uri));
                reallyExists = cacheFile.exists();
            }
        }
        return reallyExists;
    }

    /**
     * These three keys go to the activity's own preferences from getPreferences, not the file from
     * getPrefs that holds the modes.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the instance state bundle; only their equality between save and restore matters,
     * not their text.
     */
    private static final String SAVED_SHOW_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_URL = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_STREAM = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    /**
     * Scroll offset of the track info dialog, captured only while it is showing, restored by a
     * post in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    private static final String SAVED_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * The one private preferences file that holds the repeat and shuffle modes; every read and
     * write of the modes goes through it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", MODE_PRIVATE);
    }

    // Repeat and shuffle options
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Order: service, local playlist, indicator, then preferences, so getRepeatMode returns
        // the new mode as soon as this returns.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name and written with commit, which finishes synchronously.
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it, then does the same to the service
     * playlist unless that one already has the same order. Switching to SEQUENTIAL only sets the
     * mode and calls no reordering method here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: the service holds the same object as the local list, so after the
                // shuffle above both orders match and it is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences are the source of truth for the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // With nothing stored the default is OFF; a stored value that is not a RepeatMode
            // constant name makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Cached lazily by setTrackTitle; onStop and playTrack set it to null, and refreshPlaybackUi
     * treats null as leave to overwrite the title with the service's text.
     */
    private TextView titleView;

    // Last visited URL (metadata)
    volatile String lastTrackUrl;

    // Track info dialog views
    private View trackInfoView;
    /**
     * Content of the track info dialog; it survives recreation through the instance state bundle,
     * and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Metadata
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, or null; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    MetadataTask infoTask;
    /**
     * True while the result dialog is open; its OK button and cancel set it back to false.
     */
    boolean showingTrackInfo;

    // Text save-restore
    String statusText;

    // Data
    private boolean resumePending;
    private boolean configChanging;

    // Playlist view
    protected RecyclerView playlistView;
    /**
     * Kept so onPause can save and updateList can restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not created yet or refresh is not offered;
     * startRefreshing and stopRefreshing go through it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh started before the menu existed, so onCreateOptionsMenu can show the
     * progress once the item is there.
     */
    private boolean progressPending;
    /**
     * True when the playlist is expandable; only then does the options menu keep the refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager rather than being built directly; it
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    // Progress bar
    private SeekBar seekBar;

    // Number views
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Control buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * Both -1 when nothing is pending; they carry a sound request and its track across the
     * rationale dialog, the system settings screen and the permission result.
     */
    private int pendingTrackIndex = -1;

    // Playlist
    private Playlist playlist;
    private ActionTask serviceHolder;

    // Color theming
    private int primaryColor = -536870913;
    /**
     * Both colors are replaced by applyTheme, which onCreate calls, and again when the toolbar
     * swatch is ready.
     */
    private int accentColor = -536870913;

    // Services
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * serviceBindPending stops onStart from binding again between bindService and the connection
     * callback; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Takes the service from the binder and decides whether the local or the service playlist
     * wins.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that may return null, which is why later steps check
            // audioService again.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Refreshing before the playlist handover shows the service's current state as soon as
            // the connection exists.
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // An empty service gets the local playlist without autoplay; a service on a matching
            // list is kept and its object adopted, so both share one index and state; a service on
            // another list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Adopting the service's object means index changes made by the service show
                    // in the rows without copying.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index passed in the starting intent plays once the service exists;
                // clearing it afterwards stops it from replaying on a later reconnect.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, merges this screen's cache file into the shared one and starts a
     * reconcile pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Load cache and merge in playlist
            cacheService.switchTo("audio_cache.dat");
            // Merges this screen's own cache file into the shared cache selected on the line
            // above.
            cacheService.loadAndMerge("Audio442485_cache.dat");

            // A fresh reconcile task runs on every connect and is stored so onStop can cancel it.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio442485.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    // Blinking
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the current time label between shown and hidden; the tick interval
        // belongs to the Blinker.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else{
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible starts false, so the first tick after start hides the label.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    // UI update
    private final Handler handler = new Handler();
    private CacheRefreshTask cacheTask;
    /**
     * Polls the service position and reposts itself every PROGRESS_DELAY (1000 ms) only while
     * playing, so polling stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means unknown: the bar gets -1 and the label shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while isPlaying() holds makes each refreshPlaybackUi start at
                    // most one new chain of polls.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls, restores saved state, then either builds the playlist directly or asks
     * the playlist manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442485_activity_title);

        // The controls layout is inflated from a stub; if inflation returns null the stub is
        // hidden instead.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id set in its own layout file.
            musicControlStub.setInflatedId(-1);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // This activity is the click listener for all six buttons; onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Playlist
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Rows are assumed not to change the list's size, so the adapter's own changes do not
        // trigger a relayout of the list.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only looked up if not already set.
        if (stationId == -1) {
            stationId = AppUtils.getStationId(this);
        }

        // A saved track info item means a fetch was running when the state was saved, which lowers
        // the playlist max age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Track info dialog
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastTrackUrl = savedInstanceState.getString(SAVED_TRACK_URL);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_SHOW_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_STREAM);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_POSITION, 0);

            // The saved title text is shown at once, before any service is bound.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(SAVED_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_NEEDED);

            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated screen does not replay the
        // autoplay track; the notification flag is read but not kept.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // resumePending starts false on every create; only the deferred autoplay index can start
        // playback here.
        resumePending = false;

        // The manager is idle, so this screen decides how to get its playlist.
        if (!Audio442485_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442485_track_types, R.array.Audio442485_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist, accepting one up to 24 hours old
                long maxAge = (showingTrackInfo || gettingTrackInfo ? 0 : 24 * 3600 * 1000);
                // Passes 0 instead of 86,400,000 ms when a track info dialog was showing or being
                // fetched.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays; the
                // folder is later used for asset paths and sound settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio442485/playlist_867437_245788_442485";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio442485_track_files, R.array.Audio442485_track_titles, R.array.Audio442485_track_descriptions, R.array.Audio442485_track_types);
                tracks.autoMode = Playlist.AutoMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updateList();
            }
        }
        else {
            // The manager is already busy: a fresh start computes the flags here, a recreated
            // screen keeps the restored ones, and the result arrives through the receiver once
            // onStart registers it.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio442485_track_types, R.array.Audio442485_track_files);
            }
            // Only an expansion shows refresh progress; a running load does not.
            if (Audio442485_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means use the toolbar theme's primary color.
        applyTheme(-1);
    }

    // -1 selects the toolbar theme's color
    private void applyTheme(int selectedColor) {
        // With -1 the color comes from the toolbar theme; a theme id of 0 leaves primaryColor
        // unchanged.
        if (selectedColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            primaryColor = selectedColor;
        }
        // Accent starts equal to primary and is replaced by the theme's secondary color for that
        // primary when a toolbar theme exists.
        accentColor = primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // Play, pause, previous, next and the text labels use the primary color; the shuffle and
        // repeat indicators use the accent until a mode is turned on.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(primaryColor);
        }
        TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    // Swatch color
    private int swatchColor;
    /**
     * A swatch of -1 means none is available and the background is left as it is; the controls are
     * re-themed with selectedColor either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int selectedColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyTheme(selectedColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services once, registers the receivers, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding happens only when neither bound nor already pending, so repeated starts do not
        // stack bindings.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // Player type 0 is the same value the play button and cache-and-play requests send.
            Intent serviceIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no pending flag; cacheBound alone guards against a second bind.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Every filter lists its actions plus the default category; each receiver stays registered
        // until onStop.
        if (audioReceiver == null) {
            String[] actions = new String[] {
                    "com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED",
                    "com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED",
                    "com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED",
                    "com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR"
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            String[] actions = new String[] {
                    "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET",
                    "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR"
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            String[] actions = new String[] {
                    "com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.broadcast.ERROR"
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The services may not be connected yet, in which case this shows the no-track state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Coming back after a stop, an expandable playlist is refreshed according to the manager's
     * last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED re-expands from resources; SAVED reloads a file up to one day old; any
            // other status leaves the playlist as it is.
            PlaylistStatus status = Audio442485_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Max age of one day
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position, player state and current index every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels background work, unbinds both services and unregisters all
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        resetBlink();

        // The save is skipped while the manager is saving or expanding, so two writes of the same
        // file do not overlap.
        if (playlistExpandable) {
            if (!Audio442485_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interrupt stops the reconcile pass at its next cancellation check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBindPending is cleared here too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the screen is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, progress flags and title so onCreate can restore them after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_SHOW_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_TRACK_URL, lastTrackUrl);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the result dialog is showing; otherwise the
        // last value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_STREAM, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(SAVED_PROGRESS_PENDING, progressPending);
        outState.putBoolean(SAVED_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's static playlist with the folder and modes, then asks it to fill the
     * playlist from the resource arrays and save it; the result arrives as an EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442485_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio442485/playlist_867437_245788_442485";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before the service starts because the manager reads the current playlist from this
        // static state.
        Audio442485_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442485_track_files);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442485_track_titles);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442485_track_descriptions);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442485_track_types);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442485_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Progress is shown now and stopped by the EXPANDED or ERROR handling.
        startService(intent);

        startRefreshing();
    }

    // Recycler
    private void updateList() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, which keeps its click
        // and context menu listeners.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio442485
            ));
        }  else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first visible row saved by savePosition, or the top when none was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A deferred autoplay or resume is resolved only once both a playlist and the service
        // exist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist service = audioService.getPlaylist();
                boolean requestedListIsPlaying = playlist.matches(service);

                // A service that is playing, or paused on this same list, keeps its track and the
                // request is dropped; a stopped service, or one paused on another list, plays the
                // requested index.
                if (!audioService.isStopped()) {
                    if (!audioService.isPaused() || requestedListIsPlaying) {
                        autoPlayTrackIndex = -1;
                        resumePending = false;
                    } else {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        resumePending = false;
                    }
                } else {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    resumePending = false;
                }
            } else if (resumePending) {
                // Same rules as above, but a resume always starts from track 0.
                Playlist service = audioService.getPlaylist();
                boolean requestedListIsPlaying = playlist.matches(service);

                if (!audioService.isStopped()) {
                    if (!audioService.isPaused() || requestedListIsPlaying) {
                        resumePending = false;
                    } else {
                        playTrack(0);
                        resumePending = false;
                    }
                } else {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }
    }

    /**
     * Negative positions mean no row and are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Playback
    private void playTrack(int i) {
        // The local current index moves even if the service is not bound, so the row is marked on
        // the next redraw.
        if (playlist != null) {
            this.playlist.setCurrentIndex(i);
        }

        // The track comes from the adapter, so nothing is sent when the adapter or its item at
        // that position is missing.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // The service is handed the playlist first, then started with the play action and
                // the index, so it plays from the list it now holds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", i);
                startService(intent);

                // Clearing the cached title view lets refreshPlaybackUi replace the title with the
                // new track's text.
                titleView = null;

                // If the binding dropped, the play intent is also used to bind again; otherwise
                // the controls refresh at once.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Saved preferences
    private void savePosition() {
        // The first fully visible row is saved, and 0 when none is fully visible.
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    // The player state name and current index are saved only when a playlist
                    // exists.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: share is forced into the toolbar or removed, and refresh is kept
     * only when the playlist is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeping the item lets startRefreshing reach it, and progress requested before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls a three-argument overload of the base class, which is defined outside this class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes every time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave handled false, so the base class also sees them after the mode has
     * changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always shows the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The position is saved first so updateList scrolls back to the same row when the
            // expanded list arrives.
            case R.id.refresh: {
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                // Builds the share text from the service's track when it has one, else from the
                // local current track, else from the app name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Example: no service track but current index 2 shares describeTrack of item
                    // 2.
                    message = describeTrack(playlist.getCurrentItem());
                }
                // An empty message falls back to listening to the app's name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                handled = true;
                break;
            }
            // Both shuffle entries change the mode without a toast, since the menu checkmark
            // already shows it.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat entries only act, and count as handled, when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Stop goes to the service as an intent even though the service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a bound service and a playlist whose content matches the service's; every
     * broadcast handler and control checks this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Context menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag both adds a context menu entry and is checked again when that entry is chosen.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the playlist position as item id and the action as group id, and
        // onContextItemSelected decodes them the same way. Positions outside the list add nothing.
        // The ringtone entry also needs telephony; a remote file gets the cache groups by its cache state.
        if (playlist != null) {
            if (!playlist.isValidIndex(position)) {
                return;
            }
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
            if (selectedItem != null && selectedItem.isCacheable()) {
                // An untracked uri, or no bound cache service, gets the empty record, whose state
                // decides between cancel and download entries.
                CacheItem cached = cacheService != null && cacheService.isTracked(selectedItem.uri) ? cacheService.getItem(selectedItem.uri) : CacheItem.empty();
                if (cacheService != null && cacheService.isStored(selectedItem.uri)) {
                    menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
                } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(MENU_GROUP_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_CACHE, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Decodes the menu item: its id is the playlist position and its group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is passed to the base class untouched.
        if (itemId != -1) {
            int position = itemId;
            int groupId = item.getGroupId();
            switch (groupId) {
                // The item is stored before the progress dialog is shown because onPrepareDialog
                // reads it to start the fetch.
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            trackInfoItem = track;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Setting a sound needs write-settings access first; without it the system
                // settings screen is opened and onActivityResult continues the request.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(REQUEST_CODE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_CODE_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(REQUEST_CODE_ALARM, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_CODE_ALARM, position);
                        }
                    }
                    break;
                }
                // Shares the chosen row's description, or shows an error when the playlist or item
                // is missing.
                case MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Queues a download and plays the track when it finishes, using a play intent
                // wrapped in a PendingIntent.
                case MENU_GROUP_CACHE_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Two fresh request codes keep these PendingIntents apart from earlier
                            // ones, since matching intents with equal request codes and flags 0
                            // return the same token.
                            int sequenceCode = IdGenerator.next();
                            int cacheRequestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = track.title;
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", position);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio442485_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads this
                            // screen's playlist file.
                            Intent loadIntent = Audio442485_PlaylistManager.createLoadIntent(this, "Audio442485_playlist.json");
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, cacheRequestCode, loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, sequenceCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the uri, autoplay on and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                                } else {
                                    Intent queueIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", track.uri);
                                    queueIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(queueIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same routing as above but without autoplay; live streams and uncacheable tracks
                // are skipped.
                case MENU_GROUP_CACHE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                Intent queueIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", track.uri);
                                queueIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the choice does nothing.
                case MENU_GROUP_CANCEL_CACHE: {
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Play and resume both restart the row through playTrack.
                case MENU_GROUP_PLAY: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_RESUME: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of a service playing
                // this list.
                case MENU_GROUP_PAUSE: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                }
                // The current track of this list is sought to 0 and its stored progress reset; any
                // other row only has its stored progress reset when the cache service is bound.
                case MENU_GROUP_REWIND: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;

                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.uriAt(position), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.uriAt(position), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, then either asks for storage access or sets the sound at once.
     */
    private void requestStorageAndSetSound(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage access, a rationale dialog goes first when the system asks for one;
        // otherwise the permission is requested directly with the sound type as request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode so onRequestPermissionsResult
                                // sees the same sound type.
                                ActivityCompat.requestPermissions(Audio442485.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Access is already granted: the sound is set now and the pending request cleared.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending track index chooses the track; the pending request is cleared after any result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Request WRITE_SETTINGS permission for Android Marshmallow and above
    private void requestWriteSettingsAndSet(final int type, int trackIndex) {
        // Stored so onActivityResult can resume the same request after the settings screen.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // Opens the system write-settings page for this package; the answer comes
                        // back with REQUEST_CODE_WRITE_SETTINGS.
                        Intent writeIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeIntent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
                        startActivityForResult(writeIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android M there is no separate grant, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    // Show the track info once it has been fetched
    private void onTrackInfoLoaded(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Clearing the task and item first lets a new request start even before the dialog work
        // runs.
        infoTask = null;
        trackInfoItem = null;
        // The dialog work is posted to the main thread handler, so it runs on the UI thread
        // whichever thread called back.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream; the stream statistics section is filled only when
     * real info arrived.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // The empty marker is compared by reference, so only the object returned by
        // TrackInfo2.empty() counts as no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineFeed = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // Example: item title "Radio" with song "Tune" gives "Radio", two line breaks,
                // then "Tune".
                trackInfoTitle = audioItem.title + lineFeed + lineFeed + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Five lines: online or offline, current and unique listeners, peak, maximum, and
            // bitrate.
            trackInfoShoutcast =
                    getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineFeed +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineFeed +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineFeed +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);

        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Stream info carries no tags, so artist, album and year are always cleared and their
        // sections hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Show the tags read from an asset or remote file (null when none could be read)
    private void onTrackInfoLoaded(AudioItem audioItem, TrackInfo tags) {
        // Artist, album and year go with the item's own title and description; there is no
        // stream section.
        infoTask = null;
        trackInfoItem = null;
        removeDialog(DIALOG_GET_TRACK_INFO);
        trackInfoTitle = audioItem.title;
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = audioItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * A null uri is never new, and any uri different from the last one recorded by the stream
     * error handler is.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastTrackUrl);
    }

    /**
     * Dialogs are built once per id until removeDialog; the inflated view is kept so
     * onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();

                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: the result dialog is filled from the fields, and the progress
     * dialog starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, line and text are shown together when its text is non-empty
            // and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the no-title string instead of an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out and the
                        // offset can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch for the stored item.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // A live stream is queried only when its uri differs from lastTrackUrl; otherwise
                // the dialog opens at once with no stream info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // Success goes to the TrackInfo2 overload, which posts the dialog work to
                        // the main thread.
                        StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo) {
                                onTrackInfoLoaded(audioItem, trackInfo);
                            }

                            // A stream without statistics (-3, -1) is not asked again.
                            @Override
                            public void onError(String url, int code) {
                                if (code == -3 || code == -1) {
                                    lastTrackUrl = url;
                                }
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        onTrackInfoLoaded(audioItem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = audioItem;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            onTrackInfoLoaded(audioItem, trackInfo);
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when it is set, for
                    // example folder "a" and uri "b.mp3" give "a/b.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String assetFilename = audioItem.uri;
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                assetFilename = assetFolderName + "/" + assetFilename;
                            }
                            AssetFileDescriptor assetInfo = Audio442485.this.getAssets().openFd(assetFilename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetInfo});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the progress
                            // dialog is removed on the next main thread pass.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other non-stream track has its tags read from its uri by a
                        // StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no item to fetch the progress dialog is removed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Back from the system settings screen: a granted permission resumes the pending request
     * through the storage check, and a refused one drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True unless the phone type is NONE; it is also true when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone for ringtones; only then is the set-sound service started.
     */
    private void setTrackAsSound(int trackNumber, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackNumber)) {
                    audioItem = playlist.getItem(trackNumber);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only ringtones need one.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are named; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Formats a track for sharing, wrapped in the listening-to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
                // 1999)"; the shareable uri follows after a space.
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }
                // Shareable uris are appended so the shared text can point at the track.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else {
                // Without a title the uri alone is used, and with neither the listening-to text
                // gets an empty name.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play sends the playlist's current index, or 0 without a playlist, after
                    // handing the playlist to the service.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it plays this list; otherwise
                // only the local index moves and the rows are redrawn.
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (playingCurrentPlaylist) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (playingCurrentPlaylist) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even when there is no item, so a stop cancels a recorded request
     * too.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Rebinds the seek bar and labels to the service, looking the seek bar up again on every call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this list the controls show an empty, disabled state and
            // the rows are redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no text is stored,
                    // or the no-track text is showing, so error and status messages stay.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress poll, which stops itself when
                        // playback ends.
                        seekBar.postDelayed(progressRunnable, PROGRESS_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call; user drags seek only when this list
                // is playing, but always update the time label.
                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(changeListener);

                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    // Load playlist from a saved file
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the saved playlist file no older than maxAgeMillis; the answer
        // arrives as a LOADED or NOT_LOADED broadcast.
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.action.LOAD", null, this, Audio442485_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442485_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Save playlist to file
    private void savePlaylist() {
        // The manager writes whatever playlist it holds in its static state, so the local playlist
        // is set there before the service starts.
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.action.SAVE", null, this, Audio442485_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442485_playlist.json");
        Audio442485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Show play button
    private void setPlayPauseVisible(boolean playing) {
        // Exactly one of play and pause is shown; pause only appears while playing this screen's
        // list.
        boolean paused = true;

        if (playing && isPlayingCurrentPlaylist()) {
            paused = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shuffle on tints the indicator with the primary color; any other mode resets the icon and
     * tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The SHUFFLE case keeps the current drawable and only changes its tint.
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the primary tint,
     * OFF and others the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One toast is reused, so rapid button presses replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Track index from the starting intent to play once the service and playlist are ready; -1
     * means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // UI functions
    private void setTotalTime(String time) {
        // The view is looked up lazily and kept, so a missing view just means no text is set.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; resetBlink only acts once this view has been found.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no view exists yet, so the title survives recreation
     * through the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Falls back to a fresh lookup when onStop has cleared the cached seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blinker that toggles the current time label.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time view found first; stopping also forces the label visible so it is never left
     * hidden after a blink.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
