/*
 * Tests three metadata tasks under Robolectric. AssetInfoTask and StreamInfoTask read tags through
 * the shadowed MediaMetadataRetriever, whose answers are registered per data source beforehand.
 * StreamInfoTask2 fetches a status page from a local server. Every callback goes through report,
 * which checks the thread and records the result in order. finish waits for the background work,
 * checks that nothing has arrived yet, and then drains the main looper so the result is delivered.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track info lookups as a screen starts them; each result must arrive on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Results in arrival order; the tests read them by index.
     */
    private final List<Object> reports = new ArrayList<>();

    private final TrackInfoCallback tagCallback = trackInfo -> report(trackInfo);

    private final StreamInfoTask2.DownloadListener statsListener = new StreamInfoTask2.DownloadListener() {
        @Override
        public void onResolved(TrackInfo2 trackInfo) {
            report(trackInfo);
        }

        @Override
        public void onError(String url, int code) {
            report(url + " " + code);
        }
    };

    private void report(Object result) {
        // Fails the callback when it runs on any thread other than the main one.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        reports.add(result);
    }

    /** Waits for the background work, then runs the main thread's queue, where the task reports. */
    private void finish(MetadataTask<?, ?> task) throws Exception {
        int before = reports.size();
        // Blocks for at most 10 seconds for the background part and throws TimeoutException if it
        // does not finish.
        task.get(10, TimeUnit.SECONDS);
        // Nothing may be reported yet, so delivery must be queued on the main looper rather than
        // called from the worker thread.
        assertEquals(before, reports.size());
        // Runs the queued main-thread messages, which include the task's result delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsAreReadFromTheFileDescriptor() throws Exception {
        File file = folder.newFile("a.mp3");
        Files.write(file.toPath(), new byte[64]);
        // The descriptor covers bytes 16 to 47 of the 64-byte file: offset 16, length 32.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow looks up metadata by data source, so these values are found only if the task
        // sets the retriever's source with this descriptor, offset 16 and length 32.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        AssetInfoTask task = new AssetInfoTask(tagCallback);
        task.execute(afd);
        finish(task);

        TrackInfo info = (TrackInfo) reports.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2017", info.year);
        // Genre was not registered, and the expected value is an empty string, not null.
        assertEquals("", info.genre);
    }

    @Test
    public void remoteFileTagsAreReadFromItsUrl() throws Exception {
        // The 64 zero bytes only give the request something to fetch; the tags come from the
        // shadow, keyed by the URL.
        try (TestHttpServer server = new TestHttpServer().serve("/b.mp3", 200, "audio/mpeg", new byte[64])) {
            String url = server.url("/b.mp3");
            // The key is the exact URL string, port included.
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");

            StreamInfoTask task = new StreamInfoTask(tagCallback);
            task.execute(url);
            finish(task);

            TrackInfo info = (TrackInfo) reports.get(0);
            assertEquals("Title", info.title);
            assertEquals("Genre", info.genre);
        }
    }

    @Test
    public void liveStreamStatisticsComeFromTheServersStatusPage() throws Exception {
        // The expected fields are, in order, current listeners, status, peak, max, unique
        // listeners and bitrate. Everything after that is the title, commas and all.
        String page = "<html><body>12,1,30,100,9,128,Band - Song, Live</body></html>";
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", page.getBytes("UTF-8"))) {
            StreamInfoTask2 task = new StreamInfoTask2(statsListener);
            // The task is given /stream, but only /7.html is served, so the task must reach the
            // page by a path of its own.
            task.execute(server.url("/stream"));
            finish(task);

            // Exactly one report: onResolved, with no onError.
            assertEquals(1, reports.size());
            TrackInfo2 info = (TrackInfo2) reports.get(0);
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(30, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band - Song, Live", info.getSongTitle());
        }
    }

    @Test
    public void missingOrForeignStatusPageGivesTheEmptyResultAndMarksTheStreamBad() throws Exception {
        try (TestHttpServer missing = new TestHttpServer();
             TestHttpServer foreign = new TestHttpServer().serve("/7.html", 200, "text/html", "<html>Not here</html>".getBytes())) {
            // Added after construction; the 404 comes with an empty body.
            missing.serve("/7.html", 404, "text/html", new byte[0]);
            StreamInfoTask2 task = new StreamInfoTask2(statsListener);
            task.execute(missing.url("/"));
            finish(task);
            task = new StreamInfoTask2(statsListener);
            task.execute(foreign.url("/"));
            finish(task);

            // Each failing lookup reports twice: first onError, with -3 for the 404 and -1 for the
            // page without numbers, then onResolved with the one shared empty instance, which is
            // checked by identity.
            assertEquals(missing.url("/") + " -3", reports.get(0));
            assertSame(TrackInfo2.empty(), reports.get(1));
            assertEquals(foreign.url("/") + " -1", reports.get(2));
            assertSame(TrackInfo2.empty(), reports.get(3));
        }
    }
}
