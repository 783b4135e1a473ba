/*
 * Holds tracks in a list alongside an int[] play order that has one slot per track. add() appends
 * identity slots, shuffle() permutes them with the current track first, and step() walks them, or
 * plain list indexes in sequential mode, with wrap-around. PlaylistExpander turns resource arrays
 * and fetched JSON track lists into a new Playlist, and PlaylistLoader writes a Playlist to a JSON
 * file and rebuilds it, order included. Both helpers change a volatile state inside synchronized
 * checks so a cancel that is already set is not overwritten by a later finish. currentIndex,
 * shuffleMode, folder, path and timeout are inherited from PlaylistInfo.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its tracks in list order, the current track, the play order that shuffle
 * makes, and the modes. Its id is the screen's playlist key ("AudioNNN/playlist_..."). Playlists are
 * made by a {@link PlaylistExpander} and saved and read by a {@link PlaylistLoader}.
 */
public class Playlist extends PlaylistInfo {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AutoMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * The playlist key that matches() and hasSameOrder() compare; a null id never matches.
     */
    public String id;
    /**
     * Saved by its name and restored with valueOf by PlaylistLoader; a new playlist starts
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * List order; currentIndex and every entry of order are indexes into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: the list indexes in the order next() visits them. */
    private int[] order = new int[0];

    /**
     * Package-private; here playlists are made by PlaylistExpander.build and PlaylistLoader.load.
     */
    Playlist() {
    }

    /** Whether the screen's arrays hold an expandable track, so the playlist must be expanded. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array, so a type with no matching file isn't counted;
        // one EXPANDABLE type is enough to return true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Kind.of(types[i]) == AudioItem.Kind.EXPANDABLE) {
                return true;
            }
        }
        return false;
    }

    /** Called by screens before they compare their playlist with the service's; nothing to prepare. */
    public static void validate() {
    }

