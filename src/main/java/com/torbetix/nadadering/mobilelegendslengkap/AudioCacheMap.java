/*
 * Keeps the per-track state of the audio cache: where each URI's file lives, whether it is
 * downloaded, its progress and its CacheState. Lookups go through find, which never adds entries,
 * and fall back to CacheItem.empty() or a path in the shared folder. Setters go through obtain,
 * which creates an entry on first use, so calling any setter makes a key tracked. merge folds
 * another map, such as one read from a file, into this one.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: one CacheItem per track URI. State changes go to statusListener; files
 * this map deletes itself are reported to deleteListener. A concurrent map, since AudioCacheSaver
 * writes it out on its worker thread while the service goes on changing it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map with no delete listener. Anything put into it is seen by every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Folder of the cached files, set by AudioCacheService.onCreate. */
    static String folder = "";

    /**
     * AudioCacheLoader fills this map directly and AudioCacheSaver copies it whole, so every entry
     * here ends up in the saved file.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A null key finds nothing here. obtain has no such check, and ConcurrentHashMap rejects null
     * keys.
     */
    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /**
     * Stores a default CacheItem the first time a key is set. This is why each setter also makes
     * the key tracked.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * A hash of the key keeps tracks with the same file name apart; the name itself is kept for the
     * download notification, e.g. "5f3a09c1_song.mp3".
     */
    public String createPath(String key) {
        // toHexString gives one to eight hex digits. guessFileName takes its name from the key's
        // last path segment, so two URLs ending in the same name still get different files.
        return new File(folder, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public boolean isTracked(String key) {
        return find(key) != null;
    }

    /**
     * This relies only on the cached flag set by setDownloaded. It does not check that the file
     * still exists, which is why AudioService.getCachedPath tests the file again.
     */
    public boolean isStored(String key) {
        CacheItem item = find(key);
        return item != null && item.cached;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The path of a tracked key's file; for a cache file name (the screens pass CacheItem.fileName
     * or path) the path that file has in the cache folder.
     */
    public String getPath(String key) {
        CacheItem item = find(key);
        // For an untracked key only the last path component is kept. For example, "x/y/a.mp3"
        // becomes folder plus "/a.mp3".
        return item != null ? item.path : new File(folder, new File(key).getName()).getPath();
    }

    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        // fileName always matches the last component of path.
        item.fileName = new File(path).getName();
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        // Both flags follow the same value, so marking a track not downloaded clears flagged as
        // well.
        item.cached = downloaded;
        item.flagged = downloaded;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** Only a real change is reported to statusListener. */
    public void setStatus(String key, CacheItem.CacheState state) {
        // A key first seen here is created with CacheItem's default state. Setting that same state
        // therefore adds the key but reports nothing.
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in the other map's entries, which are the newer ones, except where only this map's entry
     * holds a cached file. Where both hold a different cached file for one track, this map's file is
     * kept and the other's is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem mine = items.get(key);
            CacheItem theirs = entry.getValue();

            // Three cases. If both entries hold a cached file at different paths, mine is kept and
            // their file is deleted. If mine is absent, not cached, or theirs is cached (at the
            // same path), theirs replaces mine. What remains, mine cached and theirs not, keeps
            // mine, so a downloaded file is never forgotten.
            if (mine != null && mine.cached && theirs.cached && !mine.path.equals(theirs.path)) {
                boolean deleted = new File(theirs.path).delete();
                // The listener hears about failed deletes too, with success false. Mine is kept
                // either way.
                if (deleteListener != null) deleteListener.onFileDeleted(key, theirs.path, deleted);
            } else if (mine == null || !mine.cached || theirs.cached) {
                items.put(key, theirs);
            }
        }
    }
}
