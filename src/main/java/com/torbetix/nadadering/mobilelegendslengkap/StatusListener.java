/*
 * Callback for entry state changes, identified by the entry's key.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/** Told by an AudioCacheMap each time an entry's state changes. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
