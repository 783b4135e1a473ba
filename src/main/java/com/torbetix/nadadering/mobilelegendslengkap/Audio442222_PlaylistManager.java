/*
 * Runs playlist jobs on a background worker: loading a playlist from a file, expanding the current
 * playlist with tracks taken from string-array resources, and saving a playlist to a file.
 * onHandleIntent takes the queued intents one at a time, and each outcome is reported through a
 * local broadcast. Cancel requests are caught in onStartCommand on the main thread, so they can
 * reach a load or expansion that is already running. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so other components can read it through the static
 * getStatus helpers. The loaded or expanded playlist is kept in a static field that callers share.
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

public class Audio442222_PlaylistManager extends IntentService
{
    /**
     * Every action string starts with this prefix, and getActionPrefix exposes it to callers.
     */
    private static final String ACTION_PREFIX =
        "com.torbetix.nadadering.mobilelegendslengkap.Audio442222.PlaylistManager.";
    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    /**
     * These broadcasts are sent only through LocalBroadcastManager, so receivers must register
     * there to get them.
     */
    private static final String BROADCAST_PREFIX =
        "com.torbetix.nadadering.mobilelegendslengkap.Audio442222.PlaylistManager.broadcast.";
    static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String EXTRA_PREFIX =
        "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
    static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    /**
     * Preferences file that stores the last status, so getStatus can read it from any
     * ContextWrapper without the service instance.
     */
    private static final String PREFS_NAME =
        "com.torbetix.nadadering.mobilelegendslengkap.Audio442222.PlaylistManager";
    private static final String PREF_STATUS =
        "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread between steps.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel the work currently running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio442222_PlaylistManager()
    {
        super("Audio442222_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, because every result path ends in a broadcast through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while status is SAVING, so destroying the service does not
        // interrupt a save; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the current job; the intent is still passed to
        // super and later ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when the extra is missing; createLoadIntent
                // always puts 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel seen by any of the three flags wins over whatever loadPlaylist
                    // returned, so a cancelled load never broadcasts a playlist.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else if (pl != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist get the new one.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once into a local, so the rest of this branch uses one
                // playlist even if another caller sets a new one.
                final Playlist cp = currentPlaylist;
                if (cp != null) {
                    final String currentPlaylistId = cp.id;
                    // All four resource IDs default to 0 when missing, and getStringArray(0)
                    // throws Resources.NotFoundException, so callers must supply each of them.
                    final int expandedPlaylistFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int expandedPlaylistTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int expandedPlaylistDescriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int expandedPlaylistTrackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the flag can be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist pl = null;
                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                        return;
                    } else if (cp != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, and the
                            // title, author, description and artwork copied below carry over to
                            // the expanded playlist.
                            playlistExpander = new Playlist.PlaylistExpander(cp.id,
                                cp.name);
                            if (playlistExpander != null) {
                                final String[] files =
                                    resources.getStringArray(expandedPlaylistFilesResId);
                                final String[] titles =
                                    resources.getStringArray(expandedPlaylistTitlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(expandedPlaylistDescriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(expandedPlaylistTrackTypesResId);
                                playlistExpander.title = cp.title;
                                playlistExpander.author = cp.author;
                                playlistExpander.description = cp.description;
                                playlistExpander.artwork = cp.artwork;
                                pl = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expansion cancelled during
                    // addTracks reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist before expansion (cp), while
                        // currentPlaylist still holds it; the expanded one takes its place just
                        // after.
                        AudioService.onPlaylistExpanded(cp);
                        if (pl != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment, whether it was loaded or
                // expanded.
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and is fresh, and sets the status on every
     * path except a cancelled or failed load, which leaves it at LOADING. The time is taken before
     * load, so time spent reading the file does not count toward the age. With maxAgeMillisecs
     * 86400000 and a timestamp 25 hours old, age is 90000000, which is over the limit, so the
     * status becomes STALE and null is returned. A timestamp in the future gives a negative age,
     * which also counts as stale. A maxAgeMillisecs of 0 or less skips the check.
     * FileNotFoundException is caught before IOException because it is a subclass of it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist pl = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Writes the playlist through a new loader that wraps it and replaces playlistLoader; because
     * status is SAVING by then, onDestroy will not cancel that loader. A null playlist, or a null
     * or empty filename, reports ERROR_SAVING without writing anything.
     */
    private void savePlaylist(final Playlist pl, final String filename)
    {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(pl);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value;
     * mode 0 is MODE_PRIVATE.
     */
    private void setStatus(final PlaylistStatus s)
    {
        status = s;
        final SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, s.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status_ = PlaylistStatus.valueOf(s);
        }
        return status_;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so the loaded playlist
     * is never treated as stale.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        final Intent intent =
            new Intent(ACTION_LOAD,
                       null, context, Audio442222_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * EXTRA_STATUS is taken from the current status field, so each caller sets the status first;
     * the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
