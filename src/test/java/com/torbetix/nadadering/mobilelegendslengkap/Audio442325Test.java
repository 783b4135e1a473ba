/*
 * Runs the Audio442325 screen under Robolectric. Before each test a ScreenTests helper binds the
 * player, each test opens its own screen through that helper, and the helper is closed afterwards.
 * The first test goes through the list, the playback controls, the track-info dialog and sharing
 * in one sequence, so each later step depends on the track state that earlier clicks left behind.
 * The second test checks that a failed stream lookup is remembered for that item. Its first
 * request starts infoTask, while the repeat leaves it null but shows the same fallback dialog
 * text.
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

import java.net.InetAddress;
import java.net.ServerSocket;

/** Screen 442325 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442325Test {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own helper and
     * no screen state carries over.
     */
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
        Audio442325 screen = screens.open(Audio442325.class).get();
        assertEquals("Playlist 442325", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        // Every control click is followed by deliver() before the title or a button's visibility
        // is read, and the expected values are only asserted after that call.
        screens.deliver();
        assertEquals("Track 1", title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("Track 2", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags come from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every file descriptor the retriever opens is mapped to the key "asset", so this one
        // artist tag applies to whichever asset file is read. The expected string is title, artist
        // and description joined by "|" and ending in a bare "|".
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        assertEquals("Track 1|Artist|A short 440 Hz tone.|", trackInfoDialog(screen.infoTask));

        // Row 2 is a web track, so the shared text carries its address after its title.
        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track http://localhost:8080/Audio442325/remote_track.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Any failed stream lookup, even one whose server can't be reached, keeps the stream from being asked again. */
    @Test
    public void aStreamWhoseServerCannotBeReachedIsNotAskedAgain() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed straight away, so
        // nothing listens there and a connection to it is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Audio442325 screen = screens.open(Audio442325.class).get();
        item(screen, 3).uri = "http://127.0.0.1:" + port + "/stream";

        // The first request starts a lookup that fails, yet the dialog still shows the item's own
        // name and description.
        contextMenu(screen, 3, "Track info");
        assertNotNull(screen.infoTask);
        assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen.infoTask));

        // The repeat request starts no task, which shows the failure was recorded, and the dialog
        // text stays the same.
        contextMenu(screen, 3, "Track info");
        assertNull(screen.infoTask);
        assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen.infoTask));
    }
}
