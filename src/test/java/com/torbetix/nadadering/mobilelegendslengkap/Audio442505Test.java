/*
 * Tests screen Audio442505. One test plays, reads asset tags and shares, like the sibling screens
 * do. The other checks how the screen remembers a failed status-page fetch for its live stream.
 * The streamInfo helper points the stream item at a given URL and asks for its info. The test then
 * asks again and looks at trackInfoTask to see whether a new fetch was started.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Screen 442505 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442505Test {
    private final ScreenTests screens = new ScreenTests();

    @Before
    public void bindPlayer() {
        screens.bindPlayer();
    }

    @After
    public void close() {
        screens.close();
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442505 screen = screens.open(Audio442505.class).get();
        assertEquals("Playlist 442505", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        screens.deliver();
        assertEquals("Tone D", title.getText().toString());
        // While a track plays the pause button is the one shown; pressing it below swaps in play.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("Tone G", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags come from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        // Row 0's info comes from the asset's file, so the faked artist sits between title and
        // description.
        assertEquals("Tone D|Artist|A short 587 Hz tone.|", trackInfoDialog(screen.trackInfoTask));

        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://localhost:8080/Audio442505/remote_tone.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Asks for the live stream's info with its track file pointing at url. */
    private static String streamInfo(Audio442505 screen, String url) throws Exception {
        // The item is changed in place on the screen's playlist, so the very next info request
        // fetches from this URL.
        item(screen, 3).uri = url;
        contextMenu(screen, 3, "Track info");
        // trackInfoTask is read right after the menu choice, so it is the task just started for
        // this request.
        return trackInfoDialog(screen.trackInfoTask);
    }

    /** A stream without a status page is not asked again; one whose server could not be reached is. */
    @Test
    public void onlyAStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        Audio442505 screen = screens.open(Audio442505.class).get();
        TestHttpServer gone = new TestHttpServer();
        String unreachable = gone.url("/stream");
        // Started and closed at once, the server leaves a URL on which nothing listens, so the
        // fetch cannot connect.
        gone.close();
        // On a failed connection the dialog falls back to the item's title and description.
        assertEquals("Live stream|A live stream from the server.|", streamInfo(screen, unreachable));
        contextMenu(screen, 3, "Track info");
        // An unreachable server is tried again: the second request starts a new task.
        assertNotNull(screen.trackInfoTask);
        // Lets that second task finish before another screen is opened.
        trackInfoDialog(screen.trackInfoTask);

        // The 404 case runs on a new screen instance.
        screen = screens.open(Audio442505.class).get();
        // The host answers, but with 404 and an empty body: the stream has no status page.
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 404, "text/html", new byte[0])) {
            assertEquals("Live stream|A live stream from the server.|", streamInfo(screen, server.url("/stream")));
            contextMenu(screen, 3, "Track info");
            // After a 404 no task is started; the screen answers from what it already has.
            assertNull(screen.trackInfoTask);
            // Passed a null task, the helper still yields title and description, shown without any
            // fetch.
            assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen.trackInfoTask));
        }
    }
}
