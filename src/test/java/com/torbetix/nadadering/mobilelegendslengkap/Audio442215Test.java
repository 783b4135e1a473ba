/*
 * Runs the Audio442215 screen under Robolectric as a user would. The screen is opened from the
 * home screen with the playback service already bound, and rows and controls are tapped. After
 * each tap, every intent the screen started is handed to that service, and the looper is idled
 * before anything is asserted. One test covers listing, playback controls, sharing and the stream
 * info dialog, which is fed by a local HTTP server. The other checks the info dialog for an asset
 * that cannot be opened. Setup and cleanup go through a ScreenTests instance that holds the bound
 * player and the application.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Audio442215 opened from the home screen and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio442215Test {
    /**
     * Holds the bound player (screens.player) and the application whose started services tap
     * drains, so both helpers and tests read the same objects.
     */
    private final ScreenTests screens = new ScreenTests();
    private Audio442215 screen;
    private RecyclerView list;

    @Before
    public void open() {
        // Every track lasts 5 s and is prepared at once; the screen's bind reaches the playback service.
        screens.bindPlayer();
        // setup returns a controller, and get() gives the live activity whose recycler and views
        // every test reads.
        screen = screens.setup(Audio442215.class, screens.fromHome(Audio442215.class)).get();
        list = screen.findViewById(R.id.recycler);
    }

    @After
    public void close() {
        // JUnit runs this after every test, even one whose assertion failed, so what ScreenTests
        // set up is released each time.
        screens.close();
    }

    /** A tap; then Android delivers the intents the screen started to the playback service. */
    private void tap(View view) {
        view.performClick();
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty. That includes any start a delivery itself caused, which joins the queue before
        // the next read.
        for (Intent started; (started = shadowOf(screens.app).getNextStartedService()) != null; ) {
            // Every delivery uses flags 0 and startId 1.
            screens.player.get().onStartCommand(started, 0, 1);
        }
        // Runs the posted work so the views show the service's new state before the caller
        // asserts.
        idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Long-presses a row and picks an entry of its menu; waits for a track info lookup it starts. */
    private Dialog chooseFromRowMenu(int row, String entry) throws Exception {
        contextMenu(screen, row, entry);
        // pendingTask stays null when the chosen entry starts no lookup. Otherwise get blocks for
        // up to 10 seconds and throws if the task is not done, which fails the test.
        if (screen.pendingTask != null) {
            screen.pendingTask.get(10, TimeUnit.SECONDS);
        }
        idle();
        // Gives the latest dialog Robolectric recorded; it is the info dialog only if the entry
        // opened one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsPlaysWithTheControlsSharesAndShowsStreamInfo() throws Exception {
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Tone A", text(row(screen, 0).findViewById(R.id.title)));
        assertEquals("No track", text(screen.findViewById(R.id.track_title)));

        tap(row(screen, 0));
        assertEquals("Tone A", text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        tap(screen.findViewById(R.id.pause));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next is pressed while paused, yet the service ends up Playing on Tone E, as the
        // assertions below show.
        tap(screen.findViewById(R.id.next));
        assertEquals("Tone E", text(screen.findViewById(R.id.track_title)));
        assertEquals(AudioService.PlaybackState.Playing, screens.player.get().getState());

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));

        // Traced through the assertions below: 12 shows as current listeners, 1 as online status,
        // 30 as peak, 100 as max, 9 as unique listeners, 128 as the kbps bitrate, and the last
        // field as the song after the title.
        String page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", page.getBytes("UTF-8"))) {
            // The row's uri points at /stream, while the status page is served at /7.html on the
            // same host; the lookup must reach that page for the statistics to appear.
            item(screen, 4).uri = server.url("/stream");
            Dialog info = chooseFromRowMenu(4, "Track info");
            assertEquals("Live stream\n\nBand - Song", text(info.findViewById(R.id.title_text)));
            assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info.findViewById(R.id.shoutcast_text)));
            // A stream's dialog has no artist line.
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    /** Here an asset that cannot be opened still gets its dialog: title and description, no tags, no error. */
    @Test
    public void anAssetThatCannotBeOpenedShowsItsInfoWithoutTags() throws Exception {
        item(screen, 0).uri = "missing.wav";

        Dialog info = chooseFromRowMenu(0, "Track info");

        assertEquals("Tone A", text(info.findViewById(R.id.title_text)));
        assertEquals("A 440 Hz tone", text(info.findViewById(R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The asset that failed to open is not reported to the user with a toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
