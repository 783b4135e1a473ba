package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Background service that loads, expands and saves playlists and reports the results
 *  through local broadcasts.
 *
 */
public class Audio442307_PlaylistManager extends IntentService {

    /**
     * The loader.
     */
    private volatile Playlist.PlaylistLoader     loader;

    /**
     * The builder.
     */
    private volatile Playlist.PlaylistExpander   builder;

    /**
     * The broadcaster.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The status.
     */
    private volatile PlaylistStatus              status       = PlaylistStatus.UNKNOWN;

    /**
     * The action prefix.
     */
    private static final String ACTION_PREFIX      =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.Audio442307.PlaylistManager.";

    /**
     * Name of intent extra for filename to load/save.
     */
    private static final String   EXTRA_FILENAME   =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";

    /**
     * Name of intent extra for max age in millis of a valid cached playlist.
     */
    private static final String   EXTRA_MAX_AGE_MILLISECS =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of intent extra for id of the localized playlist file names.
     */
    private static final String   EXTRA_FILES_RES_ID    =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Name of intent extra for id of the localized playlist titles.
     */
    private static final String   EXTRA_TITLES_RES_ID   =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Name of intent extra for id of the localized playlist descriptions.
     */
    private static final String   EXTRA_DESCRIPTIONS_RES_ID =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of intent extra for id of the localized track types.
     */
    private static final String   EXTRA_TRACK_TYPES_RES_ID =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of intent extra for returning id of the playlist that was loaded/expanded.
     */
    private static final String   EXTRA_PLAYLIST_ID     =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key for the extra carrying the service status in the broadcast intents.
     */
    private static final String   EXTRA_STATUS          =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

    /**
     * Key for the extra telling the service to save the playlist after expanding it.
     */
    private static final String   EXTRA_SAVE_AFTER_EXPANDING =
                                                             "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    private static final String INTENT_ACTION_PERFORMED_PREFIX =
                                                             ACTION_PREFIX
                                                                     + "broadcast.";

    // The playlist was loaded.
    private static final String   INTENT_ACTION_PLAYLIST_LOADED =
                                                             INTENT_ACTION_PERFORMED_PREFIX
                                                                     + "PLAYLIST_LOADED";

    // The playlist could not be loaded.
    private static final String   INTENT_ACTION_PLAYLIST_NOT_LOADED =
                                                             INTENT_ACTION_PERFORMED_PREFIX
                                                                     + "PLAYLIST_NOT_LOADED";

    // The playlist was expanded.
    private static final String   INTENT_ACTION_PLAYLIST_EXPANDED =
                                                             INTENT_ACTION_PERFORMED_PREFIX
                                                                     + "PLAYLIST_EXPANDED";

    // The playlist was saved.
    private static final String   INTENT_ACTION_PLAYLIST_SAVED  =
                                                             INTENT_ACTION_PERFORMED_PREFIX
                                                                     + "PLAYLIST_SAVED";

    /**
     * An operation failed or was cancelled; the status is passed as an extra.
     */
    private static final String   INTENT_ACTION_PERFORMED_ERROR =
                                                             INTENT_ACTION_PERFORMED_PREFIX
                                                                     + "ERROR";

    /**
     * Prefix for actions the PlaylistManager listens to
     */
    private static final String INTENT_ACTION_PREFIX    =
                                                             ACTION_PREFIX
                                                                     + "action.";

    /**
    * The cancel intent.
    */
    private static final String   INTENT_ACTION_REQUEST_CANCEL  =
                                                             INTENT_ACTION_PREFIX
                                                                     + "CANCEL";

    /**
     * Requesting the PlaylistManager to load a playlist.
     */
    private static final String   INTENT_ACTION_REQUEST_LOAD    =
                                                             INTENT_ACTION_PREFIX
                                                                     + "LOAD";

    /**
     * Requesting the PlaylistManager to expand the current playlist.
     */
    private static final String   INTENT_ACTION_REQUEST_EXPAND  =
                                                             INTENT_ACTION_PREFIX
                                                                     + "EXPAND";

    /**
     * Requesting the PlaylistManager to save the current playlist.
     */
    private static final String   INTENT_ACTION_REQUEST_SAVE    =
                                                             INTENT_ACTION_PREFIX + "SAVE";

    /**
    * The current playlist.
    */
    private static Playlist      currentPlaylist;

    /**
    * The cancelled.
    */
    private volatile boolean     cancelled;

