package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Screen 442503 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442503Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private ActivityController<Audio442503> controller;

    @Before
    public void bindPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    /** The screen is closed, so its receivers don't hear the next test's service. */
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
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

    private View row(Activity screen, int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(index);
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(Activity screen, int index, String entry) {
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

    /** Waits for the screen's track info lookup, then gives the dialog's shown fields, each followed by '|'. */
    private String trackInfoDialog(Audio442503 screen) throws Exception {
        if (screen.trackInfoTask != null) screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) shown.append(text.getText()).append('|');
        }
        dialog.dismiss();
        // Android prepares a managed dialog each time it is shown, Robolectric only when it is made.
        screen.removeDialog(2);
        return shown.toString();
    }

    /** Taps the screen's row on the home screen and starts what it asks for. */
    private Audio442503 open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio442503.class.getName());
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio442503.class, intent).setup();
        idle();
        shadowOf(app).clearStartedServices();
        return controller.get();
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442503 screen = open();
        assertEquals("Playlist 442503", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        deliver();
        assertEquals("Low chime", title.getText().toString());
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("High chime", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags are read from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        assertEquals("Low chime|Artist|A short 523 Hz chime.|", trackInfoDialog(screen));

        // A live stream's info is its server's status page: the song under the title, then the statistics.
        byte[] status = "<html><body>3,1,9,100,5,128,Song</body></html>".getBytes("UTF-8");
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html", status)) {
            ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri = server.url("/stream");
            contextMenu(screen, 3, "Track info");
            String nl = System.getProperty("line.separator");
            assertEquals("Live stream" + nl + nl + "Song|Status: online" + nl + "Current listeners: 3 (5 unique)" + nl
                    + "Peak listeners: 9" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps|A live stream from the server.|",
                    trackInfoDialog(screen));
        }

        // A web track is shared with its address.
        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote chime http://localhost:8080/Audio442503/remote_chime.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Here an asset that cannot be opened still gets the info dialog, with its title and description only. */
    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        Audio442503 screen = open();
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";
        contextMenu(screen, 1, "Track info");
        assertEquals("High chime|A short 880 Hz chime.|", trackInfoDialog(screen));
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(ShadowToast.getLatestToast());
    }
}
