package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Audio442215 opened from the home screen and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio442215Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> playback;
    private Audio442215 screen;
    private RecyclerView list;

    @Before
    public void open() {
        // Every track lasts 5 s and is prepared at once; the screen's bind reaches the playback service.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        playback = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), playback.get().onBind(null));
        // The cache the screen binds as well
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheBind));

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_titles)).indexOf("Playlist 442215");
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(row);
        screen = Robolectric.buildActivity(Audio442215.class, shadowOf(home).getNextStartedActivity()).setup().get();
        list = screen.findViewById(R.id.recycler);
        idle();
    }

    @After
    public void close() {
        playback.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap; then Android delivers the intents the screen started to the playback service. */
    private void tap(View view) {
        view.performClick();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            playback.get().onStartCommand(started, 0, 1);
        }
        idle();
    }

    /** The row as laid out on a 480 x 800 screen. */
    private View row(int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Long-presses a row and picks an entry of its menu; waits for a track info lookup it starts. */
    private Dialog chooseFromRowMenu(int row, String entry) throws Exception {
        row(row).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int item = 0;
        while (!menu.getAdapter().getItem(item).toString().equals(entry)) {
            item++;
        }
        shadowOf(menu).performItemClick(item);
        if (screen.pendingTask != null) {
            screen.pendingTask.get(10, TimeUnit.SECONDS);
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsPlaysWithTheControlsSharesAndShowsStreamInfo() throws Exception {
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Tone A", text(row(0).findViewById(R.id.title)));
        assertEquals("No track", text(screen.findViewById(R.id.track_title)));

        tap(row(0));
        assertEquals("Tone A", text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        tap(screen.findViewById(R.id.pause));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen.findViewById(R.id.next));
        assertEquals("Tone E", text(screen.findViewById(R.id.track_title)));
        assertEquals(AudioService.PlaybackState.Playing, playback.get().getState());

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));

        String page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", page.getBytes("UTF-8"))) {
            ((PlaylistAdapter) list.getAdapter()).getItem(4).uri = server.url("/stream");
            Dialog info = chooseFromRowMenu(4, "Track info");
            assertEquals("Live stream\n\nBand - Song", text(info.findViewById(R.id.title_text)));
            assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info.findViewById(R.id.shoutcast_text)));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    /** Here an asset that cannot be opened still gets its dialog: title and description, no tags, no error. */
    @Test
    public void anAssetThatCannotBeOpenedShowsItsInfoWithoutTags() throws Exception {
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";

        Dialog info = chooseFromRowMenu(0, "Track info");

        assertEquals("Tone A", text(info.findViewById(R.id.title_text)));
        assertEquals("A 440 Hz tone", text(info.findViewById(R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }
}
