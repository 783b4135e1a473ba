/*
 * A per-track cache record: a CacheState, the cached file's name and path, the cached and flagged
 * flags and a saved playback position. The fields are public with no accessors, and a new entry
 * starts at NONE with empty strings, false and zero.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import java.io.Serializable;

/**
 * One track's entry in an AudioCacheMap, keyed there by the track's URI. Saved with the map by
 * AudioCacheSaver, so every field is plain data.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed UID keeps Java serialization from computing a new one, so saved maps stay readable
     * while the fields keep their shape.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** Name of the cached file inside the cache folder. */
    public String fileName = "";
    /** Absolute path of the cached file. */
    public String path = "";
    /** True while the downloaded file is kept in the cache. flagged is set with it. */
    public boolean cached;
    public boolean flagged;
    /** Playback position kept for the track. */
    public int progress;

    /** A fresh entry for a key the map does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
