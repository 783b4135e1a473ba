/*
 * Two static probes that keep no state. Storage counts as available when the parent of
 * AudioCacheMap.folder is writable. Network counts as available when any interface that is up is
 * not loopback.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** What the device offers the audio cache right now: room for its files and a network to fetch them. */
public final class DeviceStatus {
    private DeviceStatus() {
    }

    /** The cache folder (set by AudioCacheService) lies in storage the app can write to. */
    public static boolean isStorageAvailable() {
        // Checks the parent rather than the folder itself, so the answer holds before the folder
        // exists; a folder path with no parent yields false.
        File parent = new File(AudioCacheMap.folder).getParentFile();
        return parent != null && parent.canWrite();
    }

    /** A network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failed interface listing falls through and counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}
