/*
 * Checks the playlist screen Audio442168 with both the player and the cache service bound as
 * Android hands them over. One test covers the list, tapping a row to start playback, shuffle and
 * repeat modes kept across screen instances, sharing, and setting the alarm sound. The other test
 * covers the track info dialog, built from asset tags or from a stream's status page, kept across
 * recreation, and ending in the failure toast. Context menu choices are fed in as RoboMenuItems.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** A playlist screen on AudioActivity, Audio442168, opened from the home screen as the app does. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenTests screens = new ScreenTests();
    /**
     * The bound player, kept so the playlist the screen hands it can be checked by identity.
     */
    private AudioService audioService;

    @Before
    public void services() {
        // The services the screen binds to, as Android hands them over
        audioService = screens.bindPlayer();
        screens.bindCache(new Intent(app, AudioCacheService.class));
    }

    /** Screens left open keep Android's view state going into the next test. */
    @After
    public void destroy() {
        screens.close();
    }

    /**
     * The screen takes the action from the group id and the row from the item id: group 4 shares,
     * 3 sets the alarm sound and 6 shows track info, as the tests below show.
     */
    private static RoboMenuItem rowMenuItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPlaysKeepsModesSharesAndSetsSounds() {
        Audio442168 screen = screens.open(Audio442168.class).get();
        RecyclerView list = list(screen);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track 2", text(list.getChildAt(1), R.id.title));

        // Tapping a row has the service play this playlist from it
        list.getChildAt(1).performClick();
        // The tap starts the player with its play action and the row as TRACK_INDEX, here 1 for
        // the second row.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(audioService.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // assertSame: the service holds the screen's own playlist object.
        assertSame(screen.playlist, audioService.getPlaylist());

        // Shuffle and repeat buttons change the modes, which a new screen keeps
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // One press of repeat sets ONE_TRACK, and the toast announces it.
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // A second instance built fresh reads the saved modes; its starts are cleared next so the
        // alarm sound's service start is the one read below.
        Audio442168 again = screens.setup(Audio442168.class, null).get();
        shadowOf(app).clearStartedServices();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, again.playlist.repeatMode);

        screen.onContextItemSelected(rowMenuItem(4, 0));
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With the permissions, a track becomes the alarm sound; a live stream is refused
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and the write permission granted, so the request gets as far as the
        // stream check and the service start.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(rowMenuItem(3, 3));
        // Row 3 is the live stream: it is refused with a toast and no service start.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        screen.onContextItemSelected(rowMenuItem(3, 0));
        Intent sound = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), sound.getComponent().getClassName());
        // The service gets the item itself as a parcelable extra; its uri is the asset file name.
        assertEquals("track_1.wav", ((AudioItem) sound.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
    }

    @Test
    public void trackInfoComesThroughTheHelpers() throws Exception {
        ActivityController<Audio442168> controller = screens.open(Audio442168.class);
        Audio442168 screen = controller.get();
        // An asset's tags: the file has none, so the item's title and description
        screen.onContextItemSelected(rowMenuItem(6, 0));
        // Waiting up to ten seconds lets the task's background work end; idle then runs its result
        // on the main thread, which shows the dialog.
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        idle();
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Track 1", text(shown, R.id.title_text));
        assertEquals("A short 440 Hz tone.", text(shown, R.id.description_text));
        // With no year tag the year row is hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.year_text).getVisibility());
        // pendingItem is cleared once the dialog is shown.
        assertNull(screen.pendingItem);

        // A live stream's statistics from its server
        String page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", page.getBytes("UTF-8"))) {
            // Row 3's address is pointed at the local server, whose /7.html page supplies the
            // statistics.
            screen.playlist.getItem(3).uri = server.url("/stream");
            screen.onContextItemSelected(rowMenuItem(6, 3));
            screen.pendingTask.get(10, TimeUnit.SECONDS);
            idle();
        }
        shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Worked through the page: 12 current and 9 unique listeners, 30 peak, 100 max, 128 kbps,
        // and "Band - Song" under the title after a blank line.
        assertEquals("Live stream\n\nBand - Song", text(shown, R.id.title_text));
        assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(shown, R.id.shoutcast_text));
        // A stream shows no artist row.
        assertEquals(View.GONE, shown.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("A live stream from the server.", text(shown, R.id.description_text));

        // A recreated screen keeps the info it shows
        controller.recreate();
        idle();
        screen = controller.get();
        // The new instance knows that the dialog was showing and what title it had.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live stream\n\nBand - Song", screen.trackTitle);

        // Asking with no track: the failure toast
        screen.showDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
