/*
 * Exercises screen Audio442504 the way its sibling screen tests do. ScreenTests binds the player,
 * and the test opens the screen and plays through rows and controls, delivering broadcasts in
 * between, then checks track info and sharing. This screen keeps its info task in m_metadataTask,
 * which is passed straight to the helper. Its current-time view blinks while paused, which the
 * test sees by advancing the main looper's clock.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static java.util.Objects.requireNonNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Screen 442504 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442504Test {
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
        Audio442504 screen = screens.open(Audio442504.class).get();
        assertEquals("Playlist 442504", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        screens.deliver();
        assertEquals("Tone C", title.getText().toString());
        // While a track plays the pause button is the one shown; pressing it later swaps in play.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("Tone E", title.getText().toString());
        // Half a second of looper time lets the position updates run while playing, and the time
        // stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Paused, the time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The same 500 ms wait that left the view visible while playing now finds it hidden, so
        // hiding happens only in the paused state.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // The asset's tags come from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 1, "Track info");
        // requireNonNull fails the test at once if the context menu started no info task, instead
        // of passing null to the helper.
        assertEquals("Tone E|Artist|A short 659 Hz tone.|", trackInfoDialog(requireNonNull(screen.m_metadataTask)));

        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://localhost:8080/Audio442504/remote_tone.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Here a file's own title tag, when it has one, heads the track info dialog instead of the track's title. */
    @Test
    public void aRemoteFilesTitleTagHeadsItsTrackInfo() throws Exception {
        Audio442504 screen = screens.open(Audio442504.class).get();
        // Keyed by the track's full URL, matching the source the retriever is given for a remote
        // track rather than a descriptor.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8080/Audio442504/remote_tone.wav",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        contextMenu(screen, 2, "Track info");
        // The tagged title replaces "Remote tone"; with no artist tag only the title and the
        // description appear.
        assertEquals("Tagged tone|A tone downloaded from the server.|", trackInfoDialog(requireNonNull(screen.m_metadataTask)));
    }
}
