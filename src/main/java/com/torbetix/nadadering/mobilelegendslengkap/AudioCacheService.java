/*
 * Keeps a map of downloaded audio tracks keyed by source URI. It drives downloads, cache-file
 * saves and cache-file loads through separate services, and reports every change as a local
 * broadcast. Requests arrive as intents in onStartCommand or as calls through the binder, and both
 * reach the same methods. Those methods start FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater, whose local broadcasts come back to the four inner receivers; the receivers
 * update the current map, the set of queued keys and the count of active downloads. The map in use
 * is held in cache and named by currentFile, and lastChangeTime against lastSaveTime decides
 * whether a save is due. onCreate has to run before anything else, because it sets localBroadcast,
 * which every broadcast and receiver depends on.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single instance owns the current cache map. The inner receivers are non-static, so they read
 * and change this instance's fields directly, on the thread that LocalBroadcastManager delivers
 * on.
 */
public class AudioCacheService extends Service implements ActionTask {
    /**
     * Static map from cache file name to cache map, created lazily by registerCache as a
     * ConcurrentHashMap and shared by every instance. startSave registers a map here before it
     * starts AudioCacheSaver with only the file name, so the name is the handle to that map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Used to create the notification channel and to replace the foreground notification with
     * progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Keys whose downloads this instance started or saw begin. It is set back to null whenever the
     * last key is removed, so isQueued and every remover check for null first.
     */
    private Set<String> queuedDownloads;
    /**
     * When set, it is told of every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalListener;

    /**
     * The statusListener and the loader receiver set lastChangeTime; lastSaveTime is set only when
     * SAVED arrives for savingFile. hasChanged compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads started by enqueueDownload that have not yet finished, been cancelled or
     * failed. Each receiver path clamps it at zero, and on reaching zero it saves if there are
     * changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Name under which cache is saved and loaded. An empty value means no name has been chosen
     * yet, so flushIfChanged has nowhere to save.
     */
    private String currentFile = "";
    /**
     * Name waiting to be loaded. It is cleared once startLoad starts that name, or once a saver
     * result arrives and the load is started.
     */
    private String pendingFile = "";
    /**
     * Name of the cache file that AudioCacheSaver is writing, or "" when no save is running;
     * onCreate sets it to "". Only results for this name are acted on.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Built once and reused, so the foreground notification and the progress updates are the same
     * notification with changed content.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Prepares the service in this order: broadcast manager, notification channel, cache map, then
     * the four receivers. Each receiver is created and registered only when its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because registering the receivers below and sending every broadcast go
        // through it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Downloaded tracks are kept in the app's cache dir.
        AudioCacheMap.folder = new File(getCacheDir(), "audio").getPath();

        // Notification channels exist only from Android O on. IMPORTANCE_LOW with no lights,
        // vibration or badge keeps the download notification quiet, and VISIBILITY_SECRET hides it
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioChannel);
        }

        // The field initializer normally supplies a map already. This replaces a map that is null
        // or the shared EMPTY map with a fresh one bound to this instance's delete listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(deleteListener);

        // Set cache status listener for this instance.

        cache.statusListener = statusListener;

        // Create FileDownloaderReceiver to receive file download(ed) messages

        if (downloaderReceiver == null) {
            // Hears the downloader's DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR
            // broadcasts. LocalBroadcastManager delivers only broadcasts sent inside this app's
            // process.
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.ERROR");

            // An intent matches a filter only if the filter lists every category the intent
            // carries, so this lets broadcasts that carry the default category still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Create AudioCacheSaverReceiver to receive cache saved messages

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);

                // Starts with no save running, so the equals checks in startSave and in the saver
                // receiver compare against a non-null value.
                savingFile = "";
            }
        }

        // Hears the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR results, for both plain
        // loads and merge loads.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);

                loadingFile = "";
            }
        }

        // Hears the results of AudioCacheUpdater, which is started for downloads that belong to a
        // cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) localBroadcast.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. An action not listed here falls through, and the call
        // only returns.
        String action = intent.getAction();

        // START only brings the service up, so that its receivers exist and listen.
        if (action.equals("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.START")) {
            // Starting the service needs no further action.
        }
        else if (action.equals("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.SAVE_CACHE")) {
            // When ONLY_IF_CHANGED is true, the save is skipped unless hasChanged holds. For
            // example, with lastChangeTime 5000 and lastSaveTime 7000, nothing is saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ONLY_IF_CHANGED", false);
            String saveAsFile = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSave
            // returns without doing anything.
            if ((saveAsFile == null || saveAsFile.length() == 0) && currentFile != null && currentFile.length() > 0) saveAsFile = currentFile;

            // Equivalent to saving when onlyIfChanged is false or hasChanged is true.
            if (! (onlyIfChanged && !hasChanged()))
                requestSave(saveAsFile);
        }
        else if (action.equals("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.LOAD_CACHE")) {
            String newCache = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME");

            // Same fallback to currentFile as for saving. A null name reaches startLoad, which
            // ignores it.
            if ((newCache == null || newCache.length() == 0) && currentFile != null && currentFile.length() > 0) newCache = currentFile;

            // switchTo saves the old map and adopts or creates the map for the new name. If it had
            // to create one, setCurrentFile has already started a load, loadingFile now equals the
            // name, and startLoad below skips it.
            if (newCache != null) switchTo(newCache);

            startLoad(newCache);
        }
        else if (action.equals("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.SET_ITEM")) {
            // Setting an item needs no further action.
        }
        else if (action.equals("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the key in the cache map. The AUTOPLAY_INTENT extra is passed on to the
            // downloader as it is.
            enqueueDownload(intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI"), intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.OVERWRITE", false), intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE")) {
            // The boolean result is dropped, so a caller using an intent gets no reply except the
            // DELETED or ERROR broadcasts.
            deleteFromCache(intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI"));
        }

        // If the process is killed, the system does not recreate the service to redeliver these
        // intents.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFile, but only when something has changed since the last
     * save. It is called from onDestroy and whenever the active download count reaches zero. If
     * currentFile is empty, startSave returns.
     */
    private void flushIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSave(currentFile, this.cache);
        }
    }

    /**
     * Saves the current map under the given name whether or not anything has changed.
     */
    private void requestSave(String file) {
        startSave(file, this.cache);
    }

    /**
     * Needs a non-empty name and a map. A second request for the name already being saved is
     * dropped until the saver reports and clears savingFile. A request for a different name
     * replaces savingFile, so only that name's SAVED result updates lastSaveTime.
     */
    private void startSave(String file, AudioCacheMap cacheMap) {
        if (file == null || file.length() <= 0) return;
        if (cacheMap == null) return;

        if (! file.equals(savingFile)) {
            // Create intent for the cache saver
            Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);

            // Register cache map against file name, then add save file name to intent

            registerCache(file, cacheMap);

            // Only the name goes into the intent. The map itself is reached through cacheRegistry,
            // which is why it is registered just above.
            saveCacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME", file);

            // Set before the saver starts, so a repeat request arriving meanwhile is treated as a
            // duplicate. ContextCompat.startForegroundService uses startForegroundService on
            // Android O and later, and that requires the started service to call startForeground
            // promptly.
            savingFile = file;

            // Start cache saver

            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading. loadingFile is
     * cleared by the loader receiver on LOADED for currentFile, and on CANCELLED, FILE_NOT_FOUND
     * and ERROR for that name.
     */
    final void startLoad(String fileName) {
        // Only if filename length > 0

        if (fileName == null || fileName.length() <= 0) return;

        // Only if different than current file being loaded

        if (! fileName.equals(loadingFile)) {
            // Create intent for the cache loader
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);

            // Add load file name to intent

            loadCacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME", fileName);

            // Recorded before the loader starts, so a second request for the same name is skipped
            // at the check above.
            loadingFile = fileName;

            // Start cache loader

            startService(loadCacheIntent);

            // If new file name same as pending file name, clear pending file name.

            if (fileName.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * A null map removes the entry for the name, and an empty or null name is ignored.
     * Re-registering a name replaces the map stored under it.
     */
    public static void registerCache(final String file, AudioCacheMap cacheMap) {
        if (file == null || file.length() <= 0) return;

        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheRegistry != null) {
            if (cacheMap != null)
                cacheRegistry.put(file, cacheMap);
            else
                cacheRegistry.remove(file);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(final String file) {
        if (file == null || file.length() <= 0) return null;

        return cacheRegistry != null ? cacheRegistry.get(file) : null;
    }

    /**
     * Stores "notfound_" plus the name as true in this service's private preferences. loadAndMerge
     * reads that flag and never asks for the name again. apply writes the change in the
     * background.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putBoolean("notfound_" + fileName, true);
                edit.apply();
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. On LOADED the receiver
     * merges the current map into the loaded one, makes it current under currentFile, and deletes
     * the old file. fileName must not be null, because length() is called on it directly.
     */
    public final void loadAndMerge(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;

            if (fileName.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                // The flag is set after a successful merge or a FILE_NOT_FOUND result, so such a
                // name is skipped from then on. A loader ERROR does not set it, so that name can
                // be requested again.
                if (prefs != null) notFound = prefs.getBoolean("notfound_" + fileName, false);
            }

            if (! notFound) {
                // If cache is already loaded then we can exit immediately

                if (fileName.equals(currentFile)) return;

                // Create intent for the cache loader
                Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);

                // Add load file name to intent

                loadCacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME", fileName);
                // The loader receiver branches on this flag in the loader's broadcasts, which
                // keeps merge loads apart from plain loads of currentFile.
                loadCacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.MERGE_AND_DELETE", true);

                // Start cache loader

                startService(loadCacheIntent);
            }
        }
    }

    /**
     * Makes the map registered under the name current. If none is registered, it creates an empty
     * map, registers it and starts loading it. If one is registered, it binds this instance's
     * listeners to it, and when saveOld is true it first merges the map in use into it.
     * currentFile is updated in both cases.
     */
    private void setCurrentFile(String newCachePath, boolean saveOld) {
        // Load cache map for path

        AudioCacheMap newMap = getCache(newCachePath);

        if (newMap == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;

            // Registering the empty map now means a later setCurrentFile for the same name, such
            // as the one on LOADED, finds this map instead of creating another.
            registerCache(newCachePath, cache);

            startLoad(newCachePath);
        }
        else {
            // Set deletion listener for this instance.

            newMap.deleteListener = deleteListener;
            // After rebinding, status changes in the adopted map update this instance's
            // lastChangeTime and are broadcast from here.
            newMap.statusListener = statusListener;

            if (saveOld) {
                // The identity check keeps a map from being merged into itself when the name
                // already pointed at the map in use.
                if (cache != null && newMap != cache) newMap.merge(cache);
            }

            cache = newMap;
        }

        currentFile = newCachePath;
    }

    /**
     * Does nothing for an empty name or for the name already current, and throws on null. Example:
     * with currentFile "a.cache", switchTo("b.cache") registers the old map as "a.cache", starts
     * saving it, then adopts or creates and loads "b.cache" without merging.
     */
    public final void switchTo(final String newCachePath) {
        // Switch to new cache, unless we're already using it. If we are switching to a different file name then...
        // 1. Save the old one
        // 2. Set the current file.

        if (newCachePath.length() > 0) {
            if (cache != null) {
                if (newCachePath.equals(currentFile)) return;

                // On the first switch no name exists yet, so the map in use is merged into the
                // target and nothing is saved. Items added before a name was chosen are kept this
                // way.
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(newCachePath, true);

                    return;
                }

                // Registered again so the saver finds the old map under its own name, even after
                // setCurrentFile replaces cache.
                registerCache(currentFile, this.cache);

                requestSave(currentFile);
            }

            // Also reached when cache is null, in which case there is nothing to save or merge.
            setCurrentFile(newCachePath, false);
        }
    }

    /**
     * Strict comparison, so equal times count as saved. Both times come from
     * System.currentTimeMillis.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use. Adding a key already present changes nothing, so a key is
     * held once.
     */
    private void markQueued(String key) {
        if (queuedDownloads == null) queuedDownloads = new ArraySet<>();

        queuedDownloads.add(key);
    }

    /**
     * False for a null name or when nothing is queued.
     */
    final boolean isQueued(String fileName) {
        return queuedDownloads != null && fileName != null && queuedDownloads.contains(fileName);
    }

    /**
     * Shorthand for a download without overwrite or autoplay; it returns what enqueueDownload
     * returns.
     */
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Created once with the "audio_cache" channel made in onCreate. Later callers set their own
     * content text and progress on the same builder before building.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the download was started, was already queued, or the file is already
     * cached. Returns false for an invalid key, a missing map, or when CacheSettings reports the
     * cache unavailable.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked before validation, so repeating a request for a queued key neither starts a
        // second download nor adds to activeDownloads.
        if (isQueued(key))  return true;

        // If key invalid then exit immediately

        if (cache == null || key == null || key.length() <= 0) return false;

        // A stored key whose file still exists is marked READY and announced with
        // ALREADY_IN_CACHE, and nothing is downloaded. If the record exists but the file is gone,
        // execution falls through and downloads it again.
        if (! overwrite && cache.isStored(key)) {
            final String filePath = cache.getPath(key);
            final File file = new File(filePath);

            if (file.exists()) {
                // Update status of cache item.

                cache.setStatus(key, CacheItem.CacheState.READY);

                // Broadcast that file is already in cache.

                Intent alreadyInCacheIntent = new Intent();

                alreadyInCacheIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", key);
                alreadyInCacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH", filePath);

                localBroadcast.sendBroadcast(alreadyInCacheIntent);

                // Return true so caller knows that the file is already in the cache.

                return true;
            }
        }

        // If the cache is not available then ignore the request

        if (!CacheSettings.isAvailable()) return false;

        // Queue the item and create the cache folder.

        cache.setStatus(key, CacheItem.CacheState.QUEUED);

        // mkdirs returns false when the folder already exists; the result is not needed here.
        File objCacheFolder = new File(cache.getFolder());

        objCacheFolder.mkdirs();

        // Set file path, based on key, for storing the cache item.

        String filePath = cache.createPath(key);

        // The path is stored on the item first, so TO_PATH below and the path the receivers get
        // back come from the same record.
        cache.setPath(key, filePath);

        // Create intent for the file downloader
        Intent downloadIntent = new Intent(this, FileDownloader.class);

        // Add the URI of the file to download, and the destination filename, to the download intent.

        downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", key);
        downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH", cache.getPath(key));
        downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", autoPlay);
        // Tags the download with the current cache name. The receivers compare it with
        // currentFile, so a download that ends after a cache switch is recorded through
        // AudioCacheUpdater instead.
        downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TIMESTAMP", System.currentTimeMillis());

        // The downloader receiver sends this PendingIntent on DOWNLOADED when AUTOPLAY is true.
        if (autoPlayIntent != null) downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);

        downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.OVERWRITE", overwrite);

        ArrayList<String> invalidMimeTypes = new ArrayList<>();

        invalidMimeTypes.add("text/html");

        downloadIntent.putStringArrayListExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);

        // The empty content text replaces any file name left from an earlier progress update.
        Notification notification = createNotificationBuilder()
                .setContentText("")
                .build();

        // Each download started here adds one. The receivers take one off per
        // finished, cancelled or failed download and leave the foreground at zero. The
        // notification id is the one later used for progress updates.
        ++activeDownloads;

        // Uses the same id as the progress updates, so notificationManager.notify later replaces
        // this foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);

        // Start file download.

        startService(downloadIntent);

        // Add key to list of queued downloads, then return true so caller knows everything worked out all right.

        markQueued(key);

        // markQueued runs after the start calls above, so the key is queued only once the download
        // has been started.
        return true;
    }

    /**
     * Sends CANCEL to the downloader only when the key is QUEUED or DOWNLOADING, and changes no
     * state itself. The downloader's CANCELLED broadcast later sets the status and lowers
     * activeDownloads.
     */
    public final void cancelDownload(final String key) {
        if (cache == null || key == null || key.length() <= 0) return;

        CacheItem.CacheState status = cache.getStatus(key);

        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            // Ask downloader to cancel download.

            Intent downloadIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", key);
            downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TIMESTAMP", System.currentTimeMillis());
            downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(downloadIntent);
        }
    }

    /**
     * Returns false for an invalid key, a missing map, an unavailable cache or a key not stored.
     * Returns true when deletion has started, when the file was already gone, or when the item has
     * no path.
     */
    public final boolean deleteFromCache(final String key) {
        if (cache == null || key == null || key.length() <= 0) return false;

        // If the cache is not available then return false

        if (!CacheSettings.isAvailable()) return false;

        // If key does not exist then return false

        if (!cache.isStored(key)) return false;

        // Get path of existing file
        final String path = cache.getPath(key);

        // An item without a path is left as it is and counts as deleted.
        if (path == null || path.length() <= 0) return true;

        final AudioCacheService service = this;

        // Delete physical file for old cache item
        final AudioCacheMap map = cache;
        // Captured above as map, so the callback updates the map the key was in even if cache has
        // been switched by the time the delete completes.
        File existing = new File(path);
        if (existing.exists()) {
            // The callback runs after the background delete. On success it clears the downloaded
            // flag, sets READY and broadcasts DELETED; on failure it broadcasts an error message
            // containing the path.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onComplete(boolean result) {
                    if (result) {
                        map.setDownloaded(key, false);
                        map.setStatus(key, CacheItem.CacheState.READY);

                        service.broadcastDeleted(key, path);
                    } else {
                        service.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });

            deleteTask.execute(path);
        } else {
            // The file is already missing, so only the item state is reset, and no DELETED
            // broadcast is sent.
            cache.setDownloaded(key, false);
            cache.setStatus(key, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Returns CacheItem.empty() when no map exists, which is the case after onDestroy.
     */
    public final CacheItem getItem(final String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * This and the wrappers below act on the current map. With no map they return false or "", or
     * do nothing.
     */
    public final boolean isTracked(final String key) {return cache != null && cache.isTracked(key); }

    public final boolean isStored(final String key) {
        return cache != null && cache.isStored(key);
    }

    public final void setFlagged(final String key, boolean value) {
        if (cache != null) cache.setDownloaded(key, value);
    }

    public final void setProgress2(final String key, int value) {
        if (cache != null) cache.setProgress(key, value);
    }

    public final void setStatus(final String key, CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(key, status);
    }

    public final String getPath(final String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no broadcast arrives while the service is torn down.
     * Unsaved changes are then saved, and the map's listeners are detached, because the map can
     * still be reachable through cacheRegistry.
     */
    @Override
    public void onDestroy() {
        // Destroy receivers, then stop task and clean up

        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Reset so no save appears to be running.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // Reset so no load appears to be running.
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If there are any un-saved changes then save the audio cache

        flushIfChanged();

        // Clean up the cache map

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // After this the wrapper methods return their defaults, and onCreate builds a new map if
        // the service is created again.
        cache = null;

        super.onDestroy();
    }

    /**
     * Turns downloader broadcasts into cache status changes, AudioCache broadcasts, notification
     * updates and changes to activeDownloads. Events for keys that are neither current nor tracked
     * are ignored, except DOWNLOADED, which can still be forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Verify subscription details

            final String cacheFilename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the current cache name was in use. A
            // missing AUDIO_CACHE_FILENAME makes it false.
            final boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFile));

            // Separate from the if chain below. Since an action has a single value, at most one
            // branch runs.
            if ("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Extract key from intent
                final String key = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI");

                // If key is valid and either isCurrent is true or the current cache contains the key then
                // set status to DOWNLOADING.

                if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
                    String path = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH");

                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                    // Marks the key as queued even if the download was not started by
                    // enqueueDownload here, so its later end is treated as a counted download.
                    markQueued(key);

                    // Broadcast that a file is downloading

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Extract key from intent

                final String key = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // Updates the map only for current or tracked keys. The updater step below can
                    // still run for the same event.
                    if (isCurrent || cache.isTracked(key)) {
                        final String path = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH");

                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // See if autoplay then play

                        if (intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false)) {
                            // A PendingIntent that was cancelled throws CanceledException; it is
                            // caught, and playback is simply not started.
                            PendingIntent pi = intent.getParcelableExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Count as a download if coming from the current cache, or if in the local queue.

                        final boolean countDownload = isCurrent || isQueued(key);

                        // Remove key from queue list

                        if (queuedDownloads != null) {
                            // Removed after countDownload has been read, because isQueued would be
                            // false afterwards.
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }

                        // Broadcast that a file has been downloaded

                        broadcastDownloaded(key, path);

                        // Reduce length of download queue and potentially set foreground processing to zero.

                        if (countDownload) {
                            // Example: with two downloads started, activeDownloads is 2. The first
                            // DOWNLOADED leaves 1 and the service stays in the foreground; the
                            // second reaches 0, saves if changed, and stopForeground(true) removes
                            // the notification.
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                flushIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // If this is not the current cache then fire AudioCacheUpdater to record the download in its cache.

                    if (! isCurrent) {
                        // Runs whenever the download's cache name differs from currentFile, even
                        // when the key is also tracked here, so the download is recorded in the
                        // file it was started for.
                        final String path = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH");

                        // A download started before any cache name was set carries an empty name,
                        // and no update is sent for it.
                        if (cacheFilename != null && !cacheFilename.isEmpty()) {
                            if (key != null && !key.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updateIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                    // Copies every downloader extra, so AUTOPLAY and
                                    // AUTOPLAY_INTENT go along to the updater.
                                    if (intent != null) updateIntent.putExtras(intent.getExtras());

                                    updateIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                    updateIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.KEY", key);
                                    updateIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PATH", path);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Extract key from intent
                final String key = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI");

                // Ensure ignoring any download actions not from the current cache.

                if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
                    // Missing extras read as 0. The casts to int below keep only the low 32 bits,
                    // so sizes above 2147483647 bytes wrap. Example: total 3000000 and progress
                    // 750000 show a bar one quarter full.
                    long progressBytes = intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TOTAL_BYTES", 0);

                    // Extract filename from toPath

                    String filename = "";

                    String toPath = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH");

                    // Keeps the part after the last separator. "/x/audio/abc.mp3" gives "abc.mp3",
                    // "C:\x\y.mp3" gives "y.mp3", a path with no separator is used whole, and a
                    // null path gives "".
                    if (toPath != null) {
                        final int index = toPath.lastIndexOf('/');
                        if (index >= 0) filename = toPath.substring(index + 1);
                        else {
                            final int altIndex = toPath.lastIndexOf('\\');
                            if (altIndex >= 0)
                                filename = toPath.substring(altIndex + 1);
                            else
                                filename = toPath;
                        }
                    }

                    // Show updated msg in status bar

                    Notification notification = createNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Same id as the foreground notification, so this replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Extract key from intent
                final String key = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI");

                // Ensure ignoring any download actions not from the current cache.

                if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
                    // Update status of cache item.

                    cache.setStatus(key, CacheItem.CacheState.CANCELLED);

                    // Count as a download if coming from the current cache

                    boolean countDownload = isCurrent;

                    // Count as a download if coming from outside the current cache AND in the local queue as well.

                    if (!countDownload && isQueued(key)) countDownload = true;

                    // Remove key from queue list

                    if (queuedDownloads != null) {
                        // Removed after the count decision above has used isQueued.
                        queuedDownloads.remove(key);
                        if (queuedDownloads.isEmpty()) queuedDownloads = null;
                    }

                    // Reduce length of download queue and potentially set foreground processing to zero.

                    if (countDownload) {
                        // Same countdown as for DOWNLOADED. A cancelled download still frees its
                        // slot, and the last one ends the foreground state.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            flushIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                // Extract key from intent
                final String key = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI");

                // Ensure ignoring any download actions not from the current cache.

                if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
                    // Update status of cache item.

                    cache.setStatus(key, CacheItem.CacheState.ERROR);

                    // Extract error message from intent

                    String errMsg = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");

                    // Without a message, broadcastError sends FILE as "". With a message, the
                    // message goes in the FILE extra itself, unlike broadcastErrorMessage, which
                    // puts it under ERROR_MESSAGE.
                    if (errMsg == null || errMsg.length() <= 0)
                        broadcastError();
                    else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILE", errMsg);
                        localBroadcast.sendBroadcast(errorIntent);
                    }

                    // Count as a download if coming from the current cache

                    boolean countDownload = isCurrent;

                    // Count as a download if coming from outside the current cache AND in the local queue as well.

                    if (!countDownload && isQueued(key)) countDownload = true;

                    // Remove key from queue list

                    if (queuedDownloads != null) {
                        // Removed after the count decision above has used isQueued.
                        queuedDownloads.remove(key);
                        if (queuedDownloads.isEmpty()) queuedDownloads = null;
                    }

                    // Reduce length of download queue and potentially set foreground processing to zero.

                    if (countDownload) {
                        // A failed download also frees its slot, so errors cannot keep the service
                        // in the foreground.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            flushIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile. Results for any other name, such as a save whose name
     * was replaced, are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Extract filename from intent.

                final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME");

                // Only a SAVED result for the name still being saved advances lastSaveTime, which
                // is what makes hasChanged false.
                if (filename != null && filename.equals(savingFile)) {
                    // Update lastSaveTime.

                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast that a file has been saved

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);

                    // Cleared so the next save of the same name is not taken as a duplicate.
                    savingFile = "";

                    // Is there a pending file to load? If so then load it.

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // startLoad clears pendingFile itself when it starts that name. The next
                        // line also clears it when startLoad skipped the name because loadingFile
                        // already matched.
                        startLoad(pendingFile);

                        pendingFile = "";
                    }
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Extract filename from intent.

                final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME");

                // lastSaveTime is left unchanged, so hasChanged stays true and the next
                // flushIfChanged tries the save again.
                if (filename != null && filename.equals(savingFile)) {
                    // Broadcast that saving has been cancelled

                    broadcastCancelled(filename);

                    savingFile = "";

                    // Is there a pending file to load? If so then load it.

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);

                        pendingFile = "";
                    }
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Extract filename from intent.

                final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME");

                // As with cancellation, the save is still due, and a general error with an empty
                // FILE is broadcast.
                if (filename != null && filename.equals(savingFile)) {
                    // Broadcast that saving has failed

                    broadcastError();

                    savingFile = "";

                    // Is there a pending file to load? If so then load it.

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);

                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of both plain loads of currentFile and merge loads started by loadAndMerge,
     * which are told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Extract filename from intent.

                final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge load of an old cache file. It is skipped when the name is currentFile,
                    // and does nothing if no map is registered under the name: no merge, no delete
                    // and no flag.
                    if (intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0 && ! filename.equals(currentFile)) {
                            AudioCacheMap otherCache = AudioCacheService.getCache(filename);

                            if (otherCache != null) {
                                // Set listeners for the new cache map.

                                if (otherCache != null) {
                                    otherCache.deleteListener = deleteListener;
                                    otherCache.statusListener = statusListener;

                                    // Example: the current map for "a" holds k1 and the loaded
                                    // "old" map holds k2. After this, cache is the "old" map
                                    // holding k2 merged with k1, registered under "a" in place of
                                    // the former map.
                                    if (otherCache != cache && cache != null) otherCache.merge(cache);

                                    cache = otherCache;

                                    registerCache(currentFile, cache);
                                }

                                // Delete physical file.

                                final File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background and the
                                // result is not used.
                                final String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean result) {
                                            // The result is ignored.
                                        }
                                    });

                                    deleteTask.execute(filePath);
                                }

                                // Flagged so loadAndMerge never asks for this name again, even
                                // though the file is now deleted.
                                markNotFound(AudioCacheService.this, filename);

                                // The entry for the old name is dropped, so the merged map stays
                                // reachable only under currentFile.
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) cacheRegistry.remove(filename);

                                // Marks a change, so the next flushIfChanged writes the merged map
                                // under currentFile.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A plain load is applied only if its name is still currentFile. A result
                        // for a name switched away from in the meantime is not applied.
                        if (filename.equals(currentFile)) {
                            // Finds the map registered under the name and merges the map in use
                            // into it if they differ, then adopts it. If no map is registered, a
                            // new empty one is created and another load is started.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingFile)) pendingFile = "";

                            // Marks a change, so the loaded and merged state is saved on the next
                            // flushIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Extract filename from intent.

                final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME");

                // Only a cancellation for the name being loaded is reported, and it frees
                // loadingFile.
                if (filename != null && filename.equals(loadingFile)) {
                    // Broadcast that loading has been cancelled

                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Extract filename from intent.

                final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME");

                // A merge source that does not exist is flagged, so loadAndMerge does not ask for
                // it again. Merge loads never set loadingFile, so it is left alone.
                if (intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Extract filename from intent.

                final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME");

                // Errors from merge loads are ignored and not flagged, so loadAndMerge can request
                // that name again later.
                if (! intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads into a cache file other
     * than the current one. Status is not changed here, because the item belongs to that other
     * file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Extract key from intent
                final String key = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.KEY");

                // Autoplay and the DOWNLOADED broadcast happen for any non-empty key, whether or
                // not the download was counted here.
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PATH");

                    // See if autoplay then play

                    if (intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false)) {
                        // A cancelled PendingIntent throws CanceledException, which is caught, so
                        // playback is simply skipped.
                        PendingIntent pi = intent.getParcelableExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Count as a download - but only if in the local queue as well.

                    boolean countDownload = isQueued(key);

                    // Only a key queued in this instance lowers activeDownloads, which keeps the
                    // count from being reduced for downloads it never counted.
                    if (countDownload) {
                        // Remove key from list of queued downloads

                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }

                        // Broadcast that a file has been downloaded

                        broadcastDownloaded(key, path);

                        // Reduce length of download queue and potentially set foreground processing to zero.

                        --activeDownloads;

                        // The last counted download ends the foreground state, after saving any
                        // changes.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            flushIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        // Broadcast that a file has been downloaded

                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Extract key from intent
                final String key = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.KEY");

                // A cancelled update only frees the download slot; nothing is broadcast for it
                // here.
                if (key != null && key.length() > 0) {
                    // Count as a download - but only if in the local queue as well.

                    boolean countDownload = isQueued(key);

                    if (countDownload) {
                        // Remove key from list of queued downloads

                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }

                        // Reduce length of download queue and potentially set foreground processing to zero.

                        --activeDownloads;

                        // Same countdown as the other receivers. Reaching zero saves any changes
                        // and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            flushIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Extract key from intent
                final String key = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.KEY");

                // A failed update also frees the slot only when the key is queued here; no error
                // is broadcast for it.
                if (key != null && key.length() > 0) {
                    // Count as a download - but only if in the local queue as well.

                    boolean countDownload = isQueued(key);

                    if (countDownload) {
                        // Remove key from list of queued downloads

                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }

                        // Reduce length of download queue and potentially set foreground processing to zero.

                        --activeDownloads;

                        // Same countdown as the other receivers. Reaching zero saves any changes
                        // and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            flushIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Announces a finished download with its key in FROM_URI and its local file in TO_PATH.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(downloadedIntent);
    }

    /**
     * Announces that a cache file's contents are now in use, or have been merged in.
     */
    final void broadcastLoaded(final String filename) {
        Intent loadedIntent = new Intent();

        loadedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(loadedIntent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, so listeners tell them apart only by
     * FILENAME.
     */
    final void broadcastCancelled(final String filename) {
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(cancelledIntent);
    }

    /**
     * Used both by the deleteFromCache callback and by deleteListener, so either delete route
     * produces the same broadcast.
     */
    final void broadcastDeleted(final String key, final String path) {
        Intent deletedIntent = new Intent();

        deletedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", key);
        deletedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(deletedIntent);
    }

    /**
     * FILE is "", which marks an error not tied to a key.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILE", "");

        localBroadcast.sendBroadcast(errorIntent);
    }

    /**
     * Puts the key in FILE and the text in ERROR_MESSAGE, so listeners can tell it apart from
     * broadcastError.
     */
    final void broadcastErrorMessage(final String key, final String errMsg) {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE", errMsg);
        errorIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILE", key);

        localBroadcast.sendBroadcast(errorIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Create the communication channel between the service and client.
        return new ServiceBinder<>(this);
    }

    // Cache status listener for this instance.

    private StatusListener statusListener = new StatusListener() {
        // Called for every status change in a map that holds this listener, which includes maps
        // adopted by setCurrentFile and by merge loads. Updating lastChangeTime is what makes
        // hasChanged true and allows the next flushIfChanged to save.
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
            // Update lastChangeTime and broadcast new status for this item.

            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();

            statusIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by enum name, so listeners compare against CacheState names.
            statusIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATUS", status.name());
            statusIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FILE", key);
            localBroadcast.sendBroadcast(statusIntent);

            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Package-private and set in onCreate. Until then, any broadcast or receiver registration
     * would find it null.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Turns delete results reported by the map into a DELETED broadcast, or into an ERROR
     * broadcast whose message contains the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
}
