/*
 * Drives Audio442168_PlaylistManager's onHandleIntent directly with EXPAND and LOAD intents built
 * as its screen builds them, recording the local broadcasts it answers with. EXPAND fetches a JSON
 * track list from a local TestHttpServer named in the track arrays, adds its tracks after the
 * asset track, saves FILENAME and stores the result as the loaded playlist. LOAD reads that file
 * back, or reports STALE or NOT_FOUND. The loaded playlist is static on the manager class, so it
 * carries across runs; tests set it before EXPAND and clear it before LOAD.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Audio442168's playlist manager driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus 'action.X' or 'broadcast.X'.
     */
    private static final String ACTION = "com.torbetix.nadadering.mobilelegendslengkap.Audio442168.PlaylistManager.";
    private static final String EXTRA = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
    /**
     * LOAD must be given the same name EXPAND saved under in the files directory.
     */
    private static final String FILENAME = "Audio442168_playlist.json";

    /** The manager with the screen's four track arrays (ids 1 to 4), which name the test server. */
    public static class Manager extends Audio442168_PlaylistManager {
        /**
         * Static because Robolectric builds the manager itself; expand() fills it before each run.
         */
        static String[][] arrays;

        /**
         * Wraps the real Resources so that getStringArray(id) returns arrays[id - 1]; only ids 1
         * to 4, the ones EXPAND passes, are valid here.
         */
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    /**
     * Cleared by run(), so each returned list holds only one intent's broadcasts, in arrival
     * order.
     */
    private final List<Intent> received = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private TestHttpServer server;

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        // All five broadcasts are registered, so the tests can assert on both the order and the
        // count.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        server = new TestHttpServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Runs one intent through a new manager and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) {
        received.clear();
        // A new manager per intent: only the static loaded playlist and the saved file carry from
        // one call to the next.
        Manager manager = Robolectric.buildService(Manager.class).create().get();
        // A direct call runs the work on the test thread, so it has finished before the looper is
        // idled.
        manager.onHandleIntent(intent);
        // Delivers the broadcasts that LocalBroadcastManager posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    /** As the screen does: hands the manager an empty playlist with its key, then asks for EXPAND. */
    private List<Intent> expand(String sourceUrl) {
        // Files, titles, descriptions and types for ids 1 to 4; the second entry of each is the
        // 'expandable' remote list whose URL EXPAND fetches.
        Manager.arrays = new String[][] {
                {"tone.ogg", sourceUrl}, {"Tone", "Remote list"}, {"An asset", ""}, {"asset", "expandable"}};
        // An empty playlist carrying the screen's asset folder is made the loaded one, which
        // EXPAND then fills; the first test checks that this folder survives.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.path = "Audio442168/playlist_867437_245788_442168";
        Audio442168_PlaylistManager.setLoadedPlaylist(builder.build());
        // SAVE_AFTER_EXPANDING is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        Intent intent = new Intent(ACTION + "action.EXPAND", null, context, Manager.class)
                .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return run(intent);
    }

    /**
     * A file older than maxAgeMillis gives PLAYLIST_NOT_LOADED with STALE instead of loading.
     */
    private List<Intent> load(long maxAgeMillis) {
        Intent intent = new Intent(ACTION + "action.LOAD", null, context, Manager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return run(intent);
    }

    /**
     * Each track becomes 'uri|title|type;', so a whole playlist compares as one string.
     */
    private static String tracks(Playlist playlist) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            s.append(item.uri).append('|').append(item.title).append('|').append(item.type).append(';');
        }
        return s.toString();
    }

    @Test
    public void expandFetchesTheSourceSavesAndLoadGivesTheSameTracks() {
        String track = server.url("/a.mp3");
        // Tracks are named by full server URLs, so the expected string must be built from the same
        // url() calls.
        server.serve("/list.json", 200, "application/json", ("{\"tracks\": [{\"uri\": \"" + track
                + "\", \"title\": \"A\"}, {\"uri\": \"" + server.url("/live") + "\", \"title\": \"Live\", \"type\": \"stream\"}]}")
                .getBytes(StandardCharsets.UTF_8));

        List<Intent> expanded = expand(server.url("/list.json"));
        assertEquals(ACTION + "broadcast.PLAYLIST_EXPANDED", expanded.get(0).getAction());
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", expanded.get(1).getAction());
        Playlist playlist = Audio442168_PlaylistManager.getLoadedPlaylist();
        // The asset stays first as ASSET, the untyped listed track becomes REMOTE, and the
        // 'stream' track becomes STREAM.
        String expected = "tone.ogg|Tone|ASSET;" + track + "|A|REMOTE;" + server.url("/live") + "|Live|STREAM;";
        assertEquals(expected, tracks(playlist));
        assertEquals("Audio442168/playlist_867437_245788_442168", playlist.folder);
        assertTrue(new File(context.getFilesDir(), FILENAME).isFile());

        // With the static playlist cleared, the checks below prove LOAD read the file rather than
        // kept the expanded playlist.
        Audio442168_PlaylistManager.setLoadedPlaylist(null);
        List<Intent> loaded = load(TimeUnit.DAYS.toMillis(1));
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", loaded.get(0).getAction());
        // The loaded playlist keeps the id it was saved with.
        assertEquals(playlist.id, loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(expected, tracks(Audio442168_PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void loadOfAnOldFileIsStaleAndOfNoFileNotFound() {
        server.serve("/list.json", 200, "application/json", "{\"tracks\": []}".getBytes(StandardCharsets.UTF_8));
        expand(server.url("/list.json"));
        File file = new File(context.getFilesDir(), FILENAME);
        // Backdates the file two days, past the one-day limit passed next.
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));

        List<Intent> stale = load(TimeUnit.DAYS.toMillis(1));
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", stale.get(0).getAction());
        assertEquals("STALE", stale.get(0).getStringExtra(EXTRA + "STATUS"));

        assertTrue(file.delete());
        List<Intent> missing = load(TimeUnit.DAYS.toMillis(1));
        assertEquals("NOT_FOUND", missing.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWhoseSourceFailsGivesErrorExpanding() {
        server.serve("/list.json", 404, "text/plain", "no".getBytes(StandardCharsets.UTF_8));

        List<Intent> failed = expand(server.url("/list.json"));
        // Exactly one broadcast: a 404 source sends ERROR alone, with no PLAYLIST_EXPANDED or
        // PLAYLIST_SAVED.
        assertEquals(1, failed.size());
        assertEquals(ACTION + "broadcast.ERROR", failed.get(0).getAction());
        assertEquals("ERROR_EXPANDING", failed.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
