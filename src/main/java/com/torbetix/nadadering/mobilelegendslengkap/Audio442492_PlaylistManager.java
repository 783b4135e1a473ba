/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It records each stage in a status field that is mirrored to shared preferences, and it
 * reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader and
 * checks its age. An expand builds a new playlist from the current one plus tracks from four
 * string-array resources, and can then save it. A save writes the current playlist, which is kept
 * in a static field, to a file. Cancel requests skip the queue in onStartCommand and flag the
 * active loader or expander; the static helpers read status from the preferences, not from an
 * instance.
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

public class Audio442492_PlaylistManager
    extends IntentService
{
    /*
     * Intent actions
     */
    private static final String WVP_ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442492.PlaylistManager.";
    /**
     * The action names choose the branch in onHandleIntent. They share the prefix returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD_PLAYLIST = WVP_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = WVP_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = WVP_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = WVP_ACTION_PREFIX + "action.CANCEL";

    /*
     * Intent extras
     */
    private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check. When the extra is missing, onHandleIntent
     * uses 86400000 ms (24 hours).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

    /*
     * Broadcast actions
     */
    private static final String BCAST_WVP_PLAYLIST_LOADED = WVP_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries the status name that explains the outcome. ERROR carries the status plus
     * an optional filename and playlist id.
     */
    private static final String BCAST_WVP_PLAYLIST_NOT_LOADED = WVP_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_WVP_PLAYLIST_EXPANDED = WVP_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_WVP_PLAYLIST_SAVED = WVP_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BCAST_WVP_ERROR = WVP_ACTION_PREFIX + "broadcast.ERROR";

    /*
     * Shared preferences holding the last status
     */
    private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442492.PlaylistManager";

    /**
     * Static so it outlives each service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers. Only a successful load or expand replaces it; expand and save
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * writes the fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load or save so that cancellation can reach it. Each load or
     * save replaces it.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request. The load path checks it after loading, and the expand path checks
     * it before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio442492_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio442492_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return( currentPlaylist );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so it does not wait in the work queue

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread as soon as the intent arrives, so it can flag work that
                // onHandleIntent is still running.
                cancelled = true;

                if (playlistLoader != null) {
                    // Writing the state directly makes isCancelled() report the cancellation once
                    // load returns.
                    playlistLoader.state = LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued. When onHandleIntent reaches it, that branch does
        // nothing.
        return( super.onStartCommand(intent, flags, startId) );
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled in arrival order, so a queued load, expand and save see each other's
        // results through currentPlaylist.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which accepts a file of any age.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, and the filename is
                // broadcast as given.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = handleActionLoadPlaylist(filename, maxAgeMs);

                // Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING even
                // if a playlist came back.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status tells why nothing was loaded

                    Intent bcastIntent = new Intent();
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    bcastIntent.setAction(BCAST_WVP_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                } else {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BCAST_WVP_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set only on this path, so a stale, missing or failed load leaves the
                    // previous playlist in place.
                    currentPlaylist = playlist;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever playlist the last successful load or expand, or
                // setCurrentPlaylist, stored.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (String)null);
                    return;
                }

                // The id is kept so that error broadcasts can name the source playlist after
                // expansion.
                final String playlistId = playlist.id;

                // Missing resource ids default to 0 and are passed straight on to getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false. A null filename still reads the flag, and
                // handleActionSavePlaylist then reports ERROR_SAVING.
                final boolean willBeSaved = ( !"".equals(filename) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false );

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expandedPlaylist = handleActionExpandPlaylist(filesResId, titlesResId, descriptionsResId,
                            trackTypesResId, playlist);
                }

                // Cancellation is checked before the null result, so an expansion that stops early
                // reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // EXPANDED is set before the broadcast. A following save changes the status to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BCAST_WVP_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later save action
                        // writes it.
                        currentPlaylist = expandedPlaylist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }

                    if (willBeSaved) {
                        handleActionSavePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist, or a null or empty filename, ends in ERROR_SAVING and an
                // error broadcast.
                handleActionSavePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist file. Returns null if loading was cancelled or failed, or if the
     * file is older than maxAgeMs when maxAgeMs is positive.
     */
    private Playlist handleActionLoadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // The loader is stored in the field before load runs, so onStartCommand and onDestroy can
        // cancel it while load is in progress.
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the computed age does not include the time
                // spent loading.
                long nowMs = System.currentTimeMillis();

                // Load the playlist file
                playlistLoader.load(this, filename);

                // A cancellation without a failure leaves the status at LOADING, and
                // onHandleIntent then sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Loading was cancelled or failed; nothing to return
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: a timestamp 3600000 ms old with a maxAgeMs of 86400000 is FRESH. A
                    // timestamp in the future gives a negative age, which counts as STALE. A
                    // maxAgeMs of 0 accepts any age.
                    long ageMs = nowMs - playlistLoader.timestamp;

                    // Playlist is too old
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    // Otherwise read the loaded playlist
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be caught as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return( playlist );
    }

    /**
     * Expands the playlist with the tracks listed in the given string array resources.
     * @return the expanded playlist, or null if there are no resources
     */
    private Playlist handleActionExpandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId,
            Playlist playlist) {
        Playlist expandedPlaylist = null;
        Resources res = getResources();

        if (res != null) {
            // Kept in a field so that cancel can be called from onStartCommand or
            // onDestroy during expansion.
            playlistExpander = new PlaylistExpander(playlist.id, playlist.name);

            if (playlistExpander != null) {
                // Resources.getStringArray throws NotFoundException when an id does not name an
                // array, so a default id of 0 does not become an empty list here.
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // Playlist-wide settings
                playlistExpander.creator = playlist.creator;
                playlistExpander.image = playlist.image;
                playlistExpander.annotation = playlist.annotation;
                playlistExpander.license = playlist.license;

                // The result is null only if res or the expander is null. Otherwise it is whatever
                // build returns.
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return( expandedPlaylist );
    }

    private void handleActionSavePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // Success is set only when save returns without an IOException. Bad input or an
        // IOException leads to ERROR_SAVING and an error broadcast with the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. onDestroy leaves it alone while the status is
            // SAVING.
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BCAST_WVP_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so getStatus callers see the new
        // value once this returns.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status stored by this service.
     * @param context The context used to read the preferences.
     * @return The stored status, or UNKNOWN if none has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // default
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the persisted copy, not the instance field, so any ContextWrapper can call it
        // without a running service. The value is the last one written, even from an earlier run.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains("STATUS")) {
            // setStatus stores enum names, so valueOf maps them back to constants.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return( status );
    }

    static boolean isExpanding(ContextWrapper context) {
        return( getStatus(context) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // The status stays at the last stage that was set. For example, a load that ends at STALE
        // no longer counts as loading.
        return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts even when no save was requested with the expansion.
        return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Creates an intent that makes this service load the given playlist file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that targets this service class. The max age of 0 turns off the
        // staleness check.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio442492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return( intent );
    }

    /*
     * Broadcasts an error with the current status
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_WVP_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so every caller sets the status first.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled while the status is SAVING, so teardown does
        // not abort a write.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @return Action prefix for this service.
     */
    public static String getActionPrefix() {
        // Receivers can build or match the intent and broadcast action names, since all of them
        // begin with this prefix.
        return( WVP_ACTION_PREFIX );
    }
}
