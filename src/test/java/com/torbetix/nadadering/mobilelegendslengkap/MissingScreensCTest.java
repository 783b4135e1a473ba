/*
 * Opens each listed screen through ScreenTests with the player bound and runs two tests. One
 * checks that tapping a row starts the player on the screen's own playlist. The other checks the
 * info dialogs for a tagged asset, an asset that cannot be opened, and a stream whose server has
 * no status page, and then the no-track toast. Each parameter row gives the screen and the two
 * expected dialog texts.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensCTest {
    /**
     * Group id of the context-menu item that asks a screen for track info.
     */
    private static final int TRACK_INFO = 6;

    /** A screen, then the dialogs its helpers fill: an asset's tags, and an asset that can't be opened. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio442223.class, "Track 1|Artist: Artist|Album: Album|Genre: Pop|File: track_1.wav|", "Track 2|File: missing.wav|"},
                {Audio442227.class, "Track 1|Artist: Artist|Album: Album|Genre: Pop|Description: A short 440 Hz tone.|",
                        "Track 2|Description: A short 660 Hz tone.|"},
                {Audio442233.class, "Track 1|Artist: Artist|Album: Album|Genre: Pop|Description: A short 440 Hz tone.|",
                        "Track 2|Description: A short 660 Hz tone.|"},
                // The lookups read no details tag
                {Audio442242.class, "Track 1|Artist: Artist|Album: Album|File: track_1.wav|", "Track 2|File: missing.wav|"},
                {Audio442250.class, "Track 1|Artist: Artist|Album: Album|Year: 2017|Description: A short 440 Hz tone.|",
                        "Track 2|Description: A short 660 Hz tone.|"},
                {Audio442288.class, "Track 1|Artist: Artist|Album: Album|Year: 2017|File: track_1.wav|", "Track 2|File: missing.wav|"},
                {Audio442295.class, "Track 1|Artist: Artist|Album: Album|Year: 2017|URL: track_1.wav|", "Track 2|URL: missing.wav|"},
        });
    }

    private final Class<? extends AudioActivity> type;
    private final String tagDialog;
    private final String noFileDialog;
    private final ScreenTests screens = new ScreenTests();

    public MissingScreensCTest(Class<? extends AudioActivity> type, String tagDialog, String noFileDialog) {
        this.type = type;
        this.tagDialog = tagDialog;
        this.noFileDialog = noFileDialog;
    }

    @Before
    public void bindServices() {
        screens.bindPlayer();
    }

    @After
    public void close() {
        screens.close();
    }

    @Test
    public void listsItsTracksAndPlaysThem() {
        AudioActivity screen = screens.open(type).get();
        assertEquals(4, list(screen).getAdapter().getItemCount());
        // Row 1 is the second track.
        assertEquals("Track 2", ((TextView) row(screen, 1).findViewById(R.id.title)).getText().toString());
        row(screen, 1).performClick();
        // The -1 default makes a start without the track index fail.
        assertEquals(1, shadowOf(screens.app).getNextStartedService().getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // The player must hold the screen's playlist object itself, not a copy.
        assertSame(screen.playlist, screens.player.get().getPlaylist());
    }

    @Test
    public void trackInfoComesThroughItsHelpers() throws Exception {
        AudioActivity screen = screens.open(type).get();
        assetTags(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2017", MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        assertEquals(tagDialog, trackInfo(screen, 0));

        // Points the second track at an asset that does not exist, so only its heading line is
        // shown.
        screen.playlist.getItem(1).uri = "missing.wav";
        assertEquals(noFileDialog, trackInfo(screen, 1));

        // A stream whose server has no status page is remembered and not asked again
        try (TestHttpServer server = new TestHttpServer()) {
            AudioItem stream = screen.playlist.getItem(3);
            stream.uri = server.url("/stream");
            // Its dialog shows the track under the heading the helpers use for it
            String heading = tagDialog.substring(tagDialog.lastIndexOf('|', tagDialog.length() - 2) + 1, tagDialog.lastIndexOf(": ") + 2);
            String shown = trackInfo(screen, 3);
            // Under the Description heading the stream's description is shown, and under any other
            // its URI.
            assertTrue(shown, shown.endsWith(heading + (heading.equals("Description: ") ? stream.description : stream.uri) + "|"));
            assertEquals(server.url("/stream"), screen.getLastBadUrl());
            // Asks for track 3's info again through a menu item with the TRACK_INFO group.
            RoboMenuItem again = new RoboMenuItem(3);
            again.setGroupId(TRACK_INFO);
            screen.onContextItemSelected(again);
            // No new task is started, because the URL is already remembered as bad.
            assertNull(screen.pendingTask);
            // idle() is the ScreenTests helper that drains the looper.
            idle();
        }

        // Asking with no track: the failure toast
        assertEquals("Unable to get track info", noTrackToast(screen));
    }
}
