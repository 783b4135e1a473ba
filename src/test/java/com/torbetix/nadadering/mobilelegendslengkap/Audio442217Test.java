package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen 442217 opened from the home screen, used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442217Test {
    private static final int STREAM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio442217> controller;
    private Audio442217 screen;

    @Before
    public void playbackService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The cache the screen binds as well
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheBind));
    }

    /** Stops the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] screens = app.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf(home.getListView()).performItemClick(Arrays.asList(screens).indexOf(Audio442217.class.getName()));
        controller = Robolectric.buildActivity(Audio442217.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Hands the intents the screen started to the playback service, as Android would. */
    private void runService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the item with this title from its context menu. */
    private void rowMenu(int row, String item) {
        list().getChildAt(row).performLongClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
    }

    /** Waits for the screen's track info lookup, if one started, and returns the content of the dialog then shown. */
    private View trackInfo(int row) throws Exception {
        rowMenu(row, "Track info");
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** Closes the track info dialog with its OK button. */
    private void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void recreate() {
        controller.recreate();
        screen = controller.get();
        idle();
    }

    @Test
    public void listsPlaysWithTheControlsShowsTrackInfoAndShares() throws Exception {
        String page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", page.getBytes("UTF-8"))) {
            open();
            RecyclerView list = list();
            assertEquals(4, list.getChildCount());
            assertEquals("Low tone", text(list.getChildAt(0), R.id.title));
            assertEquals("A live stream from the server.", text(list.getChildAt(STREAM), R.id.description));

            list.getChildAt(0).performClick();
            runService();
            assertEquals("Low tone", text(screen.getWindow().getDecorView(), R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            screen.findViewById(R.id.next).performClick();
            runService();
            assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
            screen.findViewById(R.id.pause).performClick();
            runService();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(AudioService.PlaybackState.Paused, service.getState());

            ((PlaylistAdapter) list.getAdapter()).getItem(STREAM).uri = server.url("/stream");
            View info = trackInfo(STREAM);
            assertEquals("Live stream\n\nBand - Song", text(info, R.id.title_text));
            assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            ok();

            shadowOf(screen).clickMenuItem(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));

            // Robolectric prepares a managed dialog only when it makes it: the next info is shown by the recreated screen.
            // An asset track's info shows its tags.
            recreate();
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
            View tags = trackInfo(0);
            assertEquals("Low tone", text(tags, R.id.title_text));
            assertEquals("Tone maker", text(tags, R.id.artist_text));
            assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    /** Here any failed stream lookup, even an unreachable server, marks the stream; it survives recreation. */
    @Test
    public void aStreamWhoseInfoFailedIsNotAskedAgainAfterRecreation() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.close();
        });
        server.start();
        try {
            open();
            ((PlaylistAdapter) list().getAdapter()).getItem(STREAM).uri =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            View info = trackInfo(STREAM);
            int afterFirst = asked.get();
            assertEquals("Live stream", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            ok();

            recreate();
            ((PlaylistAdapter) list().getAdapter()).getItem(STREAM).uri =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            info = trackInfo(STREAM);
            assertEquals(afterFirst, asked.get());
            assertEquals("Live stream", text(info, R.id.title_text));
            assertEquals("A live stream from the server.", text(info, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }
}
