/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * chosen by the intent's action string. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved, error) that carry filename, playlist id and status extras. The playlist most
 * recently loaded or expanded is held in a static field that other code can read and set. Expand
 * and save both work on whatever that field holds, so a load or a set must come first. Each step's
 * status is written to a field and to shared preferences, where the static helpers read it back. A
 * cancel intent takes effect in onStartCommand, which flags the running loader or expander before
 * the queue reaches that intent.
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

public class Audio442504_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate and used for every result broadcast, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    // We have a global copy of the current playlist available at all times:
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. It holds the last value passed to setStatus and is copied into
     * the STATUS extra of broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so a cancel or onDestroy always acts on the loader of the
     * latest job.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so every later load or expand
     * handled by the same service instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Lets other code install a playlist so that a later EXPAND or SAVE intent has something to
     * work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio442504_PlaylistManager() {
        super("Audio442504_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is only flagged when the status is not SAVING, so a save that is still
        // running is not marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job that
        // onHandleIntent is still working on. The cancel intent is then queued by super as well
        // and ignored there.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // After stopSelf, onDestroy runs and flags the same loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the maximum age is 24*60*60*1000 = 86,400,000 ms.
                // createLoadIntent passes 0 instead, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A null or empty name fails before any file access. A null name also means the
                // error broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlistLoaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and wins over the result, so
                    // even a loaded playlist is dropped and currentPlaylist is left as it was. An
                    // expander left cancelled by an earlier expand job in this instance also lands
                    // here.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistLoaded == null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        if (playlistLoaded != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep it as the global current playlist as well:
                            currentPlaylist = playlistLoaded;
                            // Only the id is sent. currentPlaylist is set before the broadcast, so
                            // receivers can fetch the playlist through getCurrentPlaylist.
                            loadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlistLoaded.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a setCurrentPlaylist call during expansion
                // does not change which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlistToExpand.id;

                    // Each id defaults to 0, which names no resource, so callers must supply all
                    // four ids or getStringArray throws.
                    final int filesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterwardsToo = !"".equals(filename) && intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlistExpanded = null;

                    // This early return happens before any expander is built, and currentPlaylist
                    // stays unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.url);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The four source fields are copied from the original so that the
                                // built playlist keeps them.
                                expander.titleSource = playlistToExpand.titleSource;
                                expander.descriptionSource = playlistToExpand.descriptionSource;
                                expander.fileSource = playlistToExpand.fileSource;
                                expander.trackTypeSource = playlistToExpand.trackTypeSource;
                                playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked first, so a cancel that arrives during
                    // addTracks reports CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the original playlist, not the expanded one, and
                        // is notified before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlistExpanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlistExpanded;
                            expandedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast in the same job, so receivers
                        // see the status go from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterwardsToo) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    }
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment. If it is null, the result
                // is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.action.CANCEL".equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the file is stale, not found, unreadable, or the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // If possible, load the playlist newer than specified maxAge:
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel arriving on the main thread can flag
        // this loader while load is still running.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the job
                // against the timestamp the loader reports.
                long timestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = timestamp - playlistFile.timestamp;
                    // A maxAge of 0 or less skips the check. For example, with maxAge 86,400,000
                    // and a file 90,000,000 ms old, age > maxAge gives STALE and null. A timestamp
                    // in the future makes age negative and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation, so it hears about a playlist even when the job is later
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in playlistFile while saving. onDestroy skips cancelling it
            // because the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // SAVED and the saved broadcast happen only when save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first so that broadcasts built afterwards carry the new status. commit
     * writes synchronously on the worker thread, so the value is already stored when the next
     * broadcast goes out and other components call getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws on any string that is not a constant name. In this class the key is
            // only written by setStatus, using status.name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The max age is 0, so a load started through this intent is never reported as STALE.
        final Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.action.LOAD", null, context, Audio442504_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        // Only action strings carry this prefix. The extra keys use a different one without the
        // Audio442504 part, so receivers must not build extra keys from it.
        return "com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.";
    }

    /**
     * The STATUS extra is always added. FILENAME and PLAYLIST_ID are added only when non-null, so
     * receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

}
