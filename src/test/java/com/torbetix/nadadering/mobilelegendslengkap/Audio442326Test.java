/*
 * Runs the Audio442326 screen, whose lookup task is held in pendingTask, through the same bind,
 * open and close cycle as the other screens. The second test compares two kinds of stream failure
 * on one screen instance. A server whose status page answers 404 marks the stream so it is not
 * asked again. A server that cannot be reached leaves the stream open to a new lookup. The order
 * matters, because the 404 half runs first and streamInfo points row 3 at a different address for
 * the second half.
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

/** Screen 442326 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442326Test {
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
        Audio442326 screen = screens.open(Audio442326.class).get();
        assertEquals("Playlist 442326", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        screens.deliver();
        assertEquals("Low tone", title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("High tone", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags come from the file in the playlist's folder, through the screen's own callback.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        // The expected value "Low tone|Artist|A short 330 Hz tone.|" takes its name and
        // description from the playlist item and its artist from the mapped tag.
        assertEquals("Low tone|Artist|A short 330 Hz tone.|", trackInfoDialog(screen.pendingTask));

        // Row 1 is a local asset, so the shared text is "Listening to" plus the title, with no
        // address.
        contextMenu(screen, 1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Asks for the live stream's info with its track file pointing at url. */
    private String streamInfo(Audio442326 screen, String url) throws Exception {
        // The item's uri is overwritten in place, so each call aims the stream row at a new server
        // before asking for its info.
        item(screen, 3).uri = url;
        contextMenu(screen, 3, "Track info");
        return trackInfoDialog(screen.pendingTask);
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgainButAnUnreachableOneIs() throws Exception {
        Audio442326 screen = screens.open(Audio442326.class).get();
        // The server answers /7.html with 404 and an empty body, so the host is reachable but the
        // lookup still fails.
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 404, "text/html", new byte[0])) {
            assertEquals("Live stream|A live stream from the server.|", streamInfo(screen, server.url("/stream")));
            contextMenu(screen, 3, "Track info");
            // A null task here shows that the 404 stream was marked and is skipped on the next
            // request.
            assertNull(screen.pendingTask);
            assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen.pendingTask));
        }

        // The server exists only to supply a URL, and once it is closed nothing answers at that
        // address.
        TestHttpServer closed = new TestHttpServer();
        String unreachable = closed.url("/stream");
        closed.close();
        assertEquals("Live stream|A live stream from the server.|", streamInfo(screen, unreachable));
        contextMenu(screen, 3, "Track info");
        // Unlike the 404 case, an unreachable server is tried again, so a new task exists.
        assertNotNull(screen.pendingTask);
        assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen.pendingTask));
    }
}
