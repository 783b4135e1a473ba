/*
 * Constant switches for the audio cache; both queries always return true.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/** The app's fixed audio cache settings. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Caching of remote tracks is on; the cache folder is in the app's own storage. */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Auto-download is always reported as on.
     */
    public static boolean isAutoDownloadEnabled() { return true; }
}
