/*
 * Runs the Audio442501 screen, whose lookup task is held in trackInfoTask. The first test plays
 * through the list, then reads a stream's status page and shares row 0. The status body here has
 * no html element, and its song name contains a space. The second test holds this screen to one
 * rule: an asset's info dialog lists only the item's name and description, even when the file
 * carries an artist tag.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;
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

/** Screen 442501 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442501Test {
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
    public void listsPlaysShowsStreamInfoAndShares() throws Exception {
        Audio442501 screen = screens.open(Audio442501.class).get();
        assertEquals("Playlist 442501", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        screens.deliver();
        assertEquals("Low chime", title.getText().toString());
        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("High chime", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The page "<body>3,1,7,100,2,128,Song A</body>" still parses as 3 current listeners, 2
        // unique, peak 7, max 100 and 128 kbps. The song keeps its space as "Song A".
        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", 200, "text/html", "<body>3,1,7,100,2,128,Song A</body>".getBytes("UTF-8"))) {
            item(screen, 3).uri =
                    server.url("/stream");
            contextMenu(screen, 3, "Track info");
            assertEquals("Live stream\n\nSong A|Status: online\nCurrent listeners: 3 (2 unique)\nPeak listeners: 7\n"
                    + "Max listeners: 100\nBitrate: 128 kbps|A live stream from the server.|", trackInfoDialog(screen.trackInfoTask));
        }

        // Row 0 is a local asset, so only its title "Low chime" is shared.
        contextMenu(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A rule of this screen: an asset's info dialog shows its title and description, not the tags its file holds. */
    @Test
    public void anAssetsInfoLeavesOutTheTagsOfItsFile() throws Exception {
        Audio442501 screen = screens.open(Audio442501.class).get();
        // The file descriptor is mapped to "asset" and given an artist tag, so a missing artist
        // below can only come from the screen leaving tags out.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 1, "Track info");
        // The expected value has only the name and description, "High chime|A short 880 Hz
        // tone.|", with no artist field.
        assertEquals("High chime|A short 880 Hz tone.|", trackInfoDialog(screen.trackInfoTask));
    }
}
