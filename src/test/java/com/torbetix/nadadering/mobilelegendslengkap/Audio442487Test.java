/*
 * Runs the Audio442487 screen, whose lookup task is held in activeTask. Its static trackInfoDialog
 * helper removes dialog 2 after each read, so every request shows a freshly prepared dialog.
 * Within the first test, a stream's status page is read first and a file's tags afterwards. That
 * order proves the file's dialog carries none of the statistics just shown. The second test shows
 * that a failed stream lookup raises a toast naming the exact URL and is not repeated on the next
 * request.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Screen 442487 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442487Test {
    private final ScreenTests screens = new ScreenTests();

    @Before
    public void bindPlayer() {
        screens.bindPlayer();
    }

    @After
    public void close() {
        screens.close();
    }

    /** Android prepares a managed dialog each time it is shown, Robolectric only when it makes it: dropped after each look. */
    private static String trackInfoDialog(Audio442487 screen) throws Exception {
        // The class's own method of the same name shadows the static import, so ScreenTests is
        // named explicitly.
        String shown = ScreenTests.trackInfoDialog(screen.activeTask);
        // Dropping dialog 2 means the next read sees a newly created, and so newly prepared,
        // dialog.
        screen.removeDialog(2);
        return shown;
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442487 screen = screens.open(Audio442487.class).get();
        assertEquals("Playlist 442487", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        screens.deliver();
        assertEquals("Track 1", title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("Track 2", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The stream's statistics come from its server's status page.
        String page = "<html><body>3,1,9,100,2,128,Song</body></html>";
        // The body "3,1,9,100,2,128,Song" yields 3 current listeners with 2 unique, status online,
        // peak 9, max 100 and 128 kbps, with "Song" under the title after a blank line.
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", page.getBytes("UTF-8"))) {
            item(screen, 3).uri = server.url("/stream");
            contextMenu(screen, 3, "Track info");
            String n = System.getProperty("line.separator");
            assertEquals("Live stream" + n + n + "Song|Status: online" + n + "Current listeners: 3 (2 unique)" + n
                    + "Peak listeners: 9" + n + "Max listeners: 100" + n + "Bitrate: 128 kbps|A live stream from the server.|",
                    trackInfoDialog(screen));
        }

        // A file's dialog shows the file's own tags, and none of the stream's statistics.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // With both the title and artist tags mapped, the expected value is "Tone|Artist|". The
        // tag's title replaces the row's name "Track 1", and no description or statistics follow.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        assertEquals("Tone|Artist|", trackInfoDialog(screen));

        // Row 2 is a web track, so the shared text ends with its address.
        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track http://localhost:8080/Audio442487/remote_track.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A stream lookup that fails is reported with the stream's URL, and that stream is not asked again. */
    @Test
    public void aFailedStreamIsNamedInTheErrorAndNotAskedAgain() throws Exception {
        int port;
        // Port 0 takes a free port, and closing the socket at once leaves nothing listening, so
        // connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Audio442487 screen = screens.open(Audio442487.class).get();
        String url = "http://127.0.0.1:" + port + "/stream";
        item(screen, 3).uri = url;

        // The first request starts a lookup that fails, and the dialog falls back to the item's
        // own name and description.
        contextMenu(screen, 3, "Track info");
        assertNotNull(screen.activeTask);
        assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen));
        // The toast text is "Error getting track info from " followed by the exact URL set on the
        // item.
        assertEquals("Error getting track info from " + url, ShadowToast.getTextOfLatestToast());

        contextMenu(screen, 3, "Track info");
        // The second request starts no task, because the failed URL was recorded, and no new
        // lookup is made.
        assertNull(screen.activeTask);
        assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen));
    }
}
