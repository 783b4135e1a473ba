package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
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

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Screen 442485 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442485Test {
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

    /** Taps the screen's row on the home screen and starts what it asks for. */
    private Audio442485 open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio442485.class.getName());
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Audio442485 screen = Robolectric.buildActivity(Audio442485.class, intent).setup().get();
        idle();
        shadowOf(app).clearStartedServices();
        return screen;
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442485 screen = open();
        assertEquals("Playlist 442485", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        deliver();
        assertEquals("Low beep", title.getText().toString());
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("High beep", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags are read from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 1, "Track info");
        screen.infoTask.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("High beep", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A short 784 Hz beep.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        contextMenu(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low beep", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Here an asset that cannot be opened ends the lookup: the progress dialog goes, no info dialog, no toast. */
    @Test
    public void anAssetThatCannotBeOpenedOnlyTakesTheProgressDialogAway() {
        Audio442485 screen = open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri = "missing.wav";
        contextMenu(screen, 0, "Track info");
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(screen.trackInfoItem);
        assertNull(ShadowToast.getLatestToast());
    }
}
