package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Screen 442504 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442504Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;

    @Before
    public void bindPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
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
    private static String trackInfoDialog(Audio442504 screen) throws Exception {
        screen.m_metadataTask.get(10, TimeUnit.SECONDS);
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
    private Audio442504 open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio442504.class.getName());
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(row);
        Audio442504 screen = Robolectric.buildActivity(Audio442504.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(app).clearStartedServices();
        return screen;
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442504 screen = open();
        assertEquals("Playlist 442504", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        deliver();
        assertEquals("Tone C", title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone E", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags come from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 1, "Track info");
        assertEquals("Tone E|Artist|A short 659 Hz tone.|", trackInfoDialog(screen));

        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://localhost:8080/Audio442504/remote_tone.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Here a file's own title tag, when it has one, heads the track info dialog instead of the track's title. */
    @Test
    public void aRemoteFilesTitleTagHeadsItsTrackInfo() throws Exception {
        Audio442504 screen = open();
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8080/Audio442504/remote_tone.wav",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        contextMenu(screen, 2, "Track info");
        assertEquals("Tagged tone|A tone downloaded from the server.|", trackInfoDialog(screen));
    }
}