    /**
     * Instantiates a new PlaylistManager.
     */
    public Audio442307_PlaylistManager() {
        // The name given to IntentService is used for its worker thread, on which onHandleIntent
        // runs requests one at a time.
        super("Audio442307_PlaylistManager");
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        // Static, so the playlist outlives a single service instance and other classes in the
        // package can read it through getCurrentPlaylist.
        currentPlaylist = p;
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled; every broadcast in this class goes through this
        // instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is not marked
        // cancelled. The builder is cancelled in any state.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or expand already running instead of waiting behind it. The flag
            // stays set for the rest of this service instance.
            if (INTENT_ACTION_REQUEST_CANCEL.equals(action)) {
                // Cancel the loading or expansion of the playlist if one of
                // them is running.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_REQUEST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. A value of 0 or less, as
                // createLoadIntent sends, turns the age check off.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name gives ERROR_LOADING. The error broadcast then carries no
                // filename extra, because broadcastError skips a null one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist file
                    final Playlist p = loadPlaylist(filename, maxage);
                    // Checked after loading returns, because a cancel can arrive from the main
                    // thread while loadPlaylist runs. A cancelled builder left from an earlier
                    // expand also counts.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (p != null) {
                            // Notify listeners that the playlist was loaded
                            if (p != null) {
                                final Intent playlistIntent = new Intent();
                                playlistIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced only when a load succeeds and was
                                // not cancelled.
                                currentPlaylist = p;
                                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcaster.sendBroadcast(playlistIntent);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING. If the loader failed or was cancelled, it is still
                            // LOADING.
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(playlistIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (INTENT_ACTION_REQUEST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist file
                boolean success = true;
                Playlist p = null;

                // Read once, so a later change to the static field does not affect this expansion.
                final Playlist basic = currentPlaylist;

                if (basic == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts after expansion can name the playlist.
                String id = basic.id;

                // Let's get the extras!
                final int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename does not, but savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basic.id);
                    success = false;
                    return;
                } else if (basic != null) {
                    final Resources r = this.getResources();
                    if (r != null) {
                        // A new builder replaces the field for every expansion, so a cancel always
                        // reaches the current one.
                        builder = new Playlist.PlaylistExpander(basic.id, basic.name);

                        // (re-)Set the parameters in the builder
                        if (builder != null) {
                            String[] filesR = r.getStringArray(filesArrayID);
                            String[] titlesR = r.getStringArray(titlesArrayID);
                            String[] descriptionsR = r.getStringArray(descriptionsArrayID);
                            String[] trackTypesR = r.getStringArray(trackTypesArrayID);

                            // Copy the basic playlist's properties into the builder.
                            builder.title = basic.title;
                            builder.unit = basic.unit;
                            builder.input = basic.input;
                            builder.owner = basic.owner;

                            // Expand !
                            p = builder.addTracks(filesR, titlesR, descriptionsR, trackTypesR).build();
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
                else
                    success = false;

                // If we executed the build() method, then we may now be
                // cancelled.
                if (builder != null && builder.isCancelled()) {
                    // A cancel that arrives during build() wins over its result. currentPlaylist
                    // keeps the basic playlist.
                    p = null;
                    success = false;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (success && p != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Pass the basic playlist to the audio service
                    AudioService.onPlaylistExpanded(basic);

                    // Notify listeners that the playlist was expanded
                    if (p != null) {
                        final Intent playlistExpansionIntent = new Intent();
                        playlistExpansionIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
                        playlistExpansionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // From here, a SAVE request writes the expanded playlist.
                        currentPlaylist = p;
                        playlistExpansionIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(playlistExpansionIntent);
                    }


                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast. The save status then overwrites
                        // EXPANDED in the stored status.
                        savePlaylist(p, filename);
                    }
                } else {
                    // Reached when no resources were available or build() returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

            } else if (INTENT_ACTION_REQUEST_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if (INTENT_ACTION_REQUEST_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist file and returns it if it is fresh enough.
     *
     * @param filename
     *            the filename of the playlist to load.
     * @param maxage
     *            the maxage of the playlist in milliseconds
     * @return the playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist p = null;

        // Stored in the field before loading starts, so onStartCommand can mark this load
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns null without changing the status, which stays LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return p;
                }

                final long age = now - loader.timestamp;

                // If the playlist data is not fresh enough, we'll return a null
                // instance.
                if (maxage > 0 && (age < 0 || age > maxage)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
                return p;

            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param p
     *            the playlist
     * @param filename
     *            the filename
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean saved = false;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                final Intent playlistIntent = new Intent();
                playlistIntent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistIntent);
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }

        // Covers invalid arguments as well as an IOException from save.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        return;
    }

    /**
     * Sets the status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        // The preferences file is named after ACTION_PREFIX without its trailing dot, and
        // getStatus must use the same name. commit() writes synchronously, so getStatus sees the
        // new value once this returns.
        final SharedPreferences prefs = this.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    /**
     * Gets the stored status.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Indicates whether a playlist expansion is in progress.
     *
     * @return true, if is expanding
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a playlist loading or expansion is in progress.
     *
     * @param ctx
     *            the ctx
     * @return true, if is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a playlist saving or expansion is in progress.
     *
     * @param ctx
     *            the ctx
     * @return true, if is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an {@link Intent} to load the playlist from file, accepting a
     * cached playlist of any age.
     *
     * @param context
     *            the context
     * @param filename
     *            the filename of the playlist
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(INTENT_ACTION_REQUEST_LOAD, null, context, Audio442307_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so any cached playlist is accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename the filename
     * @param playlistId the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(INTENT_ACTION_PERFORMED_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which operation failed, or whether it was cancelled, from this status
        // name.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Gets the action prefix.
     */
    public static String getActionPrefix() {
        // Ends with a dot. Broadcast actions continue with "broadcast." and request actions with
        // "action.".
        return ACTION_PREFIX;
    }
}
