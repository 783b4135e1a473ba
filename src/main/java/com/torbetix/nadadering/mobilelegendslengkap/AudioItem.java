/*
 * Describes a playlist track and its kind, compares tracks, and passes them between components as
 * a Parcelable. The kind predicates (isAsset, isCacheable, hasShareableUri) are what AudioService
 * uses to choose where a track plays from. writeToParcel writes seven strings and then the kind's
 * name in a fixed order, and CREATOR reads them back in that same order.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name inside the playlist's folder for an asset, and a
 * URL otherwise. Its kind comes from the word in the screen's track types array:
 * <ul>
 * <li>{@code asset} - an audio file in the app's assets, under the playlist's folder;</li>
 * <li>{@code remote} - an audio file at a URL, which can be cached;</li>
 * <li>{@code stream} - a live stream at a URL;</li>
 * <li>{@code expandable} - a JSON document at a URL that lists tracks; the playlist expander replaces
 * it with them (see {@link Playlist.PlaylistExpander}).</li>
 * </ul>
 */
public class AudioItem implements Parcelable {

    /** The kind of a track; its word in the track types arrays is its name in lower case. */
    public enum Kind {
        ASSET, REMOTE, STREAM, EXPANDABLE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The kind a track types word names (see the class comment). */
        public static Kind of(String word) {
            // Trims and upper-cases with Locale.ROOT, so " Remote " gives REMOTE whatever the
            // device language. An unknown word makes valueOf throw IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        public String word() {
            // Locale.ROOT keeps word() and of() inverse to each other on every device.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * An ASSET item with empty uri, title and description.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public Kind type;

    public AudioItem(String uri, String title, String description, Kind type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        // The same instance is returned every time. Its public fields are mutable, so a change to
        // it would be seen by every caller.
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track. A null and a non-null item never do.
        return a == b || (a != null && a.isSameTrack(b));
    }

    /** Same uri, title and kind. */
    public boolean isSameTrack(AudioItem other) {
        // Description, artist, album, year and genre are ignored, so two items that differ only in
        // these are still the same track.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Kind.ASSET;
    }

    /** A file at a URL, which the audio cache can download. */
    public boolean isCacheable() {
        // Only REMOTE qualifies. Streams and expandable documents are never downloaded.
        return type == Kind.REMOTE;
    }

    /** The uri is a web address, worth adding to shared and now-playing text. */
    public boolean hasShareableUri() {
        // True for remote, stream and expandable tracks.
        return type != Kind.ASSET;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        // The kind is written by its enum name so that CREATOR can restore it with valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads feed the constructor in writeToParcel's order (uri, title,
            // description). The kind is filled in last because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.type = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
