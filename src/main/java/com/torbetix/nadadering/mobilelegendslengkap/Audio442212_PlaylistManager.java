/*
 * Runs playlist work on a background worker thread: it loads a playlist from a named file, expands
 * the current playlist with tracks read from string-array resources, and saves a playlist to a
 * file, reporting each outcome as a local broadcast. Work is passed in through a static
 * current-playlist slot. Expand and save read that slot, so it must be set first, either by
 * setCurrentPlaylist or by a successful load or expand broadcast. Every status change is written
 * to SharedPreferences, so other components can poll progress through the static getStatus helpers
 * without binding to the service. Cancel requests act on the main thread in onStartCommand,
 * through volatile fields that the worker thread checks before broadcasting.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads, expands and saves playlists.
 */
public class Audio442212_PlaylistManager extends IntentService {

    // constants
    private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442212.PlaylistManager.";

    /**
     * Action and broadcast names start with this prefix, but the extra keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // supported actions
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    /**
     * Handled in onStartCommand; when the intent later reaches onHandleIntent it matches no branch
     * and does nothing there.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // extras for supported actions

    private static final String EXTRA_FILENAME                  = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    /**
     * The resource-ID extras are read with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID              = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the intent also carries a non-empty filename to save to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Loads read this with a default of 86400000 ms, which is one day; a value of 0 or less turns
     * the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The playlist ID and status extras belong to the outgoing broadcasts; status carries a
     * PlaylistStatus enum name.
     */
    private static final String EXTRA_PLAYLIST_ID               = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                    = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

    // preferences
    private static final String PREFERENCES_NAME                        = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the enum name, in the preferences file named after
     * ACTION_PREFIX minus its trailing dot.
     */
    private static final String PREFERENCE_STATUS                       = "STATUS";

    // members
    private volatile Playlist.PlaylistLoader    loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander  expander;
    /**
     * Set only by the cancel action; once set, later loads and expands on this instance report
     * cancellation instead of a result.
     */
    private volatile boolean                    cancelled;
    /**
     * In-memory copy of the last status, used when building broadcast extras; setStatus keeps it
     * in step with the persisted value.
     */
    private volatile PlaylistStatus             status;
    private          LocalBroadcastManager      broadcastManager;

    // statics
    private static Playlist currentPlaylist   = null;

    /**
     * The slot is static, so it outlives individual service instances; the loaded and expanded
     * broadcasts overwrite it, and expand and save read it.
     */
    static void     setCurrentPlaylist(Playlist newPlaylist)    { currentPlaylist = newPlaylist; }
    static Playlist getCurrentPlaylist()                        { return currentPlaylist; }

    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Audio442212_PlaylistManager() {
        super("Audio442212_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcast helpers depend on this manager, so nothing may broadcast before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * savePlaylist also stores its writer in the loader field, so the SAVING check keeps a save in
     * progress from being marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading or expanding
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, whereas onHandleIntent waits behind
     * queued work; this is what lets a cancel reach a load or expand already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The intent is still handed to super, which queues it for onHandleIntent like any other
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Each branch sets a status first, so pollers see LOADING, EXPANDING or SAVING while
            // the work runs.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // An empty or missing filename is rejected before any loader is created, and the
                // error broadcast carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves the outcome in status and returns null unless the file
                    // was both read and fresh.
                    final Playlist p = loadPlaylist(filename, maxAge);

                    // do not broadcast playlist if it was cancelled while loading
                    boolean canBroadcast = !cancelled
                                    && (loader == null || !loader.isCancelled())
                                    && (expander == null || !expander.isCancelled());

                    // If a cancel arrived during the load, the result is dropped even when p is
                    // non-null; the CANCELLED_LOADING status overwrites whatever loadPlaylist set.
                    if (!canBroadcast) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (p != null) {
                        broadcastPlaylistLoaded(filename, p);

                    } else {
                        // Covers stale, not-found and failed loads; receivers tell these apart by
                        // the status extra.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;

                // get Playlist object from static ref
                final Playlist playlist = getCurrentPlaylist();

                // Expanding needs a playlist already in the static slot; without one, the error
                // broadcast carries no filename or ID.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The ID is captured so the error broadcasts below can name the playlist even when
                // expansion produced nothing.
                final String playlistId = playlist.id;

                // get resource IDs
                final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // A null filename passes the emptiness test below, so with the save flag set
                // savePlaylist is reached, rejects the null and reports ERROR_SAVING.
                final String filename       = intent.getStringExtra(EXTRA_FILENAME);

                // save the expanded playlist only if requested and the filename is not empty
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {

                        // The new expander is assigned to the field before it fills, so a cancel
                        // or onDestroy arriving meanwhile can call cancel on it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            final String[] expandedFiles        = res.getStringArray(filesResId);
                            final String[] expandedTitles       = res.getStringArray(titlesResId);
                            final String[] expandedDescriptions = res.getStringArray(descriptionsResId);
                            final String[] expandedTrackTypes   = res.getStringArray(trackTypesResId);

                            // Metadata is copied from the source playlist so the built result
                            // keeps it alongside the new tracks.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.version = playlist.version;

                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types.
                            p = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                        }
                    }
                }

                // do not broadcast playlist if it was cancelled while expanding
                boolean canBroadcast = (expander == null || !expander.isCancelled());

                // Only the expander's own cancelled flag is checked here; the cancelled field is
                // checked once, before expansion begins.
                if (!canBroadcast) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the source playlist, while the broadcast and the
                    // static slot get the expanded result p.
                    AudioService.onPlaylistExpanded(playlist);

                    broadcastPlaylistExpanded(p);

                    // Saving runs after the expanded broadcast, so the final status is SAVED or
                    // ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get Playlist object we're saving from the static ref
                final Playlist playlist = getCurrentPlaylist();
                // A null slot or a missing filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the playlist only when the file was read and is fresh. Example: with maxAgeMillis
     * 86400000 and a timestamp 90000000 ms before loading began, age is 90000000, which is over
     * the limit, so status becomes STALE and null is returned. A timestamp later than the start
     * time gives a negative age and is also stale. If the loader was cancelled without failing,
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist p = null;
        long timeBeforeLoading = 0;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                timeBeforeLoading = System.currentTimeMillis();

                loader.load(this, filename);

                if (! loader.isCancelled() && ! loader.hasFailed()) {

                    long age = timeBeforeLoading - loader.timestamp;

                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for fresh playlists, before the caller
                        // broadcasts.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Wraps the playlist in a loader stored in the shared field, so onDestroy can recognise a save
     * by the SAVING status. The saved flag is true only once save returns without an exception;
     * every other path, including null input, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null
                && filename != null
                && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only after the status is persisted, so a
                    // receiver polling getStatus sees SAVED.
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Filename and ID are added only when non-null, so receivers must treat both extras as
     * optional; the status extra tells which failure occurred.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Storing the loaded playlist as current is what lets later expand and save intents
            // operate on it.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is visible to getStatus callers in other
     * components as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_NAME, 0);

        if (sharedPreferences != null) {
            SharedPreferences.Editor se = sharedPreferences.edit();
            if (se != null) {
                se.putString(PREFERENCE_STATUS, newStatus.name());
                se.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until some instance has stored a status; afterwards it reports the last
     * value written, which persists across service instances.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                wrapper.getSharedPreferences(PREFERENCES_NAME, 0);

        if (sharedPreferences != null
                && sharedPreferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers check whether work that will replace the current playlist is still in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Groups the two statuses whose work ends by writing a file or rebuilding the current
     * playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets a max age of 0, which turns the staleness check off, so any file that is read
     * successfully loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio442212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
