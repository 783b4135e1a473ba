/*
 * Copies a track's text tags out of a MediaMetadataRetriever into plain strings.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.media.MediaMetadataRetriever;

/** A track's tags; a tag the file does not hold is "". */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String title;
    public String author;
    public String composer;
    // MediaMetadataRetriever reads no comment, licence, source URL or details tag: these stay "".
    public String comment = "";
    public String license = "";
    public String sourceUrl = "";
    public String details = "";

    /**
     * Reads every tag at once, so the retriever must already have a data source and must not be
     * released until this constructor returns.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        author = tag(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        composer = tag(retriever, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
    }

    /**
     * extractMetadata returns null for a tag the file lacks; mapping that to "" lets callers show
     * any field without a null check.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
