/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. The working playlist is held in a static
 * field shared by every instance and by other classes in the package. A successful load or expand
 * replaces it, and EXPAND and SAVE read it, so a playlist must be loaded or set first. Each step
 * writes a status to SharedPreferences so other components can poll it through getStatus. CANCEL
 * is handled on the main thread in onStartCommand, which sets volatile flags and cancels the
 * loader and expander while the worker thread is still running them.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.torbetix.nadadering.mobilelegendslengkap.Playlist.PlaylistExpander;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.PlaylistLoader;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442500_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by a fresh loader on every load and save; onDestroy and CANCEL mark it cancelled
     * from the main thread, so it is volatile.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each short-lived service instance; written by broadcastPlaylistLoaded,
     * the EXPAND branch and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper sends through it, and the worker thread only
        // runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save that is in progress is left
        // to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is queued as well, but onHandleIntent deliberately does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day (86,400,000 ms); createLoadIntent passes
                // 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result, so a playlist that loaded completely is
                    // still reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // The status sent here was set by loadPlaylist, for example STALE or
                        // NOT_FOUND, or it stays LOADING when the loader failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename never reaches the loader; when the filename is null
                    // the error broadcast has no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local so that later writes to the static field do not change
                // the playlist being expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;

                    // Callers must pass valid array resource ids, because getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and then savePlaylist rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // Checked before the expander is created, so a request cancelled earlier
                    // builds nothing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filePaths = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes its source, destination, file path and track
                                // count from the current playlist, and its new tracks from the
                                // four resource arrays.
                                expander.sourceDirectory = playlist.sourceDirectory;
                                expander.filePath = playlist.filePath;
                                expander.destinationDirectory = playlist.destinationDirectory;
                                expander.trackCount = playlist.trackCount;
                                expanded = expander
                                    .addTracks(filePaths, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled build is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, not the
                        // expanded copy.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so receivers that
                            // call getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so if it fails, an ERROR
                        // broadcast follows the success broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    /**
     * Accepts the loaded playlist only when it is neither cancelled nor failed and is young
     * enough. Age is the time before loading minus loader.timestamp: with a one-day limit and a
     * timestamp two days old, age is 172,800,000 > 86,400,000, giving STALE and null. A timestamp
     * in the future makes age negative, which is also stale. A limit of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        // Stored in the field before loading starts so that CANCEL and onDestroy can reach it
        // mid-load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long startTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = startTimeMillisecs - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Any rejected argument or IOException falls through to the shared ERROR_SAVING path; only a
     * successful save returns early, with SAVED and a broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so a later cancel targets
            // this save.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit writes synchronously, so once this returns, getStatus called from another component
     * already returns the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads preferences rather than the instance field, so it works when no service instance
     * exists; it returns UNKNOWN if nothing was ever stored. valueOf throws
     * IllegalArgumentException if the stored name is not a constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS_NAME)) {
            String statusName = sharedPreferences.getString(KEY_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static boolean isExpanding(final android.content.ContextWrapper contextWrapper) {
        return Audio442500_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final android.content.ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio442500_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final android.content.ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio442500_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 disables the staleness check, so a playlist loaded through this intent is
     * accepted however old it is.
     */
    static android.content.Intent createLoadIntent(final android.content.Context context, final String filename) {
        final android.content.Intent result = new android.content.Intent(LOAD, null, context, Audio442500_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
    }

    private void broadcastPlaylistLoaded(final String path, final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every successful load sets the shared playlist that EXPAND and SAVE later read.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, path);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(final String path) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status is always included so receivers can tell the failure kinds apart; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(final String path, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (path != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return "com.torbetix.nadadering.mobilelegendslengkap.Audio442500.PlaylistManager.";
    }

    private static final String LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String SAVE = getActionPrefix() + "action.SAVE";
    private static final String CANCEL = getActionPrefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442500.PlaylistManager";
    private static final String KEY_STATUS_NAME = "STATUS";


    private static final long MILLISECS_PER_SEC = 1000L;
    private static final long SECS_PER_MIN = 60L;
    private static final long MINS_PER_HOUR = 60L;
    private static final long HOURS_PER_DAY = 24L;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long MILLISECS_PER_DAY = MILLISECS_PER_SEC * SECS_PER_MIN * MINS_PER_HOUR * HOURS_PER_DAY;

    public Audio442500_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio442500_PlaylistManager");
    }
}
