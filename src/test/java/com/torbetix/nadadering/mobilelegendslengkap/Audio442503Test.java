/*
 * Drives screen Audio442503 end to end under Robolectric. The shared ScreenTests helper binds the
 * player service before each test and closes screens after it. Each test opens the screen, taps
 * rows and controls, delivers the service's broadcasts, and then reads the track info dialog and
 * the share intent. Asset tags are faked by mapping every file descriptor to the key "asset" in
 * Robolectric's metadata shadow. A local TestHttpServer stands in for a stream's status page.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 442503 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442503Test {
    /**
     * One helper per test instance holds the bound player and the open screens, so bindPlayer runs
     * before open and close runs after each test.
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

    /** Android prepares a managed dialog each time it is shown, Robolectric only when it makes it: dropped after each look. */
    private String trackInfoDialog(Audio442503 screen) throws Exception {
        String shown = ScreenTests.trackInfoDialog(screen.trackInfoTask);
        // Removing the dialog makes the next request prepare it again; otherwise a second look
        // would show the texts of the first track.
        screen.removeDialog(2);
        return shown;
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442503 screen = screens.open(Audio442503.class).get();
        assertEquals("Playlist 442503", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        // A click only sends an intent to the service; deliver lets its broadcasts reach the
        // screen before the title is read.
        screens.deliver();
        assertEquals("Low chime", title.getText().toString());
        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("High chime", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags are read from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The artist is stored under the same "asset" key, so every asset opened through a
        // descriptor reports it, and the expected text runs title, artist, description.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        assertEquals("Low chime|Artist|A short 523 Hz chime.|", trackInfoDialog(screen));

        // A live stream's info is its server's status page: the song under the title, then the statistics.
        byte[] status = "<html><body>3,1,9,100,5,128,Song</body></html>".getBytes("UTF-8");
        // The server answers only /7.html on its own host, so the screen must reach that page from
        // the stream address set below; try-with-resources stops the server before sharing.
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", status)) {
            item(screen, 3).uri = server.url("/stream");
            contextMenu(screen, 3, "Track info");
            // Built from the running JVM's line separator, so the expected text matches however
            // the statistics lines are joined there.
            String nl = System.getProperty("line.separator");
            // Traced through the page: 3 is current listeners and 5 unique, 9 peak, 100 max, 128
            // the bitrate, and Song goes under the title after a blank line.
            assertEquals("Live stream" + nl + nl + "Song|Status: online" + nl + "Current listeners: 3 (5 unique)" + nl
                    + "Peak listeners: 9" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps|A live stream from the server.|",
                    trackInfoDialog(screen));
        }

        // A web track is shared with its address.
        contextMenu(screen, 2, "Share");
        // Sharing starts an activity, not a service, so the send intent is read from the screen's
        // started activities.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote chime http://localhost:8080/Audio442503/remote_chime.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Here an asset that cannot be opened still gets the info dialog, with its title and description only. */
    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        Audio442503 screen = screens.open(Audio442503.class).get();
        // Pointing item 1 at a file that is not among the assets makes opening fail inside the
        // info task.
        item(screen, 1).uri = "missing.wav";
        contextMenu(screen, 1, "Track info");
        assertEquals("High chime|A short 880 Hz chime.|", trackInfoDialog(screen));
        // The failure brings up no dialog under id 3 and no toast; the info dialog alone reports
        // the track.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(ShadowToast.getLatestToast());
    }
}
