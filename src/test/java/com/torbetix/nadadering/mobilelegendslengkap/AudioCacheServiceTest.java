/*
 * Tests AudioCacheService, which downloads remote tracks into app storage, keeps a state for each
 * URL, and saves or loads that table under named files. Each test builds the service directly and
 * sends it the start intents a screen would send. runStartedServices plays Android's part: it
 * builds every IntentService the cache started and runs its onHandleIntent on the test thread,
 * idling the main looper so local broadcasts arrive. Broadcasts are recorded by suffix and in
 * order, so the assertions check both outcome and sequence. Setup clears two static singletons and
 * makes AsyncTasks run inline.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name used here; cutting it and the broadcast
     * part from an action leaves names such as DOWNLOADED.
     */
    private static final String P = "com.torbetix.nadadering.mobilelegendslengkap.";
    /**
     * Five bytes served as the track; the downloaded file must equal them byte for byte.
     */
    private static final byte[] SOUND = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The latest ERROR broadcast, kept so its FILE extra can be read.
     */
    private Intent lastError;

    @Before
    public void listen() {
        // Both are static and would carry receivers and maps over from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Runnable::run makes AsyncTasks execute in the calling thread, so their work is done
        // before the call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Added so broadcasts carrying the default category still match, since a filter must list
        // every category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the suffix, so P + "AudioCache.broadcast.SAVED" is recorded as
                // "SAVED".
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
                if (intent.getAction().endsWith("ERROR")) lastError = intent;
            }
        }, filter);
    }

    private AudioCacheService newService() {
        // Only onCreate runs; the service is never started through Android, so onStartCommand is
        // called by hand.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Sends the intent a screen sends. */
    private void start(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Flags 0 and start id 1 on every call; no test here checks stopping by start id.
        service.onStartCommand(intent.putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Sends the intent a screen sends, then runs what the service started. */
    private void send(AudioCacheService service, String action, String extra, String value) {
        start(service, action, extra, value);
        runStartedServices();
    }

    /** Runs each started IntentService as Android would, delivering local broadcasts after each. */
    private void runStartedServices() {
        // Idles first so anything the service posted to the main looper has already queued its
        // service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Loops until none is left, so services started from inside onHandleIntent are run as
        // well.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                // The intent names its component class; a class that cannot be loaded fails the
                // test.
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service = Robolectric.buildService(type, next).create().get();
            // onHandleIntent is called by reflection, on the test thread rather than on a worker.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, next));
            // Delivers the broadcasts this service posted before the next one runs, so they keep
            // their order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadLeavesTheFileInTheCacheAndTheItemDownloaded() throws Exception {
        try (TestHttpServer server = new TestHttpServer().serve("/a.mp3", 200, "audio/mpeg", SOUND)) {
            AudioCacheService service = newService();
            String url = server.url("/a.mp3");
            send(service, "DOWNLOAD", "FROM_URI", url);

            // getPath maps the URL to its cache file, which must hold exactly what the server
            // sent.
            assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getPath(url)).toPath()));
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
            assertTrue(service.isStored(url));
            assertEquals(List.of("DOWNLOADED"), broadcasts);

            // Asked again, the stored copy is used and the download notification stays gone.
            send(service, "DOWNLOAD", "FROM_URI", url);
            // The second request reuses the stored copy and leaves the service out of the
            // foreground.
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheFileAndTheStoredEntry() throws Exception {
        try (TestHttpServer server = new TestHttpServer().serve("/a.mp3", 200, "audio/mpeg", SOUND)) {
            AudioCacheService service = newService();
            String url = server.url("/a.mp3");
            send(service, "DOWNLOAD", "FROM_URI", url);
            // Taken before DELETE, so the check below looks at the file the download wrote.
            File file = new File(service.getPath(url));
            send(service, "DELETE", "FROM_URI", url);

            assertFalse(file.exists());
            assertFalse(service.isStored(url));
            assertEquals(List.of("DOWNLOADED", "DELETED"), broadcasts);
        }
    }

    @Test
    public void failedDownloadLeavesTheItemNotCachedAndBroadcastsTheError() throws Exception {
        // The server answers 404 with no body, so the download fails.
        try (TestHttpServer server = new TestHttpServer().serve("/gone.mp3", 404, "audio/mpeg", new byte[0])) {
            AudioCacheService service = newService();
            String url = server.url("/gone.mp3");
            send(service, "DOWNLOAD", "FROM_URI", url);

            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.isStored(url));
            assertFalse(new File(service.getPath(url)).exists());
            assertEquals(List.of("ERROR"), broadcasts);
            // The error broadcast's FILE extra carries the failure text, which names the status
            // 404.
            assertTrue(lastError.getStringExtra(P + "extra.FILE").contains("404"));
        }
    }

    @Test
    public void savedCacheLoadsIntoANewServiceInstance() throws Exception {
        try (TestHttpServer server = new TestHttpServer().serve("/a.mp3", 200, "audio/mpeg", SOUND)) {
            AudioCacheService first = newService();
            String url = server.url("/a.mp3");
            send(first, "DOWNLOAD", "FROM_URI", url);
            // SAVE_CACHE writes the table to this file name in app storage.
            send(first, "SAVE_CACHE", "FILENAME", "audio_cache.dat");
            String path = first.getPath(url);
            // As in a new process: the old instance is gone and nothing is registered.
            first.onDestroy();
            // Together with onDestroy this leaves nothing registered, so the second instance can
            // learn the entries only from the file.
            AudioCacheService.registerCache("audio_cache.dat", null);

            AudioCacheService second = newService();
            send(second, "LOAD_CACHE", "FILENAME", "audio_cache.dat");
            // switchTo selects this table before the getters below are asked.
            second.switchTo("audio_cache.dat");

            CacheItem item = second.getItem(url);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.cached);
            assertEquals(path, second.getPath(url));
            // The order shows SAVED from the first instance and LOADED from the second, after the
            // single download.
            assertEquals(List.of("DOWNLOADED", "SAVED", "LOADED"), broadcasts);
        }
    }

    @Test
    public void loadAndMergeTakesInAScreensOldCacheFileAndDeletesIt() throws Exception {
        try (TestHttpServer server = new TestHttpServer().serve("/a.mp3", 200, "audio/mpeg", SOUND)) {
            AudioCacheService first = newService();
            String url = server.url("/a.mp3");
            send(first, "DOWNLOAD", "FROM_URI", url);
            // A file named for one screen, taken in by the merge below.
            send(first, "SAVE_CACHE", "FILENAME", "Audio442189_cache.dat");
            first.onDestroy();
            AudioCacheService.registerCache("Audio442189_cache.dat", null);

            AudioCacheService second = newService();
            second.switchTo("audio_cache.dat");
            // loadAndMerge hands its work to a started service, so runStartedServices must run
            // before anything is checked.
            second.loadAndMerge("Audio442189_cache.dat");
            runStartedServices();

            assertTrue(second.isStored(url));
            // The merged file is removed from app storage once its entries have been taken in.
            assertFalse(app.getFileStreamPath("Audio442189_cache.dat").exists());
            assertTrue(broadcasts.contains("LOADED"));
        }
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInTheFileItWasStartedFor() throws Exception {
        try (TestHttpServer server = new TestHttpServer().serve("/a.mp3", 200, "audio/mpeg", SOUND)) {
            AudioCacheService service = newService();
            String url = server.url("/a.mp3");
            // Running what switchTo started settles the switch to old.dat before the download is
            // queued.
            service.switchTo("old.dat");
            runStartedServices();
            // start, not send: the download is queued but runs only after the switch to new.dat
            // below.
            start(service, "DOWNLOAD", "FROM_URI", url);
            service.switchTo("new.dat");
            runStartedServices();

            // Read straight from old.dat, the finished download is recorded in the file that was
            // current when it started.
            assertTrue(AudioCacheLoader.read(app, "old.dat").isStored(url));
            // The table for new.dat never tracked the URL.
            assertFalse(service.isTracked(url));
            assertTrue(broadcasts.contains("DOWNLOADED"));
        }
    }
}
