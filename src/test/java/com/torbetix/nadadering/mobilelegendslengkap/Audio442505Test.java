package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Screen 442505 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442505Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ServiceController<AudioService> player;

    @Before
    public void bindPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        // The cache the screen binds as well
        new ScreenTests().bindCache(new Intent(app, AudioCacheService.class));
    }

    @After
    public void close() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        player.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the intent the screen started it with, as Android would. */
    private void deliver() {
        player.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
    }

    private static View row(Activity screen, int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(index);
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private static void contextMenu(Activity screen, int index, String entry) {
        row(screen, index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(entry)) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(entry + " not in the menu");
    }

    /** Waits for the screen's track info lookup, then gives what the dialog shows, field by field. */
    private static String trackInfoDialog(Audio442505 screen) throws Exception {
        if (screen.trackInfoTask != null) screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) shown.append(text.getText()).append('|');
        }
        dialog.dismiss();
        return shown.toString();
    }

    /** Taps the screen's row on the home screen and starts what it asks for. */
    private Audio442505 open() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        opened.add(home);
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio442505.class.getName());
        shadowOf((ListView) home.get().findViewById(android.R.id.list)).performItemClick(row);
        ActivityController<Audio442505> screen =
                Robolectric.buildActivity(Audio442505.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        opened.add(screen);
        idle();
        shadowOf(app).clearStartedServices();
        return screen.get();
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442505 screen = open();
        assertEquals("Playlist 442505", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        deliver();
        assertEquals("Tone D", title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone G", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags come from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        assertEquals("Tone D|Artist|A short 587 Hz tone.|", trackInfoDialog(screen));

        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://localhost:8080/Audio442505/remote_tone.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Asks for the live stream's info with its track file pointing at url. */
    private static String streamInfo(Audio442505 screen, String url) throws Exception {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(3).uri = url;
        contextMenu(screen, 3, "Track info");
        return trackInfoDialog(screen);
    }

    /** A stream without a status page is not asked again; one whose server could not be reached is. */
    @Test
    public void onlyAStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        Audio442505 screen = open();
        TestHttpServer gone = new TestHttpServer();
        String unreachable = gone.url("/stream");
        gone.close();
        assertEquals("Live stream|A live stream from the server.|", streamInfo(screen, unreachable));
        contextMenu(screen, 3, "Track info");
        assertNotNull(screen.trackInfoTask);
        trackInfoDialog(screen);

        screen = open();
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 404, "text/html", new byte[0])) {
            assertEquals("Live stream|A live stream from the server.|", streamInfo(screen, server.url("/stream")));
            contextMenu(screen, 3, "Track info");
            assertNull(screen.trackInfoTask);
            assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen));
        }
    }
}
