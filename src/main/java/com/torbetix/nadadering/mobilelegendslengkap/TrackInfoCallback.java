/*
 * Single-method callback that gets the track's tags.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/** Receives a track's tags on the main thread; null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
