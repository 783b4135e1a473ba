/*
 * Holds the numbers and title parsed from a live stream's status line.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * A live stream's server statistics and current song. empty() is one shared instance, handed out
 * when the statistics could not be read; callers compare with it by identity.
 */
public class TrackInfo2 {
    /**
     * All counts are 0 and the title is "". The fields are public and mutable, so writing to this
     * shared instance would change what every caller of empty() sees.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners;
    /** 1 when the stream is online, 0 when not. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Set only by same-package code, such as the status-page parser; others read it through
     * getSongTitle.
     */
    String songTitle = "";

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