    /**
     * Throws IndexOutOfBoundsException outside 0..size()-1; PlaylistAdapter.getItem is the checked
     * read.
     */
    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Stores the index unchecked: an out-of-range value makes getCurrentItem return null, and step
     * then starts from position 0.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current track, or null when there is none. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public String uriAt(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        // Linear scan for the first track AudioItem.areSame pairs with item, or -1.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive URI match; with duplicate URIs the first wins, and -1 means
            // absent.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the next track in play order (list order, or the shuffled one), after the last to the first. */
    public void next(AdvanceReason reason) {
        step(1);
    }

    /** Moves to the previous track in play order, before the first to the last. */
    public void previous() {
        step(-1);
    }

    /**
     * Wraps with modular arithmetic, adding the length before % so -1 never goes negative. With 5
     * tracks at 0, step(-1) gives (0 - 1 + 5) % 5 = 4. An empty playlist is left unchanged.
     */
    private void step(int by) {
        if (items.isEmpty()) {
            return;
        }
        int position = 0;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Finds the current track's slot in the play order, leaving position 0 when it isn't
            // there. With order {2,0,1} and currentIndex 0, position is 1, so step(1) lands on
            // order[2] = 1.
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    position = i;
                }
            }
            currentIndex = order[(position + by + order.length) % order.length];
        } else {
            // Sequential mode ignores order; a negative currentIndex counts as 0, so with 5 tracks
            // and currentIndex -1, step(1) gives 1.
            currentIndex = (Math.max(currentIndex, 0) + by + items.size()) % items.size();
        }
    }

    /** Whether the current track is the last in play order (by 1) or the first (by -1), where a step wraps round. */
    public boolean isAtEnd(int by) {
        // In sequential mode the list index is the position; in shuffle mode it is the slot found
        // in order. With 4 tracks, order {3,1,0,2} and currentIndex 2, position is 3, so
        // isAtEnd(1) is true.
        int position = currentIndex;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    position = i;
                }
            }
        }
        // Compares with size()-1 rather than order.length; add() keeps the two lengths equal.
        return by > 0 ? position >= items.size() - 1 : position <= 0;
    }

    /** Makes a new random play order that starts at the current track. */
    public void shuffle() {
        // Builds 0..size()-1, shuffles it, then moves the current track to the front so play
        // carries on from it. With 4 tracks at index 2, a shuffle of [1,2,3,0] becomes [2,1,3,0].
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop that value rather than the element at that
            // position.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // Copies into the existing array, which already has one slot per track, so the order stays
        // as long as items.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** The same playlist: same id. */
    public boolean matches(Playlist other) {
        // Both ids must be non-null and equal, so a playlist with a null id doesn't even match
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Identity only, unlike matches().
     */
    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same playlist in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Identity short-circuits, so a playlist has the same order as itself even with a null id;
        // otherwise the ids must match and the arrays be equal element by element.
        return this == other || (matches(other) && Arrays.equals(order, other.order));
    }

    /**
     * The only way tracks enter items. Each new track gets its own index as its order slot, so an
     * unshuffled order reads 0, 1, 2 and so on, and existing slots are kept.
     */
    private void add(AudioItem item) {
        items.add(item);
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    private static AudioItem readItem(JSONObject json, String defaultType) throws JSONException {
        // uri is required, and getString throws JSONException when it is missing. The other fields
        // fall back to null, and type falls back to defaultType before AudioItem.Kind.of reads it.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
                json.optString("description", null), AudioItem.Kind.of(json.optString("type", defaultType)));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        item.genre = json.optString("genre", null);
        return item;
    }

    private static JSONObject writeItem(AudioItem item) throws JSONException {
        // putOpt leaves null fields out of the file, and readItem reads them back as null.
        return new JSONObject().put("uri", item.uri).putOpt("title", item.title)
                .putOpt("description", item.description).put("type", item.type.word())
                .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year)
                .putOpt("genre", item.genre);
    }

    /**
     * Saves a playlist to, and reads it from, a JSON file in the app's files folder:
     * {"id": ..., "playerState": "Stopped", the {@link PlaylistInfo} fields that are set by their names,
     * "tracks": [{"uri", "title", "description", "type" (a track types word), "artist", "album", "year",
     * "genre"}, ...], "order": [play order indexes]}.
     * Work runs on the caller's thread; another thread cancels by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by begin, end and the state
         * queries.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The file's time after a load or save, in milliseconds. */
        public long timestamp;
        /**
         * Given by the constructor for a save or replaced by a successful load; a failed load
         * leaves it as it was.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * save needs a playlist to write, so build the loader this way before saving.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it can't be read. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns without reading or throwing.
            if (!begin(LoaderState.LOADING)) {
                return;
            }
            File file = new File(context.getFilesDir(), filename);
            try {
                // A missing file throws FileNotFoundException here, an IOException, so the catch
                // below marks the loader FAILED before rethrowing it.
                InputStream in = new FileInputStream(file);
                String text;
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                // Parses into a fresh Playlist so a failed read leaves the loader's playlist
                // untouched.
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.readFrom(json);
                loaded.id = json.optString("id", null);
                // playerState is required: a missing key throws JSONException and an unknown name
                // IllegalArgumentException.
                loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // add() builds an identity order, which the saved order overwrites below.
                    loaded.add(readItem(tracks.getJSONObject(i), null));
                }
                JSONArray order = json.getJSONArray("order");
                // Copies at most one entry per track; extra saved entries are ignored and missing
                // ones keep their identity value.
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                playlist = loaded;
                // Set only after a full parse, so it is the time of the file that was actually
                // loaded.
                timestamp = file.lastModified();
                // end() leaves CANCELLED in place, so a cancel during the read still shows,
                // although playlist has been replaced.
                end();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + file, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // begin's result isn't checked here, so save runs even after a cancel, and the state
            // then stays CANCELLED rather than SAVING.
            begin(LoaderState.SAVING);
            File file = new File(context.getFilesDir(), filename);
            try {
                JSONObject json = new JSONObject();
                playlist.writeTo(json);
                // putOpt drops a null id, which load reads back as null through optString.
                json.putOpt("id", playlist.id).put("playerState", playlist.playerState.name());
                JSONArray tracks = new JSONArray();
                JSONArray order = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    tracks.put(writeItem(playlist.getItem(i)));
                    // One order entry is written per track, side by side, which is what load
                    // expects when it copies order back.
                    order.put(playlist.order[i]);
                }
                json.put("tracks", tracks).put("order", order);
                OutputStream out = new FileOutputStream(file);
                try {
                    // Written as UTF-8, matching readText's decoding on load.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = file.lastModified();
                end();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read by load, or the one given to be saved. */
        public Playlist getPlaylist(Context context) {
            // Null when a loader built without a playlist had its load fail or be cancelled before
            // it began.
            return playlist;
        }

        /**
         * Synchronized with end so the check and the change happen as one step; neither overwrites
         * a CANCELLED it sees.
         */
        private synchronized boolean begin(LoaderState working) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = working;
            return true;
        }

        private synchronized void end() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Running means LOADING or SAVING; DONE, FAILED and CANCELLED all count as stopped.
         */
        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays (files, titles, descriptions,
     * track types words). An expandable track is replaced by the tracks of the JSON document at its
     * URL, fetched over HTTP with the timeout: {"tracks": [{"uri", "title", "description", "type"
     * (a track types word, "remote" when left out), "artist", "album", "year", "genre"}, ...]}.
     * build() runs on the caller's thread; cancel() may come from another.
     */
    public static class PlaylistExpander extends PlaylistInfo {

        private enum State { PENDING, EXPANDING, DONE, FAILED, CANCELLED }

        /**
         * Goes from PENDING to EXPANDING in build, then to DONE or FAILED unless cancel has set
         * CANCELLED, which nothing overwrites.
         */
        private volatile State state = State.PENDING;
        /**
         * The request in flight, published so cancel() on another thread can disconnect it; null
         * between requests.
         */
        private volatile HttpURLConnection connection;
        /**
         * One {file, title, description, type} row per track, in the order added; rows are only
         * expanded when build runs.
         */
        private final List<String[]> rows = new ArrayList<>();

        /** For a screen: the owner is the screen's class; set path (or folder) to the playlist key. */
        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /** For a playlist manager: id and name of the playlist it expands. */
        public PlaylistExpander(String id, String name) {
            // build uses path as the playlist's id and, when folder is unset, as its folder too.
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                // files sets the row count. titles and descriptions may be shorter or null, with
                // missing entries becoming null, but trackTypes needs an entry for every file.
                rows.add(new String[] {files[i], at(titles, i), at(descriptions, i), trackTypes[i]});
            }
            return this;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        /** The playlist, or null when cancelled or when an expandable track's document can't be had. */
        public Playlist build() {
            // Checks and moves to EXPANDING under the lock, so a cancel that came first makes
            // build return null before any work.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.EXPANDING;
            }
            Playlist playlist = new Playlist();
            copyTo(playlist);
            // path and folder fill in for each other. path is preferred for the id and folder for
            // the folder, so with only path "Audio1/playlist_a" set, both become that key.
            playlist.id = path != null ? path : folder;
            playlist.folder = folder != null ? folder : path;
            try {
                for (String[] row : rows) {
                    AudioItem.Kind kind = AudioItem.Kind.of(row[3]);
                    // An expandable row is replaced, at its place in the list, by every track of
                    // its document in document order.
                    if (kind == AudioItem.Kind.EXPANDABLE) {
                        JSONArray tracks = new JSONObject(fetch(row[0])).getJSONArray("tracks");
                        for (int i = 0; i < tracks.length(); i++) {
                            playlist.add(readItem(tracks.getJSONObject(i), AudioItem.Kind.REMOTE.word()));
                        }
                    } else {
                        // Other rows become one track each, with the row's title and description
                        // as given, or null when those arrays were short.
                        playlist.add(new AudioItem(row[0], row[1], row[2], kind));
                    }
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                end(State.FAILED);
                return null;
            }
            // Keeps an inherited current index that points into the built list; otherwise starts
            // at the first track, or -1 when the list is empty.
            if (!playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = playlist.size() > 0 ? 0 : -1;
            }
            // A cancel that lands after the tracks are built still discards them, since end
            // refuses to leave CANCELLED.
            return end(State.DONE) ? playlist : null;
        }

        private synchronized boolean end(State result) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = result;
            return true;
        }

        private String fetch(String url) throws IOException {
            // The same timeout applies to connecting and to each read.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            // Published before the cancelled check, so a cancel arriving after that check still
            // finds the connection to disconnect, and one arriving before it is caught by the
            // check.
            connection = c;
            try {
                if (state == State.CANCELLED) {
                    throw new IOException("Cancelled");
                }
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + ": " + url);
                }
                InputStream in = c.getInputStream();
                try {
                    return readText(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared in finally, so connection is non-null only while a request is under way.
                connection = null;
                c.disconnect();
            }
        }

        /** Stops the expansion; a request under way is broken off. */
        public void cancel() {
            // The state is set first, so a fetch about to start sees CANCELLED. The local copy of
            // connection keeps it from being cleared between the null check and disconnect.
            synchronized (this) {
                state = State.CANCELLED;
            }
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.EXPANDING;
        }

        public boolean isExpanding() {
            return isRunning();
        }

        /** build() has been called (it may have ended). */
        public boolean isStarted() {
            return state != State.PENDING;
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. It doesn't close the stream; both
     * callers close it in their own finally.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
