package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Screen 442189 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442189Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private ActivityController<Audio442189> controller;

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

    /** Closes the screen too, so its receivers don't hear the next test's service. */
    @After
    public void stopPlayer() {
        controller.pause().stop().destroy();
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
    private Audio442189 open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio442189.class.getName());
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio442189.class, intent).setup();
        Audio442189 screen = controller.get();
        idle();
        shadowOf(app).clearStartedServices();
        return screen;
    }

    @Test
    public void listsPlaysShowsTrackInfoAndShares() throws Exception {
        Audio442189 screen = open();
        assertEquals("Playlist 442189", screen.getTitle().toString());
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

        // The asset's tags come from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        screen.activeTask.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) shown.append(text.getText()).append('|');
        }
        assertEquals("Track 1|Artist|A short 440 Hz tone.|", shown.toString());
        dialog.dismiss();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A rule of this screen: an asset track it can't open gets a toast naming it, not a title-only dialog. */
    @Test
    public void anAssetThatCannotBeOpenedGivesTheErrorToastInsteadOfTheDialog() {
        Audio442189 screen = open();
        // As if the second track's file were missing from the playlist's folder.
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";

        contextMenu(screen, 1, "Track info");
        idle();

        assertEquals("Error getting track info for Track 2", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }
}
