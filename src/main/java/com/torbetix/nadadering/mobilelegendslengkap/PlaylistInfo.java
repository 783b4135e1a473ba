/*
 * Holds a playlist's settings as public fields and moves them all by reflection, so no member has
 * to be listed by hand. copyTo, writeTo and readFrom each walk the same list from fields(), so a
 * new instance field declared here is copied, saved and loaded with no other change. writeTo
 * leaves unset (null) fields out of the JSON, and readFrom skips absent keys, so a field keeps its
 * default or earlier value across a round trip with gaps. readFrom decides how to read a value
 * from the field's declared type, so only the types handled there may be declared here.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings and metadata a playlist and its expander share. The playlist managers copy them from
 * the playlist they expand to the expander; build() carries them into the new playlist, and the
 * playlist loader saves and reads them with the playlist.
 */
public abstract class PlaylistInfo {

    public String name;
    public String title;
    /** The playlist's key, "AudioNNN/playlist_...": it becomes the playlist's id. */
    public String path;
    /** The asset folder of the playlist's asset tracks; the path when not set. */
    public String folder;
    public String key;
    public String ownerClassName;
    public String ownerName;
    /**
     * Defaults that stand until readFrom finds the key; writeTo stores them by constant name, e.g.
     * "SEQUENTIAL".
     */
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * No default, so it stays null until set, and writeTo leaves it out of the JSON because putOpt
     * skips null values.
     */
    public Playlist.AutoMode autoMode;
    public int currentIndex;
    /** Connect and read timeout of the expander's HTTP requests, in milliseconds. */
    public int timeout = 15000;

    /**
     * All null until set, and then left out by writeTo; readFrom reads any field that is not
     * primitive, String[] or enum as a string, so these must stay String.
     */
    public String description, author, category, version, artwork, imageUrl, language, album, annotation,
            artist, attributes, baseFileName, baseUrl, cacheDir, cachePath, connectionType, controller, cover,
            coverUrl, creator, date, descriptionSource, descriptionsFolder, destinationDirectory, dirPath,
            downloadServer, extension, extraMetaTrack, extras, filePath, fileSource, filesFolder, genre, icon,
            image, info, input, introMetaTrack, license, link, locale, loginInfo, middleMetaTrack, options,
            origin, outroMetaTrack, owner, ownerId, requesterIcon, requesterId, requesterName, resolver,
            rootDir, rootPath, settings, singer, source, sourceDirectory, sourceUrl, storeUrl, subPath,
            subscriptionLevel, subtitle, tag, titleSource, titlesFolder, trackTypeSource, typesFolder, unit,
            url, website;
    /**
     * Primitives are never null, so writeTo always writes them, zero included.
     */
    public int currentPosition, position, connectTimeout, readTimeout, retryCount, trackCount;
    public long timestamp, modified, modifiedMillis, updatedAt;
    public boolean autoPlay, loop, loginOk;
    /**
     * Written as JSON arrays of strings; copyTo hands over the same array object, so changing an
     * element after a copy changes both.
     */
    public String[] files, titles, descriptions, trackTypes, trackFiles, trackTitles, trackDescriptions,
            baseUrls, tracks, tags;

    /**
     * getDeclaredFields returns only this class's own fields, so fields a subclass declares are
     * never copied, saved or loaded. Static fields are dropped so that only per-instance state
     * takes part.
     */
    private static Field[] fields() {
        List<Field> list = new ArrayList<>();
        for (Field field : PlaylistInfo.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                list.add(field);
            }
        }
        return list.toArray(new Field[0]);
    }

    /**
     * A shallow copy: every field of to is overwritten, nulls included, and arrays are shared
     * rather than cloned. The fields are public, so IllegalAccessException is not expected and is
     * rethrown unchecked.
     */
    void copyTo(PlaylistInfo to) {
        try {
            for (Field field : fields()) {
                field.set(to, field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts each field that is set under its own name; enums by name, arrays as JSON arrays. */
    void writeTo(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                Object value = field.get(this);
                // Stored by name so readFrom can turn it back with Enum.valueOf.
                if (value instanceof Enum) {
                    value = ((Enum<?>) value).name();
                } else if (value instanceof String[]) {
                    value = new JSONArray(Arrays.asList((String[]) value));
                }
                // Boxed primitives always go in; a null leaves the key absent, which readFrom then
                // treats as "keep the current value".
                json.putOpt(field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void readFrom(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                String name = field.getName();
                // A missing key leaves the field as it is, e.g. timeout stays 15000.
                if (!json.has(name)) {
                    continue;
                }
                Class<?> type = field.getType();
                // getInt, getLong and getBoolean throw JSONException when the stored value has the
                // wrong type, which aborts the rest of the read.
                if (type == int.class) {
                    field.setInt(this, json.getInt(name));
                } else if (type == long.class) {
                    field.setLong(this, json.getLong(name));
                } else if (type == boolean.class) {
                    field.setBoolean(this, json.getBoolean(name));
                } else if (type == String[].class) {
                    JSONArray array = json.getJSONArray(name);
                    String[] values = new String[array.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = array.getString(i);
                    }
                    field.set(this, values);
                } else if (type.isEnum()) {
                    // Throws IllegalArgumentException when the stored name is no longer a constant
                    // of that enum.
                    field.set(this, Enum.valueOf((Class) type, json.getString(name)));
                } else {
                    // The remaining case, taken by every field whose type is String.
                    field.set(this, json.getString(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
