/*
 * Tests the Audio442217 screen under Robolectric. The playback service is bound in @Before, but
 * the screen is opened later by open(), so a test can start a server first. After each control
 * tap, runService hands the started intents to the service through screens.deliver. trackInfo
 * waits on the screen's trackInfoTask before reading the dialog. The tests check listing, playback
 * controls, stream statistics, sharing and asset tags. They also check that a failed stream lookup
 * is remembered across activity recreation, counting requests on a plain HttpServer.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen 442217 opened from the home screen, used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442217Test {
    /**
     * Adapter and child index of the live stream row, the last of the four rows.
     */
    private static final int STREAM = 3;

    private final ScreenTests screens = new ScreenTests();
    private AudioService service;
    private ActivityController<Audio442217> controller;
    private Audio442217 screen;

    @Before
    public void playbackService() {
        // Keeps the returned service, so tests read its playback state directly instead of through
        // the screen.
        service = screens.bindPlayer();
    }

    /** Stops the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        screens.close();
    }

    private void open() {
        // The controller is kept so recreate() can rebuild this same activity later.
        controller = screens.setup(Audio442217.class, screens.fromHome(Audio442217.class));
        screen = controller.get();
    }

    /** Hands the intents the screen started to the playback service, as Android would. */
    private void runService() {
        // peekNextStartedService leaves the intent queued, so the loop ends only because each
        // deliver() call takes one off.
        while (shadowOf(screens.app).peekNextStartedService() != null) {
            screens.deliver();
        }
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for the screen's track info lookup, if one started, and returns the content of the dialog then shown. */
    private View trackInfo(int row) throws Exception {
        contextMenu(screen, row, "Track info");
        // Idling first lets the menu choice run before trackInfoTask is read. The idle after the
        // wait lets the lookup's result reach the dialog.
        idle();
        if (screen.trackInfoTask != null) {
            // The wait is bounded; if the task does not finish in 10 seconds, get throws and the
            // test fails.
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        idle();
        // Returns the dialog's scroll view, so text lookups search only inside the dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** Closes the track info dialog with its OK button. */
    private void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void recreate() {
        // Recreation destroys the activity and builds a new one, so screen must be read again from
        // the controller.
        controller.recreate();
        screen = controller.get();
        idle();
    }

    @Test
    public void listsPlaysWithTheControlsShowsTrackInfoAndShares() throws Exception {
        String page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", page.getBytes("UTF-8"))) {
            open();
            RecyclerView list = list(screen);
            // Four rows are laid out, and tests address them by child index, with STREAM as the
            // last one.
            assertEquals(4, list.getChildCount());
            assertEquals("Low tone", text(list.getChildAt(0), R.id.title));
            assertEquals("A live stream from the server.", text(list.getChildAt(STREAM), R.id.description));

            list.getChildAt(0).performClick();
            runService();
            assertEquals("Low tone", text(screen.getWindow().getDecorView(), R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            // Next from Low tone moves playback to High tone.
            screen.findViewById(R.id.next).performClick();
            runService();
            assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
            screen.findViewById(R.id.pause).performClick();
            runService();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            // The service itself, not only the screen, must report Paused.
            assertEquals(AudioService.PlaybackState.Paused, service.getState());

            ((PlaylistAdapter) list.getAdapter()).getItem(STREAM).uri = server.url("/stream");
            // The uri was changed on the adapter item just above, so this lookup goes to the local
            // server.
            View info = trackInfo(STREAM);
            assertEquals("Live stream\n\nBand - Song", text(info, R.id.title_text));
            assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            // Closes the info dialog before the options menu is used.
            ok();

            shadowOf(screen).clickMenuItem(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));

            // Robolectric prepares a managed dialog only when it makes it: the next info is shown by the recreated screen.
            // An asset track's info shows its tags.
            recreate();
            // Every file descriptor is mapped to the data source "asset", so metadata registered
            // under that key is what the retriever returns for any asset track.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            // Only the artist is registered; the title shown below still comes from the track
            // itself.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
            View tags = trackInfo(0);
            assertEquals("Low tone", text(tags, R.id.title_text));
            assertEquals("Tone maker", text(tags, R.id.artist_text));
            assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    /** Here any failed stream lookup, even an unreachable server, marks the stream; it survives recreation. */
    @Test
    public void aStreamWhoseInfoFailedIsNotAskedAgainAfterRecreation() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back later through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler counts the request and closes the exchange without sending a response, so
        // every lookup against this server fails.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.close();
        });
        server.start();
        try {
            open();
            ((PlaylistAdapter) list(screen).getAdapter()).getItem(STREAM).uri =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            View info = trackInfo(STREAM);
            // The count is taken after the first lookup, so the check after recreation measures
            // only new requests.
            int afterFirst = asked.get();
            assertEquals("Live stream", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            ok();

            recreate();
            ((PlaylistAdapter) list(screen).getAdapter()).getItem(STREAM).uri =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            info = trackInfo(STREAM);
            // No request reached the server after recreation.
            assertEquals(afterFirst, asked.get());
            assertEquals("Live stream", text(info, R.id.title_text));
            assertEquals("A live stream from the server.", text(info, R.id.description_text));
        } finally {
            // stop(0) closes at once; it runs in finally, so the port is released even when an
            // assertion fails.
            server.stop(0);
        }
    }
}
