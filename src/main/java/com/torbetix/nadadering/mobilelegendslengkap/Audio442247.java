/*
 * Shows one list of audio tracks, plays it through a bound player service and mirrors that
 * service's state in a bar of play, pause, seek, shuffle and repeat controls. The list is built at
 * once from resource arrays or requested from a playlist manager service, whose local broadcast
 * later replaces the playlist field and the adapter's data. onStart binds the player and cache
 * services and registers three local receivers, and onStop undoes that, so these fields are
 * checked before most uses. Play requests made before binding wait in autoPlayTrack and
 * playFromStart.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the control buttons and as the row click and row context menu
 * listener the PlaylistAdapter calls back, so button, row and row-menu input all arrive at methods
 * of this class.
 */
public class Audio442247 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so one resolver is shared by every instance; isParentReachable passes it this
     * activity and a fixed key string.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Null until cacheConnection connects; CacheSyncTask and the context menu handlers check it
     * and, where they can, fall back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a non-null field means that receiver is currently registered with
     * broadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate; every receiver here is registered with it, so only local broadcasts sent
     * inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Guards bindService in onStart together with bindingPending; set when the player connection
     * fires and cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread when the player binding completes. It first redraws the
        // controls, then reconciles the two lists: a service without a list is given this one, and
        // a service holding a matching list has its instance adopted here so both sides share one
        // object with one current index and shuffle order. Deferred play requests run last,
        // because playTrack needs audioService set and the list settled.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the player service; unwrap the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The code below tests audioService for null before each use, so the callback copes
            // with an empty reference.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // Matches the Paused branch of AudioServiceReceiver, so binding to a player paused on
            // this list shows the same blinking time.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                // An empty service list counts the same as none. startPosition 0 and autoplay off
                // leave the service holding the list without starting playback on its own.
                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // matches compares lists rather than object identity; on a match the field is
                    // replaced by the service's object, so later index changes made by either side
                    // are seen by both.
                    if (playlist.matches(newList)) {
                        playlist = newList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter still points at the list built before binding, so it is
                        // switched to the adopted instance to draw the service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio442247.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                }

                // autoPlayTrack comes from the launching intent and takes precedence over
                // playFromStart; both are reset after use so a later connection does not start the
                // track again. Example: an AutoPlayTrack extra of 2 plays row 2 here and sets
                // autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }

            // Both getters read the saved preference first, so the indicators show the user's last
            // choice even when the service's list holds a different mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible and inverts timeVisible,
     * so repeated runs make the time blink while playback is paused; stopTimeBlink halts it and
     * forces the view visible. Starting from timeVisible false, the first run hides the time and
     * the second shows it again.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Pulls the player position once per second while the service reports playing. A position of
     * -1 means the player has none, and the time label then reads 0:00. The runnable reposts
     * itself through seekBar, so the loop ends once playback stops, the service reference is null,
     * or onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // postDelayed on the seek bar queues the next tick on the main thread 1000 ms
                    // later; nothing reposts once isPlaying is false.
                    if (audioService.isPlaying()) {
                        // keep updating while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings the cache record of every track in the list in line with the
     * files on disk and with what the player is doing, and reports whether any record changed. The
     * activity field must be set before execute, as cacheConnection does, and the task reads the
     * activity's fields from its worker thread.
     */
    class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio442247 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;

            // With no cache service there is nothing to reconcile and the task returns false, so
            // onPostExecute does not redraw.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When deleteWhenSkipped is false no track keeps or gains a flag: flagged records
                // are cleared and unflagged downloaded ones fall back to NONE below.
                boolean deleteWhenSkipped = CacheSettings.isAvailable();
                // When set, QUEUED records are handed to the cache service again in the loop
                // below.
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                // With a bound player the pass also corrects playing and streaming states; the
                // branch further down, taken without a player, handles only flags and downloaded
                // records.
                if (activity.audioService != null) {
                    // Sync everything based on whether we're playing this audio activity
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, curItem is a placeholder from
                    // AudioItem.empty(), and isCurrentPlaylist false keeps every track of this
                    // list out of the current-track rules below.
                    AudioItem curItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    updated = false;
                    int cnt = activity.playlist.size();
                    // The loop checks isCancelled on every track so the cancel from onStop ends
                    // the pass early.
                    for (int ii = 0; ii < cnt && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(curItem);

                            // Only URIs the cache already tracks have a record to correct;
                            // untracked tracks go straight to the current-track check further
                            // down.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flag survives only while deleteWhenSkipped holds, the record
                                // names a file and that file exists; otherwise it is cleared and
                                // the list needs a redraw. Keeping a flag changes nothing, so
                                // updated stays as it was.
                                if (cacheItem.flagged) {
                                    boolean flagged = false;
                                    if (deleteWhenSkipped &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        // make sure the file really exists before we keep the flag
                                        File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            flagged = true;
                                        }
                                    }

                                    if (!flagged) {
                                        // file DOESN'T really exist, clear the flag
                                        activity.audioCacheService.setFlagged(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged downloaded record is flagged when its file
                                    // exists and deleteWhenSkipped holds, and otherwise reset to
                                    // NONE; either way updated becomes true. Example: setting on
                                    // and file present gives a flagged record, setting off gives
                                    // NONE even when the file exists.
                                    boolean flagged = false;
                                    if (deleteWhenSkipped &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        // make sure the file really exists before we set the flag
                                        File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            flagged = true;
                                        }
                                    }

                                    if (flagged) {
                                        // Mark for later cleanup
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus
                                                (uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state tested here is the one on the cacheItem fetched at the
                                // top of this track's step.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only for cacheable items that are
                                // not live streams.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    // Should be downloading, so start the download again
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Stopped
                                    if (!isCurrentItem || !isCurrentPlaylist) {
                                        // A PLAYING or STREAMING record on a track that is not the
                                        // player's current one, or that belongs to a list the
                                        // player is not playing, is marked STOPPED.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The player's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a player that is neither playing nor paused
                            // leaves the record untouched here.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus
                                                (uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus
                                                (uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service yet: only fix up flags and downloaded states, since we don't
                    // know what is currently playing.
                    updated = false;
                    int cnt = activity.playlist.size();
                    for (int ii = 0; ii < cnt && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    // File is flagged, set it to false if necessary
                                    boolean flagged = false;
                                    if (deleteWhenSkipped &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        // make sure the file really exists before we keep the flag
                                        File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            flagged = true;
                                        }
                                    }

                                    if (!flagged) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file should be flagged
                                    boolean flagged = false;
                                    if (deleteWhenSkipped &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        // make sure the file really exists before we set the flag
                                        File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            flagged = true;
                                        }
                                    }

                                    if (flagged) {
                                        // Mark for later cleanup
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }

            // updated is false whenever the playlist or the cache service was null at the start.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. Any row may have changed, so the whole list is redrawn, but
         * only when the pass finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Latest sync pass; a new one starts on each cache connection and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set by playerConnection and set to null only in onDestroy, so between onStop and the next
     * connection it may still refer to a service this activity has unbound from.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On each cache binding the service is pointed at its shared store, this activity's own
        // cache file is merged in, and a sync pass is started.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Switch to our database
            audioCacheService.switchTo("audio_cache.dat");

            // The per-activity file is merged after the switch, so its entries go into the store
            // just selected.
            audioCacheService.loadAndMerge("Audio442247_cache.dat");

            // Bring the list's cache entries in line with the files and the player
            cacheTask = new CacheSyncTask();
            // The task reads all its inputs through this field, so it must be set before execute.
            cacheTask.activity = Audio442247.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops any pending action together with the binding.
            pendingAction = null;
        }
    };

    /**
     * Delegates to the shared static resolver; the string argument is passed as given.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The names come from a string-array resource, so the list is fixed at build time.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Root of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads its
     * scroll view's position while the dialog shows.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved with the instance state and reapplied by
     * onPrepareDialog; 0 shows the top.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by onTrackInfoLoaded, saved and restored with the instance state,
     * and written into the dialog by onPrepareDialog, which hides any section whose string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running; saved as a parcelable so a recreated activity knows a
     * lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * URI that isNewHtml compares against; a live stream with this URI gets empty info instead of
     * a new lookup. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Lookup task in flight, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask pendingTask;

    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onCreate loads, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play row 0 once the service and list are ready; consumed by onServiceConnected or
     * refreshAdapter.
     */
    private boolean playFromStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null while the menu is not built or has no refresh
     * item; expanding its action view shows the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the busy indicator made before the menu existed;
     * onCreateOptionsMenu replays it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set from playlistIsExpandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be shown; cleared by its OK button and by cancelling
     * it.
     */
    boolean showingTrackInfo;

    /**
     * The list this activity shows. It may be replaced by the service's instance or by the
     * manager's loaded or expanded list, and refreshAdapter has to run after such a swap for the
     * rows to follow.
     */
    private Playlist playlist;
    private ActionTask pendingAction;
    /**
     * These views are looked up lazily; onStop nulls seekBar and trackTitleView so a restart finds
     * them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int swatchColor;
    /**
     * -1 means not yet set; onCreate fills it once, and the share actions pass it to
     * AppUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * Sound type and row of a pending set-as-sound request, carried through the permission dialogs
     * and the system settings screen; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several handlers
     * compare it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Tints for the controls; applyToolbarColors overwrites both from the theme or the toolbar
     * swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set before bindService and reset in onStop, so onStart does not bind again while a
     * connection is still on its way.
     */
    private boolean bindingPending = false;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blinker applies to the current-time view.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the track
     * info result, run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_INFO_PROGRESS_DIALOG = 3;

    /**
     * An argument of -1 takes activeColor from the toolbar theme's primary color; any other value
     * is used as is. inactiveColor is the theme's secondary color derived from activeColor, or
     * activeColor itself when no toolbar theme is set. Main controls and times take activeColor;
     * shuffle and repeat start in inactiveColor, and the indicator updaters switch them to
     * activeColor when a mode is on.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            // If no toolbar theme is set, activeColor keeps its previous value.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Play/Pause buttons
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Prev/Next buttons
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle/repeat icons
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The layout set here holds the controls stub, the recycler and the ad container that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved state, then either waits on a busy playlist manager, asks
     * it to load, or builds the list directly, before setting the volume keys, loading the ad and
     * colouring the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442247_activity_title);

        boolean wasShowingTrackInfo = false;

        // Add the "bottom" toolbar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With -1 as inflated id the inflated root keeps the id from its own layout, which
        // onToolbarSwatchReady later looks up as the controls container. If inflation yields no
        // view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Init play/pause
        if (playButton == null) {
            // The buttons may already be set, so they are looked up only when null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev/Next buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle/repeat buttons
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several handlers, so the layout
        // must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes in adapter content do not alter its own size.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
        layoutManager = (LinearLayoutManager) lm;

        if (themeColor == -1) {
            themeColor = com.torbetix.nadadering.mobilelegendslengkap.AppUtils.getStationId(this);
        }

        // A saved state means recreation, so fields come from the bundle; the keys match
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as showing track info, which makes the load below pass a
            // maximum age of 0.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Start playing selected track
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFromStart = false;

        // Playlist manager service
        if (Audio442247_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable
                        (this, R.array.Audio442247_track_types, R.array.Audio442247_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Shows the busy indicator now, or remembers to once the menu exists.
            if (Audio442247_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        } else {
            // With the manager idle, an expandable list is loaded from its saved file; otherwise
            // the list is built here from the resource arrays and shown at once.
            playlistIsExpandable = Playlist.isExpandable
                    (this, R.array.Audio442247_track_types, R.array.Audio442247_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // maxAge is in milliseconds: 0 when track info was or is being shown, otherwise
                // 86400000, which is 24 hours; the manager receives it as MAX_AGE_MILLISECS.
                long maxAge = showingTrackInfo || wasShowingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442247/playlist_867437_245788_442247";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio442247_track_files,
                        R.array.Audio442247_track_titles, R.array.Audio442247_track_descriptions,
                        R.array.Audio442247_track_types);
                // The built list starts with the modes saved in preferences and is tagged with
                // this class name.
                tracks.autoMode = Playlist.AutoMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }

        // Set this here in the activity so we can always count on
        // getting it for volume controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current display rotation
        Display display = ((WindowManager) getSystemService
                (Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationIndex = display.getRotation();
        }

        // -1 means no swatch yet, so the theme colors are used.
        applyToolbarColors(-1);
    }

    private int displayRotationIndex = -1;
    /**
     * Row to play once the service and list are ready, from the AutoPlayTrack extra; -1 means
     * none.
     */
    private int autoPlayTrack = -1;

    /**
     * A background of -1 means no swatch, and the controls keep their background. The foreground
     * goes to applyToolbarColors, where -1 also falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;

            // Use the swatch color as the background of the player controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * Builds the key audio_event from a lowercased literal.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the receivers, skipping each step whose flag or field
     * shows it already done. updatePlaybackUi runs with whatever audioService holds now and runs
     * again when the player connection fires.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindingPending is set before bindService so a later onStart before the connection
        // arrives does not bind again; the START action with player type 0 is the intent the
        // service is bound with.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent
                    ("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra
                    ("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already bound; its connection then starts
        // a sync pass.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The actions listed here are the ones AudioServiceReceiver handles; an action missing
        // from the filter never reaches it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction
                    ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction
                    ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction
                    ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction
                    ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receives the outcome of SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction
                    ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's load, save, expand and error results for this activity's list.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.torbetix.nadadering.mobilelegendslengkap."+
                            "Audio442247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction
                    ("com.torbetix.nadadering.mobilelegendslengkap."+
                            "Audio442247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction
                    ("com.torbetix.nadadering.mobilelegendslengkap."+
                            "Audio442247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction
                    ("com.torbetix.nadadering.mobilelegendslengkap."+
                            "Audio442247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction
                    ("com.torbetix.nadadering.mobilelegendslengkap."+
                            "Audio442247.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only expandable lists are rechecked. A manager reporting EXPANDED is asked to expand again,
     * and a SAVED list is reloaded with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();

            // In case it changed from under us
            PlaylistStatus status = Audio442247_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Saves the scroll position and the list's state on every pause, so refreshAdapter can scroll
     * back when the list is rebuilt.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in order: stop the blink, save an expandable list, cancel the sync pass,
     * unbind both services, unregister the receivers, forget cached views and hide the busy
     * indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopTimeBlink();

        // The save is skipped while the manager reports saving or expanding.
        if (playlistIsExpandable && !Audio442247_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) may interrupt the worker; the loop also checks isCancelled for each
            // track.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindingPending is reset with serviceBound so the next onStart binds again.
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references to any views so we will reacquire them when restarting.
        trackTitleView = null;
        seekBar = null;

        // The menu item may be rebuilt later, so the indicator is hidden and no deferred request
        // is kept.
        collapseRefreshAction();
    }

    /**
     * Cancels any running track info lookup and drops the item and service references before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks a configuration change before the base class builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. GettingTrackInfo is written only while a lookup runs and
     * TrackInfoScrollY only while the dialog shows; a missing key reads back as null or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the track arrays into a full list and save the result. A
     * list built from an expander with only path, modes and class name set becomes the manager's
     * current playlist first, then the resource ids and file name go in the intent; the result
     * arrives later as PLAYLIST_EXPANDED or ERROR, with the busy indicator shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent
                ("com.torbetix.nadadering.mobilelegendslengkap."+
                        "Audio442247.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio442247_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442247/playlist_867437_245788_442247";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio442247_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442247_track_files);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442247_track_titles);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442247_track_descriptions);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442247_track_types);
        intent.putExtra
                ("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                        "Audio442247_playlist.json");
        intent.putExtra
                ("com.torbetix.nadadering.mobilelegendslengkap."+
                        "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its list, scrolls back to the saved
     * row, and carries out a deferred play request if the service is bound. A deferred play starts
     * only when the service is stopped or paused on another list, so a list already playing or
     * paused here is not interrupted; the request is dropped either way. Example: autoPlayTrack 3
     * while the service is paused on this list plays nothing and resets it to -1.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter;

        if (this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio442247);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = this.recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // Restore previous scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Row saved by saveListPosition in the activity's own preferences; 0 when none was saved.
        if (prefs != null) {
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Check to see if this playlist is already playing.
                Playlist currentPl = audioService.getPlaylist();
                boolean currentPlaylist = playlist.matches(currentPl);
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFromStart = false;
            } else if (playFromStart) {
                // Now that we have refreshed the adapter we can play the first track in the list.
                Playlist currentPl = audioService.getPlaylist();
                boolean currentPlaylist = playlist.matches(currentPl);
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                playFromStart = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list to the chosen row, hands the whole list to the service and starts its play
     * action with that row as TRACK_INDEX. Nothing is played while audioService is null or the
     * adapter returns no item for the row. Nulling trackTitleView makes updatePlaybackUi take the
     * service's now-playing text as title.
     */
    private void playTrack(int which) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra
                    ("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", which);
            startService(intent);
            trackTitleView = null;

            // If the binding was dropped, the same play intent is used to bind again; otherwise
            // the controls are redrawn at once.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this fixed-name file, apart from getPreferences, which
     * holds the activity's scroll row and list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's list, the indicator and the preferences, in
     * that order, and shows toastText unless it is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The activity's list is reshuffled whenever SHUFFLE is chosen. The service's list is
     * reshuffled only when matches reports a different list, or when the activity has none,
     * so one list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPl = audioService != null ? audioService.getPlaylist() : null;
        if (currentPl != null) {
            currentPl.shuffleMode = mode;

            // Reinitialize shuffle, but ONLY if this activity's playlist and the service's
            // playlist are NOT the same.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // Are they the same playlist?
                    if (!currentPl.matches(this.playlist)) {
                        currentPl.shuffle();
                    }
                } else {
                    // activity playlist is null, so init shuffle
                    currentPl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preferences win, with OFF as their default; the list, then the service, then OFF are used
     * only when preferences are unavailable. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // First try getting it from prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString
                    ("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        // If that didn't work, get it from the playlist or, at least, the service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // First try getting it from prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString
                    ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        // If that didn't work, get it from the playlist or, at least, the service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442247_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, with RecyclerView.NO_POSITION turned into 0, plus the
     * list's player state name and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save scroll position
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows share as an action with its own icon when enabled, keeps the refresh item only when
     * needRefreshAction holds, and replays a busy indicator requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Show the share item as an action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // No share item
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before expandRefreshAction so the request expands the item
        // instead of being deferred again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Checks the radio entry for the current modes each time the menu opens. Example: a saved
     * ONE_TRACK checks repeat_mode_single; any shuffle mode other than SEQUENTIAL checks
     * shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Handles refresh, share, go-to-current, mode choices and stop. Any item left with result
     * false is passed to the base class as well, which includes both shuffle entries and the
     * repeat entries when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                // With a track loaded in the service, the text is the listening_to string around
                // its title, unless that title is empty or the no_track text, plus the track's URI
                // when it may be shared. Without one, the activity's current row is described
                // instead. If nothing is found, the app's name is shared.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += streamItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(item2);
                    }
                }

                String defaultText = "";
                if (nowPlayingText.length() == 0) {
                    defaultText = getString(R.string.listening_to,
                            com.torbetix.nadadering.mobilelegendslengkap.AppUtils.getAppName(this, themeColor));
                }

                String shareText;
                if (nowPlayingText.length() == 0) {
                    shareText = defaultText;
                } else {
                    shareText = nowPlayingText;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                result = true;
                break;
            case R.id.goto_current_track:
                // Shows a fixed message and does not scroll.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * matches decides, so a matching list object loaded elsewhere counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Result callback of the track info lookups. It clears the pending lookup at once, then on the
     * main thread closes the progress dialog, fills the dialog strings and opens the track info
     * dialog at its top. With empty info only the item title is shown; otherwise the song title
     * follows the item title after a blank line, and five lines of stream statistics come from
     * string resources. Artist, album and year are blanked so those sections stay hidden.
     */
    void onTrackInfoLoaded(final AudioItem item,
                                   final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_INFO_PROGRESS_DIALOG);

                    // Identity with the empty instance counts as no info.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    separator + separator +
                                    trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                        separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                        separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                        separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The helpers' steps around the track info dialog, as onTrackInfoLoaded takes them: the lookup
     * is over, the dialog opens at its top, and nothing else needs refreshing.
     */
    void hideTrackInfoRunnable() {
        pendingTask = null;
        pendingItem = null;
    }

    void setupTrackInfoRunnable() {
        trackInfoScrollY = 0;
    }

    void setupTrackInfoSatisfaction() {
    }

    /**
     * Builds the menu for one row. Every entry uses the row position as its item id and the action
     * as its group id, which is how onContextItemSelected tells row and action apart. Nothing is
     * added for an index outside the list, and the ringtone entry appears only on a device with
     * phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int which) {
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem curItem = playlist.getItem(which);
            if (curItem != null) {
                menu.setHeaderTitle(curItem.title);
                menu.add(6, which, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, which, 0, R.string.audio_context_menu_share);
            }
            // A remote file is downloaded and played (group 11) or saved in the cache (12), its download
            // cancelled while under way (13), or deleted from the cache once stored (19)
            if (curItem != null && curItem.isCacheable()) {
                // A track the cache does not track is checked through CacheItem.empty(), and
                // without a bound cache service isStored is not asked at all.
                CacheItem cached = audioCacheService != null && audioCacheService.isTracked(curItem.uri)
                        ? audioCacheService.getItem(curItem.uri) : CacheItem.empty();
                if (audioCacheService != null && audioCacheService.isStored(curItem.uri)) {
                    menu.add(19, which, 0, R.string.audio_context_menu_delete_from_cache);
                } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, which, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, which, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, which, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id set in
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the base class; every
     * handled group returns true even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // For groups 1 to 3 the sound type passed on equals the group number. When system
                // settings are already writable the storage step comes next; otherwise the
                // settings screen comes first and onActivityResult resumes with the storage step.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(USE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(USE_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(USE_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(USE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(USE_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(USE_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Shares the chosen row's text from buildNowPlayingText, or the app name when that
                // text is empty, and shows an error toast when the row or the list is missing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null) {
                                String nowPlayingText = buildNowPlayingText(item2);
                                String shareText = "";
                                if (nowPlayingText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            com.torbetix.nadadering.mobilelegendslengkap.AppUtils.getAppName(this, themeColor));
                                } else {
                                    shareText = nowPlayingText;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info
                case 6:
                    // Opening the progress dialog starts the lookup: onPrepareDialog reads
                    // pendingItem and launches the task.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingItem = item2;
                            showDialog(GET_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                // Download into the cache and play when done
                case 11:
                    // Builds a PLAY PendingIntent that is handed to the cache with the download,
                    // carrying the row, player type 0, the list id, the manager's action prefix,
                    // the title when present, and a second PendingIntent wrapping the manager's
                    // load intent for the saved list file.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isCacheable()) {
                            if (!item2.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // because PendingIntents whose request code and intent match are
                                // treated as one and would share extras.
                                int cachePlayRequestId = IdGenerator.next();
                                Playlist pl = playlist;
                                String title = item2.title;
                                Intent playIntent = new Intent
                                        ("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY",
                                                null, this, AudioService.class);
                                playIntent.putExtra
                                        ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                "extra.TRACK_INDEX", position);
                                playIntent.putExtra
                                        ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                "extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    playIntent.putExtra
                                            ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                    "extra.PLAYLIST_ID", pl.id);
                                }
                                playIntent.putExtra
                                        ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                "extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio442247_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra
                                            ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                    "extra.TITLE", title);
                                }

                                Intent loadIntent = Audio442247_PlaylistManager.createLoadIntent
                                        (this, "Audio442247_playlist.json");
                                playIntent.putExtra
                                        ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                "extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(),
                                                        loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService( this, cachePlayRequestId, playIntent, 0);
                                if (pendingIntent == null) {
                                    Toast.makeText(this, getString
                                            (R.string.error_unable_to_start_audio_service),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // A bound cache service queues the download directly;
                                    // otherwise AudioCacheService is started with the URI,
                                    // autoplay on and the play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload
                                                (item2.uri, false, true, pendingIntent);
                                    } else {
                                        // use a service to load it
                                        Intent intent = new Intent
                                                ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                        "AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra
                                                ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                        "extra.FROM_URI", item2.uri);
                                        intent.putExtra
                                                ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                        "extra.AUTOPLAY", true);
                                        intent.putExtra
                                                ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                        "extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                // Download into the cache only
                case 12:
                    // Same routing as group 11 but with autoplay off and no play request.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isCacheable()) {
                            if (!item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri);
                                } else {
                                    // use a service to load it
                                    Intent intent = new Intent
                                            ("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra
                                            ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                    "extra.FROM_URI", item2.uri);
                                    intent.putExtra
                                            ("com.torbetix.nadadering.mobilelegendslengkap."+
                                                    "extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancel a download
                case 13:
                    // Cancelling needs the bound cache service; without one the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Play
                case 14:
                    // Play entries behave like a row click.
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current one.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Reset the playback position
                case 18:
                    // When the row is the current one of the playing list, the player seeks to 0
                    // and the stored progress is cleared; otherwise only the stored progress is
                    // cleared, leaving playback alone. Either way the rows are redrawn. Nothing
                    // happens while audioService is null, even for a row that is not playing.
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.uriAt(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            // Just set position to zero. Don't affect playing track, if any.
                            audioCacheService.setProgress2(playlist.uriAt(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete from the cache
                case 19:
                    // Deletes through the bound cache service, or by starting it with a DELETE
                    // intent when unbound.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(item2.uri);
                            } else {
                                // use a service to delete it
                                Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Second step of setting a sound. Without the storage permission a rationale dialog or a
     * direct request follows; with it the sound is set at once and the pending request cleared.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        // The type doubles as the permission request code, and the stored row lets the dialog and
        // onRequestPermissionsResult finish the request later.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the
            // explanation dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission from the dialog
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio442247.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have permission
            switch (type) {
                case USE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case USE_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case USE_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the pending row as the sound type named by the request code when the first result is
     * granted, then clears the pending request whatever the outcome; unknown codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case USE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case USE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case USE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of setting a sound when system settings are not writable. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there; any
     * other answer or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        int requestCode = 50;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
                        startActivityForResult(intent, requestCode);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API level 23 the WRITE_SETTINGS permission is granted at install time, and
     * Settings.System.canWrite exists only from 23 on.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT < 23) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission. If settings
     * became writable and a request is still pending, the flow moves on to the storage permission;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a valid row that is not a
     * live stream, and phone service for a ringtone, and shows a toast naming the problem
     * otherwise. SetRingtoneService receives the item, the list's folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString
                                (R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are named; any other value throws, so callers
     * must pass one of them.
     */
    private String getSoundTypeName(int soundType) {
        String result;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * These values serve as sound types, as context menu group ids 1 to 3 and as permission
     * request codes.
     */
    private static final int USE_RINGTONE = 1;
    private static final int USE_NOTIFICATION_SOUND = 2;
    private static final int USE_ALARM_SOUND = 3;

    /**
     * Puts album, artist and year in parentheses after the title, joined by commas and skipping
     * empty parts, adds the URI when the item allows sharing it, and wraps the result in the
     * listening_to string. Example: title Intro, album Live and artist Band give Intro (Live,
     * Band); with only the artist it is Intro (Band). An item without a title is described by its
     * URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;

                boolean addAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean addArtist = artistName != null && artistName.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                if (addAlbum || addArtist || addYear) {
                    nowPlayingText = title + " (";
                    if (addAlbum) {
                        nowPlayingText += albumTitle;
                        if (addArtist) {
                            nowPlayingText += ", " + artistName;
                        }
                        if (addYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (addArtist) {
                        nowPlayingText += artistName;
                        if (addYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (addYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Routes the control bar buttons by view id; shuffle toggles with a toast, and repeat steps
     * through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Playing from the bar gives the service this activity's list, even when
                        // it was playing another, and starts the list's current row, or row 0
                        // without a list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra
                                ("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra
                                ("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service plays another list, prev and next only move this list's
                    // own cursor and redraw the rows; no playback starts.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap,
                    // each with its own toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mirrors player broadcasts in the controls, but only while the service plays this activity's
     * list; broadcasts arriving while another list plays are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateNow = intent.getStringExtra
                        ("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
                // player type contained in broadcast (unused, for now)
                intent.getIntExtra
                        ("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

                // valueOf expects the exact name of a PlaybackState constant in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateNow)) {
                    case Stopped:
                        // seekBar may be null after onStop, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);
                        // stopTimeBlink leaves the time visible. Only the Paused state starts
                        // blinking.
                        stopTimeBlink();
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the upcoming title and the pause button, with the time and
                    // seek position reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // Playing redraws the whole bar, which queues a new position update when the
                    // service reports playing.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;
                }

                // Rows are redrawn after every state change so the list marks the current track's
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown as is.
                if (seekBar != null) {
                    int progress = intent.getIntExtra
                            ("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra
                                ("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // player is stopped blanks the title instead, unless the title already reads
                // no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message changes nothing.
                String err = intent.getStringExtra
                        ("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the new playlist to the service, keeping the current track if the service
    // is already playing the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();

                // When the service already holds the activity's own list object nothing needs
                // matching. Otherwise a service list that does not match the new one is left alone
                // and the method returns before the hand-over.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the track currently playing in the new playlist
                    int idx = servicePlaylist.getCurrentIndex();
                    // The service list's current index is trusted only if its item is the track
                    // actually playing; otherwise that track is searched in the new list by item
                    // and then by URI. Example: index 4 whose item differs from getCurrentItem
                    // leads to indexOf on the new list, and on -1 to indexOfUri.
                    if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem realItem = audioService.getCurrentItem();
                        if (realItem != null) {
                            idx = newPlaylist.indexOf(realItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(realItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's list while keeping
     * the saved modes, NOT_LOADED starts an expansion instead, and an expansion error hides the
     * busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean plChanged = false;
                // plChanged can only become true when audioService is non-null, so the service
                // calls it guards do not meet a null reference.
                if (audioService != null) {
                    Playlist newList = audioService.getPlaylist();
                    plChanged = newList == null || newList.matches(playlist);
                }

                // Modes are read before the swap so the adopted list keeps the user's choices.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                // Take over the playlist the manager loaded
                Playlist loadedPlaylist = Audio442247_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (plChanged) {
                        // Sync service with refreshed playlist, if it changed.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // Same check as in onServiceConnected: a player paused on the adopted list
                    // restarts the blinking time.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean plChanged = false;
                if (audioService != null) {
                    Playlist newList = audioService.getPlaylist();
                    plChanged = newList == null || newList.matches(playlist);
                }

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                // Take over the playlist the manager expanded
                Playlist expandedPlaylist = Audio442247_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (plChanged) {
                        // Sync service with refreshed playlist, if it changed.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The busy indicator is hidden even when the manager had no list to hand over.
                collapseRefreshAction();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra
                                ("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Expands the refresh item's action view now if the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the busy indicator if the menu exists and cancels any deferred request.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. Without a service, or while it plays another list,
     * the bar is reset: seek disabled at 0, both times 0:00, the no_track title, the play button
     * and no blink. Otherwise the seek range and times come from the service, the title is set if
     * still unset, position updates start while playing, and a seek listener is attached.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                // Media player doesn't exist or isn't playing current song
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view yet, no status text,
                    // or the no_track placeholder, so an error or status text set by a broadcast
                    // stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means none and shows as 0:00; a duration of -1 is shown the
                    // same way.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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

                    // Each call made while playing queues another run of progressUpdater.
                    if (audioService.isPlaying()) {
                        // keep updating while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Only drags by the user seek; setProgress calls from this class report
                        // false here, so the position updates do not seek the player back. The
                        // list is checked at drag time because the service may have switched lists
                        // since the listener was attached.
                        if (b) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows while playing and the play button otherwise.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved list file, passing the maximum age in milliseconds; the
     * answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent
                ("com.torbetix.nadadering.mobilelegendslengkap."+
                        "Audio442247.PlaylistManager.action.LOAD", null, this,
                        Audio442247_PlaylistManager.class);
        intent.putExtra
                ("com.torbetix.nadadering.mobilelegendslengkap."+
                        "PlaylistManager.extra.FILENAME", "Audio442247_playlist.json");
        intent.putExtra
                ("com.torbetix.nadadering.mobilelegendslengkap."+
                        "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the list itself reaches the manager through
     * setCurrentPlaylist, which therefore runs before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent
                ("com.torbetix.nadadering.mobilelegendslengkap."+
                        "Audio442247.PlaylistManager.action.SAVE", null, this,
                        Audio442247_PlaylistManager.class);
        intent.putExtra
                ("com.torbetix.nadadering.mobilelegendslengkap."+
                        "PlaylistManager.extra.FILENAME", "Audio442247_playlist.json");
        Audio442247_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible afterwards. The pause button shows only when
     * visible is true and the service plays this list; every other case shows play. The buttons
     * are looked up lazily.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (visible && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in inactiveColor; SHUFFLE keeps
     * whatever icon is set and tints it activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Fallback
                    button.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon ending in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeResId(this,
                            R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Fallback
                    image.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty messages. The toast is created once and its text replaced, so rapid
     * taps update a single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so later comparisons see the intended
     * text.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            this.trackTitleView.setText(message);
        }
    }

    /**
     * Leaves the time visible after stopping, and does nothing while the current-time view has not
     * been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels the lookup and
     * removes the dialog so the next showDialog builds it afresh. The track info dialog keeps its
     * inflated view in trackInfoView for onPrepareDialog to fill, and OK or cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case GET_INFO_PROGRESS_DIALOG:
                dialog = new ProgressDialog(Audio442247.this);
                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel acts only while a task is pending; a dialog cancelled after
                        // the result arrived is left as is.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For the track info dialog it writes the saved strings into the
     * view; for the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView ti = (TextView) trackInfoView.
                        findViewById(R.id.title_text);
                if (ti != null) {
                    // An empty or null title reads as track_has_no_title.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        ti.setText(trackInfoTitle);
                    } else {
                        ti.setText(getString
                                (R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream statistics and description each have a heading, a
                // rule and a text view; a null or empty string hides all three, otherwise the text
                // is set and all three are shown.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                ti = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (ti != null) {
                        ti.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (ti != null) {
                        ti.setText(trackInfoArtist);
                        ti.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                ti = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (ti != null) {
                        ti.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (ti != null) {
                        ti.setText(trackInfoAlbum);
                        ti.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                ti = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (ti != null) {
                        ti.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (ti != null) {
                        ti.setText(trackInfoYear);
                        ti.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                ti = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (ti != null) {
                        ti.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (ti != null) {
                        ti.setText(trackInfoShoutcast);
                        ti.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                ti = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (ti != null) {
                        ti.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (ti != null) {
                        ti.setText(trackInfoDescription);
                        ti.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout pass, at
                            // the offset saved in trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GET_INFO_PROGRESS_DIALOG) {
            // Lookups differ by source: live streams and non-asset items are queried by URI, and
            // packaged assets are read from their file descriptor.
            AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI equals lastBadHtml gets empty info at once, without a
                // lookup.
                if (item.type.isLiveStream()) {
                    // For live broadcasts
                    if (isNewHtml(item.uri)) {
                        // Set this here so we know whose result callbacks we're expecting
                        pendingItem = item;

                        // The callback object is built with this activity and the item, and
                        // pendingTask holds the task so the dialog's cancel and onDestroy can stop
                        // it.
                        Audio442247$16 callback = new Audio442247$16(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Not new, so show empty info
                        onTrackInfoLoaded(item, TrackInfo2.empty());
                    }
                } else {
                    // Set this here so we know whose result callbacks we're expecting
                    pendingItem = item;

                    Audio442247$17 callback = new Audio442247$17(this, item);
                    if (item.isAsset()) {
                        // For local assets
                        AssetInfoTask task = new AssetInfoTask
                                (callback);
                        pendingTask = task;

                        try {
                            String audioArg = item.uri;
                            // Assets live under the list's folder when it has one. Example: folder
                            // tracks and URI intro.mp3 open tracks/intro.mp3; an empty or null
                            // folder opens intro.mp3.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null &&
                                    !"".equals(playlistFolder)) {
                                audioArg = playlistFolder + "/" + audioArg;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioArg);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // runnable for this item is posted to the main thread.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio442247$18(this, item));
                            }
                        }
                    } else {
                        // For Internet-sourced audio resources
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, a runnable built with this activity alone is posted to the
                // main thread instead.
                if (handler != null) {
                    handler.post(new Audio442247$19(this));
                }
            }
        }
    }

}
