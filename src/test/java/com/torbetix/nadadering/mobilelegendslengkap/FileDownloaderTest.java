/*
 * Runs the FileDownloader service synchronously against a local HTTP server and checks the file it
 * writes and the local broadcasts it sends; one more test checks Glide's decode format. listen
 * registers a receiver for both result actions before each test. download builds the request
 * intent, calls onHandleIntent directly, then idles the main looper so queued broadcasts reach the
 * receiver. Each test then reads the received list.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds every broadcast in delivery order; JUnit creates a new instance for each test, so the
     * list starts empty.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        // A filter matches only if it holds all of the intent's categories, so DEFAULT is added to
        // let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void download(String url, File to) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")))
                .putExtra("caller.KEY", "track-1");
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // Calling onHandleIntent directly runs the whole download on the test thread, without
        // onStartCommand or a worker thread.
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers broadcasts through a main-looper handler, so nothing
        // reaches received until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsTheFileAndBroadcastsDownloadedWithTheCallersExtras() throws Exception {
        byte[] sound = {1, 2, 3, 4, 5};
        try (TestHttpServer server = new TestHttpServer().serve("/a.mp3", 200, "audio/mpeg", sound)) {
            // The target sits in a cache subfolder that does not exist yet, so the download has to
            // create it.
            File to = new File(folder.getRoot(), "cache/a.mp3");
            download(server.url("/a.mp3"), to);
            assertArrayEquals(sound, Files.readAllBytes(to.toPath()));
            assertEquals(1, received.size());
            Intent done = received.get(0);
            assertEquals(FileDownloader.BROADCAST_DOWNLOADED, done.getAction());
            assertEquals(to.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
            assertEquals("track-1", done.getStringExtra("caller.KEY"));
        }
    }

    @Test
    public void refusedMimeTypeOrMissingFileBroadcastsError() throws Exception {
        // "/page" is refused for its MIME type even with a charset parameter; "/gone" fails with
        // 404.
        try (TestHttpServer server = new TestHttpServer()
                .serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes())
                .serve("/gone", 404, "audio/mpeg", new byte[0])) {
            download(server.url("/page"), new File(folder.getRoot(), "page.mp3"));
            download(server.url("/gone"), new File(folder.getRoot(), "gone.mp3"));
            // Each failed download sends exactly one error broadcast.
            assertEquals(2, received.size());
            for (Intent error : received) {
                assertEquals(FileDownloader.BROADCAST_ERROR, error.getAction());
                assertEquals("track-1", error.getStringExtra("caller.KEY"));
            }
            // A 404 leaves no file at the target path.
            assertFalse(new File(folder.getRoot(), "gone.mp3").exists());
        }
    }

    @Test
    public void glideDecodesAsArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is read by reflection from the Glide instance.
        Object decodeFormat = ReflectionHelpers.getField(glide, "decodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat);
    }
}
