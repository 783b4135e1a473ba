/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. The playlist being worked on is shared through the static
 * lastPlaylist: a load or expand replaces it when broadcasting, expand builds on it, and save
 * writes it out. Every step records a PlaylistStatus in a volatile field and also in shared
 * preferences, so other components can read it through the static getStatus helpers without
 * holding this service. A cancel request is handled at once in onStartCommand, which sets a flag
 * and cancels the current loader or expander while onHandleIntent works through queued intents one
 * at a time. An expand needs lastPlaylist to be set first, by a load or by setLastPlaylist, or it
 * fails with ERROR_EXPANDING.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread.
 */
public class Audio442305_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * other components can build matching names.
     */
    private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442305.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** Name of the shared preferences file that holds the persisted status. */
    private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442305.PlaylistManager";

    /**
     * EXTRA_FILENAME is read from load, expand and save requests and is also written into the
     * loaded, not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";

    /** The broadcast manager that we need to broadcast any messages to. */
    private LocalBroadcastManager broadcastManager;

    /**
     * The most recently loaded or expanded playlist, shared with other
     * components such as the AudioService.
     */
    private static Playlist lastPlaylist;

    /**
     * Lets other code seed the playlist that a later expand or save action works on, without a
     * load.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * The current status of the PlaylistManager. This is also persisted to
     * a shared preferences file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist loader (if any).  Note that since loading runs in
     * the background, we hold on to the loader in case we want to
     * cancel the loading (e.g. from {@link #onDestroy}).
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander (if any).  Note that since expanding
     * runs in the background, we hold on to the expander in case we
     * want to cancel it (e.g. from {@link #onDestroy}).
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Set when a cancel action has been received.
     */
    private volatile boolean cancelled;

    /**
     * The name given to IntentService is used for its worker thread, and the system needs this
     * no-argument constructor to create the service.
     */
    public Audio442305_PlaylistManager()
    {
        super("Audio442305_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here before any queued intent is handled, so every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING, the loader field holds the saver created in savePlaylist, so it
     * is left alone. Otherwise a pending or running loader is marked CANCELLED through its state
     * field. A pending or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null)
        {
            if (builder.isPending() || builder.isRunning())
            {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the cancel action right away, instead of queueing it behind
     * the work running in the background thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before IntentService queues the intent, so a cancel takes effect
        // while the worker thread is still busy with earlier work.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null) builder.cancel();
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation of the loader and expander.
                stopSelf();
            }
        }
        // The intent is still passed on and queued, so the cancel action also reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save actions in the background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time on the single worker thread, in the order they were
        // started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // When the max-age extra is absent below, the limit defaults to 24*60*60*1000 =
                // 86,400,000 ms, one day.
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // a saved playlist older than this is stale; zero or less accepts any age
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000);

                Playlist playlist = null;
                // A null or empty name fails at once. broadcastError leaves out the filename extra
                // when it is null.
                if ((playlistFilename == null) || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename,null);
                    return;
                } else {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null in every case but FRESH.
                    playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
                    // A loader cancelled during load did not finish, and this is reported as a
                    // cancellation, just like the cancel flag.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename,null);
                        return;
                    }
                }

                // The not-loaded broadcast carries the status name, so a receiver can tell a stale
                // file from a missing or unreadable one.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, playlistFilename);
                } else {
                    broadcastPlaylistNotLoaded(playlistFilename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding makes a new playlist with lastPlaylist's id, name and metadata plus
                // tracks read from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read into a local once, so every later step in this branch
                // uses the same playlist even if the field is replaced meanwhile.
                Playlist lastPlaylist = Audio442305_PlaylistManager.lastPlaylist;
                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                final String lastPlaylistId = lastPlaylist.id;
                // Each of the four resource ids defaults to 0 when missing.
                // Resources.getStringArray throws Resources.NotFoundException for 0, so callers
                // must pass all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the name is not the empty string. A null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
                // A cancel received before expanding starts is reported without building anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,lastPlaylist.id);
                    return;
                } else {
                    if (lastPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // from another thread while build runs.
                            builder = new Playlist.PlaylistExpander(lastPlaylist.id,lastPlaylist.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                builder.author = lastPlaylist.author;
                                builder.cover = lastPlaylist.cover;
                                builder.artist = lastPlaylist.artist;
                                builder.genre = lastPlaylist.genre;
                                // The four arrays go to addTracks together, and build produces the
                                // expanded playlist.
                                playlist = builder.addTracks(files,titles,descriptions,trackTypeStrings).build();
                            }
                        }
                    }
                }
                // A cancel that arrived while the tracks were being built is reported as
                // CANCELLED_EXPANDING rather than as a result.
                if ((builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,lastPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expanding. The expanded one
                    // replaces lastPlaylist only in the broadcast call below.
                    AudioService.onPlaylistExpanded(lastPlaylist);

                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    // Saving writes the expanded playlist. The status then moves from EXPANDED to
                    // SAVING and on to SAVED or ERROR_SAVING, after the expanded broadcast has
                    // already gone out.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist,savedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,lastPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds at this moment. savePlaylist sets SAVING again
                // and rejects a null playlist or name.
                setStatus(PlaylistStatus.SAVING);
                final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, savedFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing (this is handled above by the onStartCommand method)
            }
        }
    }

    /**
     * Loads a saved playlist from the given file, unless it is older
     * than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel or onDestroy can reach it while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age below is measured from when the
                // request started.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, no status is set here and the status
                // stays LOADING. If it has failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with startTime 100,000,000 and timestamp 13,600,000 the age is
                    // 86,400,000, which the one-day default still accepts because the test is
                    // inclusive. A negative age, from a timestamp later than startTime, counts as
                    // stale unless the limit is zero or less.
                    final long age = startTime - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed on to AudioService. A stale one is
                        // dropped and returned as null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist savedPlaylist, String savedFilename)
    {
        // A null playlist, or a null or empty name, fails with ERROR_SAVING, and the error
        // broadcast carries the name if there is one.
        if ((savedPlaylist == null) || (savedFilename == null) || "".equals(savedFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedFilename,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces any loader in the field. onDestroy skips it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(savedPlaylist);
            if (loader == null) return;
            try {
                loader.save(this, savedFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(savedFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(savedFilename,null);
            }
        }
    }

    /**
     * The field is written first and then persisted. commit() writes synchronously, so getStatus
     * in another component sees the new value as soon as this returns. Mode 0 is
     * Context.MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it works from any context without a
     * service instance. It returns UNKNOWN if nothing was ever written. valueOf throws
     * IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,0);
        if (settings != null && settings.contains("STATUS"))
        {
            final String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Each helper rereads the preferences, so the answer reflects the last status written by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The intent names this class explicitly, so the caller only has to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD,null,context, Audio442305_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);

        // a maximum age of zero accepts the saved playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * The playlist must be non-null because its id is read. The caller in onHandleIntent checks
     * this first.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        // LocalBroadcastManager matches with IntentFilter, which needs every category on the
        // intent to be in the filter, so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // receivers pick up the playlist itself from lastPlaylist
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name set by loadPlaylist tells the receiver why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with a load, only the id travels in the intent, and lastPlaylist is replaced before
     * sending.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // receivers pick up the playlist itself from lastPlaylist
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status tells receivers which operation failed or was cancelled. The filename and
     * playlist id are added only when non-null, so a receiver must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME,filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
