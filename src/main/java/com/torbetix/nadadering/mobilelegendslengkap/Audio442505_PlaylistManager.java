/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader and may reject it as stale. An expand adds tracks from string-array
 * resources to the current playlist through a Playlist.PlaylistExpander. A save writes the current
 * playlist through a loader. The static currentPlaylist field holds the shared result, and expand
 * and save depend on an earlier load or setCurrentPlaylist call having filled it. Every status
 * change is written to shared preferences, so other components can poll the state through the
 * static helpers without a running service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio442505_PlaylistManager extends IntentService {


    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio442505_PlaylistManager() {
        super("Audio442505_PlaylistManager");
    }

    /**
     * The broadcaster is fetched here because every later broadcast call depends on it being
     * non-null.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Obtain broadcaster object from which to send broadcast messages, through the local broadcast manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Any load or expansion still in progress is stopped before the service goes away. While the
     * status is SAVING, the loader field holds the loader writing the file, so it is not marked
     * cancelled; otherwise a save in progress would be flagged as cancelled.
     */
    @Override
    public void onDestroy() {

        // Cancelling loading the playlist, if the loading operation is currently in progress.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancelling expanding the playlist, if the expanding operation is currently in progress.
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, so a cancel request
     * takes effect at once instead of waiting behind the running job. The cancel fields are
     * volatile because they are written here and read on the worker thread.
     */
    @Override
    public int  onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {

            // indicate cancelling of entire operation.
            this.cancelled = true;

            // cancel loader.
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            // cancel expansion loader.
            if (this.expander != null)
                this.expander.cancel();

            // stopSelf() without a start id asks the service to stop even if other intents are
            // still queued.
            stopSelf();
        }

        // The cancel intent is still passed on to the queue, but onHandleIntent has no branch for
        // ACTION_CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on a single worker thread, one intent at a time, so load, expand
     * and save never overlap within one instance. A null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                final String loadFromFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If the caller sets no age, the one-day lifetime applies.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUDIO_ARCHIVES_LIFETIME);

                // A null filename sends an error broadcast without a filename extra, because
                // broadcastError only adds extras that are non-null.
                if ((loadFromFilename == null) || ("".equals(loadFromFilename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(loadFromFilename, null);
                    return;
                }

                final Playlist playlist = this.loadPlaylist(loadFromFilename, maxAgeMillis);

                // Cancellation is checked after loading. A playlist that was loaded despite a
                // cancel request is dropped: currentPlaylist stays unchanged and the broadcast
                // carries CANCELLED_LOADING.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(loadFromFilename, null);
                    return;
                }

                if (playlist != null) {

                    // broadcast the loaded playlist.
                    if (playlist != null) {

                        Intent broadCastIntent = new Intent();

                        broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // move the loaded playlist into the playlist-manager's storage.
                        currentPlaylist = playlist;

                        broadCastIntent.putExtra(EXTRA_FILENAME, loadFromFilename);
                        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcaster.sendBroadcast(broadCastIntent);
                    }
                }
                else {

                    // broadcast the fact that the playlist was NOT loaded.
                    Intent broadCastIntent = new Intent();

                    broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status can only be a failure set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING. Receivers use it to tell why nothing was loaded.
                    broadCastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadCastIntent.putExtra(EXTRA_FILENAME, loadFromFilename);

                    this.broadcaster.sendBroadcast(broadCastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist already held in the static field, not on a file,
                // so a load or setCurrentPlaylist must have happened first.
                final Playlist playlist = Audio442505_PlaylistManager.getCurrentPlaylist();

                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // All four resource ids must be supplied. The default of 0 is not a valid resource
                // id, so getStringArray would throw Resources.NotFoundException.
                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a non-empty filename. With a null
                // filename the flag is still read, but savePlaylist then rejects the null name and
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                // A cancel that arrived before expansion started skips the work entirely.
                if (this.cancelled) {

                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {

                    Resources resources = this.getResources();

                    if (resources != null) {

                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (this.expander != null) {

                            String[] expandFilenames = resources.getStringArray(filenamesResId);
                            String[] expandTitles = resources.getStringArray(titlesResId);
                            String[] expandDescriptions = resources.getStringArray(descriptionsResId);
                            String[] expandTrackTypeStrings = resources.getStringArray(trackTypesResId);

                            // The expander takes the location fields of the existing playlist, so
                            // the added tracks are resolved against the same root path, sub path,
                            // folder and extension.
                            this.expander.rootPath = playlist.rootPath;
                            this.expander.subPath = playlist.subPath;
                            this.expander.folder = playlist.folder;
                            this.expander.extension = playlist.extension;

                            expandedPlaylist = this.expander.addTracks(expandFilenames, expandTitles, expandDescriptions, expandTrackTypeStrings).build();
                        }
                    }
                }

                // If the expander was cancelled while building, any result is dropped and
                // currentPlaylist keeps the unexpanded playlist.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {

                    this.setStatus(PlaylistStatus.EXPANDED);

                    // hand the playlist which has been expanded over to the audio service.
                    AudioService.onPlaylistExpanded(playlist);

                    // broadcast the expanded playlist.
                    if (expandedPlaylist != null) {

                        Intent broadCastIntent = new Intent();

                        broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // move the expanded playlist into the playlist-manager's storage.
                        currentPlaylist = expandedPlaylist;

                        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        this.broadcaster.sendBroadcast(broadCastIntent);
                    }

                    // The save runs on the same worker thread after the expanded broadcast, so the
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        this.savePlaylist(expandedPlaylist, filename);
                }
                else {
                    // Reached when getResources() returned null or build() produced no playlist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);

                // If nothing has been loaded or expanded yet, the playlist is null and
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = Audio442505_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);
            }
        }
    }


    /**
     * Returns the playlist only when the file loaded without failure or cancellation and is fresh
     * enough. Every other outcome returns null with the reason left in the status, and a
     * cancellation leaves the status at LOADING for the caller to handle. The current time is read
     * before load() starts, so time spent reading the file does not add to the measured age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {
                final long nowMillis = System.currentTimeMillis();

                this.loader.load(this, filename);

                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    // Record an error if loading failed; a cancellation is reported by the caller.
                    if (this.loader.hasFailed())
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // A negative age means timestamp lies ahead of the device clock, and that
                    // counts as stale too. For example, with maxAgeMillis 86400000 and a file last
                    // loaded 25 hours ago the age is 90000000 ms, so the status becomes STALE, no
                    // playlist is built and null is returned.
                    long ageMillis = nowMillis - this.loader.timestamp;

                    // A maxAgeMillis of zero or less turns the age check off. For example,
                    // createLoadIntent sends 0, so its files are accepted whatever their
                    // timestamp.
                    if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
                        this.setStatus(PlaylistStatus.STALE);
                    else {

                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // register the playlist with the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch: FileNotFoundException is a
                // subclass of IOException, so the other order would not compile.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Rejects a null playlist or a null or empty filename before anything is written. The loader
     * field is then replaced by a saving loader, which onDestroy leaves alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                // broadcast the fact that the playlist has been saved.
                Intent broadCastIntent = new Intent();
                broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadCastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }


    /**
     * commit() writes synchronously on the calling worker thread. When it returns, another
     * component reading through getStatus sees the new value, which the broadcasts sent afterwards
     * rely on.
     */
    private void setStatus(PlaylistStatus newStatus) {

        // store new status in the playlist manager object.
        this.status = newStatus;

        // store new status in the shared-preferences, so it can be read without a broadcast.
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Lets other components supply a playlist to expand or save without loading it through this
     * service first.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }


    /**
     * Reads the status written by setStatus and returns UNKNOWN if no status has been stored yet.
     * The stored string must match a PlaylistStatus constant name, because valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((sharedPreferences != null) && (sharedPreferences.contains(KEY_STATUS)))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    /**
     * Like the two helpers below, this reads the saved status rather than the instance field, so
     * it works from any context even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = Audio442505_PlaylistManager.getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING)  || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = Audio442505_PlaylistManager.getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING)  || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = Audio442505_PlaylistManager.getStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Builds an explicit intent aimed at this service. A max age of 0 disables the staleness check
     * in loadPlaylist, so the file is loaded whatever its age.
     */
    static Intent createLoadIntent(Context fromContext, String loadFromFilename) {

        final Intent intent = new Intent(ACTION_LOAD, null, fromContext, Audio442505_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, loadFromFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Every error broadcast carries the current status name, which is how receivers tell the
     * failure kinds apart. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String relatedFilename, String relatedPlaylistId) {

        Intent broadCastIntent = new Intent();

        broadCastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, this.status.name());

        // enhance the broadcast with related data, if available.
        if (relatedFilename != null)
            broadCastIntent.putExtra(EXTRA_FILENAME, relatedFilename);

        if (relatedPlaylistId != null)
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, relatedPlaylistId);

        this.broadcaster.sendBroadcast(broadCastIntent);
    }


    // Common prefix of the actions, broadcasts and preferences of this service.
    public static String getNamePrefix() {
        return "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.";
    }


    // Constants
    private static final String ACTION_LOAD = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // Default maximum age of a loaded playlist: one day.
    private static final long AUDIO_ARCHIVES_LIFETIME = 86400000L;


    // Members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by an ACTION_CANCEL request on the main thread and checked by the worker thread before
     * and after loading and expanding.
     */
    private volatile boolean cancelled;

    // Playlist loader, to load a playlist from a file.
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander, to expand a partial playlist into a fully-built playlist object.
    private volatile Playlist.PlaylistExpander expander;

    // The one and only current playlist object. Note: This member is static to enable access from external objects.
    private static Playlist currentPlaylist;

    // Broadcast manager to which local broadcast messages will be sent.
    private LocalBroadcastManager broadcaster;

}
