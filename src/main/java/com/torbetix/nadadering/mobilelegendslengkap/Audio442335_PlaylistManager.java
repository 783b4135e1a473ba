/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the in-memory current playlist with tracks from string-array resources, and
 * saving it to a file. Each job reports its outcome as a local broadcast. Every status change is
 * kept in a volatile field and also committed to shared preferences, so the static helpers can
 * read it from any context. The static currentPlaylist is set by a successful LOAD or EXPAND and
 * read by EXPAND and SAVE, so those two need an earlier LOAD or a setCurrentPlaylist call. CANCEL
 * is acted on in onStartCommand on the main thread instead of waiting in the job queue.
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

public class Audio442335_PlaylistManager extends IntentService {
    // --- STATIC FIELDS AND METHODS (to access service state) ----------------
    // The app's 'last known' playlist, kept only in memory.
    private static Playlist currentPlaylist = null;
    /**
     * Static, so the playlist outlives any one service instance and is visible to callers that
     * never start the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // The current playlist status for reporting back to others
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // --- PRIVATE FIELDS ----------------------------------------------------
    private volatile Playlist.PlaylistLoader loader;
    /**
     * loader, expander and cancelled are volatile because onHandleIntent writes them on the worker
     * thread while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives, later LOAD and EXPAND jobs
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio442335_PlaylistManager() {
        super("Audio442335_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // onCreate runs before any onHandleIntent call, so broadcastManager is set before any
        // broadcast is sent.
        super.onCreate();

        // For sending back broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader first
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by writing its state directly. This is skipped while status
            // is SAVING, so a save that is still running is not marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel the expander if necessary
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Only an expander that has not finished is cancelled.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation needs to work.
        if (intent != null) {
            String action = intent.getAction();
            // IntentService queues intents behind the running job, so CANCEL is caught here to act
            // on the current job at once. The intent is still passed to super below and reaches
            // onHandleIntent later, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                // Whatever is currently running stop it and try and exit quickly.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop once its queue is empty.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Handle the intent
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist, expandedPlayList;
            String filename;
            String[] assetFullPlaylist, assetPlaylistNames, assetPlaylistDescriptions,
                    assetPlaylistTypes;
            int assetFullPlaylistId, assetPlaylistNamesId, assetPlaylistDescriptionsId,
                    assetPlaylistTypesId;
            boolean saveExpandedPlaylist;
            long maxFreshnessDuration;
            Resources res;
            Intent bcastIntent;

            // Load a playlist from a file. The key param is: filename
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 0x5265C00 is 86,400,000 ms, which is one day. createLoadIntent always puts 0, so
                // this default applies only to intents built without that extra.
                maxFreshnessDuration = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265C00L); // Default is one day
                // A missing or empty filename fails before any loader is created, so the error
                // broadcast carries no filename when the extra was absent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
                    // returns null on any outcome other than FRESH.
                    playlist = loadPlaylist(filename, maxFreshnessDuration);

                    // If cancelled stop whatever we were doing.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Broadcast the result to anyone listening
                        bcastIntent = null;
                        if (playlist != null) {
                                bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only when a playlist came back, so a
                                // failed or stale load keeps the previous one.
                                currentPlaylist = playlist;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        } else {
                            bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells listeners why nothing loaded. For example, a
                            // file older than the max age gives STALE.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        }

                        if (bcastIntent != null) {
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                }
            }

            // Expand the current playlist from resource arrays, optionally saving it to: filename
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever LOAD or setCurrentPlaylist left behind; with neither, the job
                // ends with ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Each resource id defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id with no resource, and that exception
                    // is not caught in this method.
                    assetFullPlaylistId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    assetPlaylistNamesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    assetPlaylistDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    assetPlaylistTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save only when the flag is set and the filename is not the empty string.
                    // With a null filename and the flag true this is still true, and savePlaylist
                    // then reports ERROR_SAVING.
                    saveExpandedPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // If cancelled stop whatever we were doing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlayList = null;
                        return;
                    } else {
                        res = getResources();
                        if (playlist == null || res == null) {
                            expandedPlayList = null;
                        } else {
                            // The new expander replaces the field, so onStartCommand and onDestroy
                            // cancel this one.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander == null) {
                                expandedPlayList = null;
                            } else {
                                assetFullPlaylist = res.getStringArray(assetFullPlaylistId);
                                assetPlaylistNames = res.getStringArray(assetPlaylistNamesId);
                                assetPlaylistDescriptions = res.getStringArray(assetPlaylistDescriptionsId);
                                assetPlaylistTypes = res.getStringArray(assetPlaylistTypesId);

                                // Copy the current playlist's fields
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.titles = playlist.titles;
                                expander.trackTypes = playlist.trackTypes;

                                // Expand with the resource arrays and build the new playlist.
                                expandedPlayList = expander.addTracks(assetFullPlaylist, assetPlaylistNames, assetPlaylistDescriptions, assetPlaylistTypes).build();
                            }
                        }
                    }

                    // If cancelled stop whatever we were doing.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        // Broadcast the result to anyone listening
                        if (expandedPlayList != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlayList != null) {
                                bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before any save, so a
                                // later SAVE intent writes the expanded version.
                                currentPlaylist = expandedPlayList;
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlayList.id);
                                broadcastManager.sendBroadcast(bcastIntent);

                                // If we want to save the expanded playlist now.
                                if (saveExpandedPlaylist) {
                                    savePlaylist(expandedPlayList, filename);
                                }
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                }
            }

            // Save a playlist (to a persistent file). The key param is: filename
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE always writes currentPlaylist; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand so that it happens immediately.
            }
        }
    }

    // Actually do the playlist load
    private Playlist loadPlaylist(final String filename, final long maxFreshness) {
        final long millisBefore, playlistAge;
        Playlist playlist = null;

        // Each load replaces the loader field, so a cancel always reaches the latest loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Try and load from the requested file.
                millisBefore = System.currentTimeMillis();
                loader.load(this, filename);

                // If we loaded it OK see how old it is and make sure its still fresh
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp taken 2 days before millisBefore gives an age of
                    // 172,800,000 ms. Against the one-day default that is STALE, but with
                    // maxFreshness 0 it is FRESH.
                    playlistAge = millisBefore - loader.timestamp;
                    // A max age of 0 or less turns the check off. A negative age (timestamp after
                    // millisBefore) counts as stale.
                    if (maxFreshness > 0L && (playlistAge < 0L || playlistAge > maxFreshness)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Save a playlist (to a persistent file).
    private void savePlaylist(final Playlist playlist, final String filename) {
        Intent bcastIntent;

        // Setting the status before broadcastError makes the broadcast carry ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the load loader. Because status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Now actually save the playlist persistently in the file.
                    loader.save(this, filename);
                    // SAVED and its broadcast follow only a save that returned without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Set the service status and persist it in shared preferences
    private void setStatus(final PlaylistStatus newStatus) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        // The field is set first because broadcastError reads it. commit writes synchronously on
        // the worker thread, so getStatus in another component sees the new value once setStatus
        // returns.
        status = newStatus;
        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    // Fetch the service status from the shared preferences
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet. The stored status outlives the
        // service, so after a job ends these helpers still return its last status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref;
        pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Check the service state from the shared preferences
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the stored status, not the volatile field, so it works without a service instance.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Check the service state from the shared preferences
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Check the service state from the shared preferences
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to create an intent to load a playlist from a file.
     * A max age of 0 accepts a playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent aimed at this class with the LOAD action; the caller still has to
        // start the service with it.
        final Intent loader = new Intent(ACTION_LOAD, null, context, Audio442335_PlaylistManager.class);
        loader.putExtra(EXTRA_FILENAME, filename);
        // Always 0, so loads started through this helper skip the freshness check and never end as
        // STALE.
        loader.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loader;
    }

    // Error broadcasts
    private void broadcastError(final String filename, final String playlistId) {
        // The status extra is the current field value, so every caller sets the status before
        // calling this.
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id extras are added only when given, so receivers must allow
        // for either being absent.
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    // --- CONSTANTS ---------------------------------------------------------
    private static final String ACTION_CANCEL = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.action.SAVE";
    /**
     * Extra keys use a prefix without Audio442335, unlike the action and broadcast strings.
     */
    public static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.broadcast.ERROR";

    /**
     * Shared-preferences file name and key that setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys or
     * PREFS_NAME, which lacks the trailing dot.
     */
    public static String getActionPrefix() {
        return "com.torbetix.nadadering.mobilelegendslengkap.Audio442335.PlaylistManager.";
    }
}
