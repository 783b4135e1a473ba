/*
 * Runs the same session as the 442189 test, with this screen's track titles, and adds a
 * live-stream case. That case checks that once a stream's server has no status page, opening track
 * info again, even in a recreated screen, starts no new request and still shows the same dialog.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Screen 442198 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442198Test {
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
        Audio442198 screen = screens.open(Audio442198.class).get();
        assertEquals("Playlist 442198", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        screens.deliver();
        assertEquals("Tone A", title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("Tone B", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags come from the file the playlist's folder holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        // trackInfoDialog is given the screen's running task and returns the dialog's text joined
        // with "|".
        assertEquals("Tone A|Artist|A short 440 Hz tone.|", trackInfoDialog(screen.metadataTask));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgainEvenAfterRecreation() throws Exception {
        // The server answers /7.html with 404 and an empty body; try-with-resources stops it when
        // the test ends.
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 404, "text/html", new byte[0])) {
            ActivityController<Audio442198> controller = screens.open(Audio442198.class);
            // Points the live-stream row at the test server.
            item(controller.get(), 3).uri = server.url("/stream");
            contextMenu(controller.get(), 3, "Track info");
            // With no status page, only the title and description are shown.
            assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(controller.get().metadataTask));

            // Recreation builds a new screen instance, so anything that carries over must have
            // been saved by the old one.
            controller.recreate();
            idle();
            // The new instance has its own items, so the row is pointed at the server again.
            item(controller.get(), 3).uri = server.url("/stream");
            contextMenu(controller.get(), 3, "Track info");
            // No task was started this time: the stream is not asked again.
            assertNull(controller.get().metadataTask);
            // The dialog text matches the first attempt's, though no request was made.
            assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(controller.get().metadataTask));
        }
    }
}
