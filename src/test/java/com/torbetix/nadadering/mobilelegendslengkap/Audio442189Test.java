/*
 * Each test opens the screen through ScreenTests, with the player bound before each test and
 * everything closed after it. The first test walks a full session: the list, play, next, pause,
 * the track-info dialog fed by stubbed metadata, and share. The second checks that an asset the
 * screen can't open ends in a toast. Every click on a player control is followed by deliver()
 * before its result is checked.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Screen 442189 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442189Test {
    /**
     * JUnit builds a new test instance per test, so each test gets its own ScreenTests.
     */
    private final ScreenTests screens = new ScreenTests();

    @Before
    public void bindPlayer() {
        screens.bindPlayer();
    }

    @After
    public void close() {
        // Runs after every test, failed ones included, so no bound service or open screen leaks
        // into the next test.
        screens.close();
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442189 screen = screens.open(Audio442189.class).get();
        assertEquals("Playlist 442189", screen.getTitle().toString());
        // Row 3 is the live stream; rows 0 and 1 are the asset tracks played below.
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        // The title before anything has been played.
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

        // The asset's tags come from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        // Waits up to 10 seconds for the background read, then idle() runs the main-thread work
        // that shows the dialog.
        screen.activeTask.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog takes the title and description from the playlist and the artist from the
        // stubbed tags.
        assertEquals("Track 1|Artist|A short 440 Hz tone.|",
                shown(dialog, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text, R.id.description_text));
        dialog.dismiss();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Names the track now playing (Track 2 after next), not the one whose info was shown.
        assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A rule of this screen: an asset track it can't open gets a toast naming it, not a title-only dialog. */
    @Test
    public void anAssetThatCannotBeOpenedGivesTheErrorToastInsteadOfTheDialog() {
        Audio442189 screen = screens.open(Audio442189.class).get();
        // As if the second track's file were missing from the playlist's folder.
        item(screen, 1).uri = "missing.wav";

        contextMenu(screen, 1, "Track info");
        idle();

        assertEquals("Error getting track info for Track 2", ShadowToast.getTextOfLatestToast());
        // The failed read leaves the screen marked as not showing track info.
        assertFalse(screen.showingTrackInfo);
    }
}
