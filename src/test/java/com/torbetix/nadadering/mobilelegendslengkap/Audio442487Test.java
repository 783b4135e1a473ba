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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Screen 442487 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442487Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;

    @Before
    public void bindPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        // The cache the screen binds as well
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheBind));
    }

    @After
    public void stopPlayer() {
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
    private static String trackInfoDialog(Audio442487 screen) throws Exception {
        if (screen.activeTask != null) screen.activeTask.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) shown.append(text.getText()).append('|');
        }
        // Android prepares a managed dialog each time it is shown, Robolectric only when it makes it:
        // the dialog is dropped so that the next showing is prepared anew.
        screen.removeDialog(2);
        return shown.toString();
    }

    /** Taps the screen's row on the home screen and starts what it asks for. */
    private Audio442487 open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio442487.class.getName());
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(row);
        Audio442487 screen = Robolectric.buildActivity(Audio442487.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(app).clearStartedServices();
        return screen;
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442487 screen = open();
        assertEquals("Playlist 442487", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        deliver();
        assertEquals("Track 1", title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Track 2", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The stream's statistics come from its server's status page.
        String page = "<html><body>3,1,9,100,2,128,Song</body></html>";
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", page.getBytes("UTF-8"))) {
            ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri = server.url("/stream");
            contextMenu(screen, 3, "Track info");
            String n = System.getProperty("line.separator");
            assertEquals("Live stream" + n + n + "Song|Status: online" + n + "Current listeners: 3 (2 unique)" + n
                    + "Peak listeners: 9" + n + "Max listeners: 100" + n + "Bitrate: 128 kbps|A live stream from the server.|",
                    trackInfoDialog(screen));
        }

        // A file's dialog shows the file's own tags, and none of the stream's statistics.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        assertEquals("Tone|Artist|", trackInfoDialog(screen));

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
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Audio442487 screen = open();
        String url = "http://127.0.0.1:" + port + "/stream";
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri = url;

        contextMenu(screen, 3, "Track info");
        assertNotNull(screen.activeTask);
        assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen));
        assertEquals("Error getting track info from " + url, ShadowToast.getTextOfLatestToast());

        contextMenu(screen, 3, "Track info");
        assertNull(screen.activeTask);
        assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen));
    }
}
