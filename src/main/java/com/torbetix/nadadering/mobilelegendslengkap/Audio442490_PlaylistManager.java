/*
 * Runs playlist work as a queued background service: load, expand and save requests arrive as
 * intents and are handled one at a time on a worker thread by onHandleIntent, while cancel
 * requests take effect at once in onStartCommand on the main thread. Loading goes through
 * loadPlaylist, which also checks the file's age. Expanding builds a new playlist from the last
 * loaded one plus tracks named by string-array resources, and saving writes a playlist through a
 * PlaylistLoader. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, where static helpers let other components read it. Results go out as local
 * broadcasts, and the latest loaded or expanded playlist is kept in a static field so it outlives
 * the service instance.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps track of the currently loaded playlist and status, by:
 * - Accepts intents to load, expand and/or save playlists
 * - Sends broadcast intents back with the results
 * - Maintains a state machine, persists it to SharedPreference, and also broadcast intents
 * -- Caller can read the current status from the SharedPreferences
 */
public class Audio442490_PlaylistManager extends IntentService
{
    /**
     * Prefix for the request actions and every broadcast action; receivers can get it through
     * getActionPrefix to build intent filters. The extra keys below use a different prefix, so
     * they don't start with this string.
     */
    private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442490.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file; setStatus writes the status there under the key
     * STATUS and getStatus reads it back.
     */
    private static final String PREFS_NAME =
        "com.torbetix.nadadering.mobilelegendslengkap.Audio442490.PlaylistManager";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    /**
     * Optional long extra for load requests. onHandleIntent uses one day when it is absent, and a
     * value of zero or below turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the PlaylistStatus name on not-loaded and error broadcasts, so receivers can tell,
     * say, NOT_FOUND from STALE.
     */
    private static final String EXTRA_STATUS =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    /**
     * This and the next three extras are resource ids of string arrays read in the expand branch;
     * each defaults to 0 when missing.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra; when true, the expanded playlist is also saved to the file named by the
     * filename extra.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    /**
     * State machine stuff
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread. loader holds whichever
     * PlaylistLoader was created last, whether for a load or a save.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so any later load or expand request
     * handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    // The instance of the last successfully loaded or expanded playlist.
    private static Playlist lastPlaylist;

    /**
     * Static, so the playlist stays reachable after this service stops; the load and expand
     * branches replace it only on success.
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
     * Broadcast stuff
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService needs a name for its worker thread, passed to super here.
     */
    public Audio442490_PlaylistManager()
    {
        super("Audio442490_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts stay inside the app's process; the manager is fetched here because it needs a
        // Context.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is writing the file, so it is left to finish; otherwise a
        // pending or running loader is marked cancelled. A pending or running expander is
        // cancelled whatever the status.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy
        // with an earlier intent instead of waiting in the queue. The cancel intent is still
        // passed to super below, which queues it, and onHandleIntent ignores it.
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // Asks the system to stop the service; once it stops, onDestroy runs its own
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) // Load the specified playlist file
            {
                // LOADING stays in place for the whole load; loadPlaylist replaces it with FRESH,
                // STALE, NOT_FOUND or ERROR_LOADING, and a cancel replaces it with
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A null or empty filename fails without creating a loader; the error broadcast
                // carries the filename only when it is not null, so an empty one is still
                // included.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still discarded when a cancel arrived. The expander checked here
                    // can be one left over from an earlier expand request.
                    if(cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if(playlist == null) // Loading failed, so tell caller
                        {
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING. Example: with the default one-day limit, a file whose
                            // timestamp is two days old ends here with STALE.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoaded);
                        }
                        else
                        {
                            // Loading succeeded, so tell caller (and save a reference here)
                            if(playlist != null)
                            {
                                Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static reference is updated before the broadcast goes out,
                                // so a receiver can call getLastPlaylist straight away. This
                                // broadcast has no status extra; the stored status is FRESH.
                                setLastPlaylist(playlist);
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(loaded);
                            }
                        }
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) // Expand the patch into the specified playlist
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding builds on the last loaded or expanded playlist; with none, it fails at
                // once, and the error carries neither a filename nor a playlist id.
                Playlist existingPlaylist = lastPlaylist;
                if(existingPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = existingPlaylist.id;
                // Each id must name a string array: getStringArray throws
                // Resources.NotFoundException otherwise, including for the default 0, and nothing
                // in this method catches it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename blocks the save here. A null filename with the flag set
                // still reaches savePlaylist, which then fails with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                }
                else
                {
                    if(existingPlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The new playlist keeps the existing id and name and, below, its
                            // author, artwork, description and timestamp. The four arrays go to
                            // addTracks in the order files, titles, descriptions, types.
                            expander = new PlaylistExpander(
                                existingPlaylist.id, existingPlaylist.name);
                            if(expander != null)
                            {
                                String[] inputFiles =
                                    resources.getStringArray(filesResId);
                                String[] trackTitles =
                                    resources.getStringArray(titlesResId);
                                String[] trackDescriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // Copy the playlist metadata from the existing playlist
                                expander.author = existingPlaylist.author;
                                expander.artwork = existingPlaylist.artwork;
                                expander.description = existingPlaylist.description;
                                expander.timestamp = existingPlaylist.timestamp;
                                playlist = expander.addTracks(inputFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that arrived during addTracks or build wins over a built playlist; the
                // error broadcast carries the id captured before expanding.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if(playlist == null) // Expanding failed
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // Expanding succeeded, so tell caller (and save a reference here)
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the old playlist object, before the static
                        // reference is replaced with the expanded one below.
                        AudioService.onPlaylistExpanded(existingPlaylist);
                        if(playlist != null)
                        {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(playlist);
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expanded);
                        }

                        // Saving runs after the expanded broadcast and moves the stored status
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) // Save the newly expanded playlist into a new file
                        {
                            savePlaylist(playlist, expandedPlaylistFilename);
                        }
                    }
                }
            }
            else if(ACTION_SAVE.equals(action)) // Save the current playlist to the specified file
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(lastPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the load is neither cancelled nor failed and passes the age
     * check; every other path returns null and leaves the reason in status. A cancelled loader
     * sets no status here, leaving LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // The new loader goes into the field before loading, so a cancel from onStartCommand or
        // onDestroy can reach it while load runs.
        loader = new PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before load, so time spent reading the file does not count
                // toward the age. Example: with a max age of 86400000 and a timestamp 90000000 ms
                // before now, the playlist is STALE. A future timestamp gives a negative age,
                // which is also STALE.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file is reported as NOT_FOUND. This catch must come before the
                // IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it, then ends with SAVED and a saved
     * broadcast, or with ERROR_SAVING and an error broadcast. A null playlist, a null or empty
     * filename and an IOException all end as errors; other exceptions from save are not caught.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel request marks this save loader as
            // cancelled, though onDestroy skips it while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                saved = true;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        if(saved)
        {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the in-memory status and stores it under STATUS. commit writes synchronously on the
     * calling thread, so a reader sees the new value once this returns; its boolean result is
     * ignored.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other components read the status without binding to the service. Returns UNKNOWN when
     * nothing was ever stored; valueOf throws IllegalArgumentException if the stored string is not
     * a PlaylistStatus name. The value stays as last written, so it can still read LOADING after
     * the process died mid-load.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /********** API for caller to make requests **********/

    public static String getActionPrefix()
    {
        // Every broadcast action starts with this prefix, so receivers can match on it.
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Load intents built here set the maximum age to 0, which turns off the staleness check;
        // the one-day default applies only when the extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio442490_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * One error broadcast serves every kind of failure, and receivers tell them apart by the
     * status extra, so setStatus must run before this call. filename and playlistId are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
