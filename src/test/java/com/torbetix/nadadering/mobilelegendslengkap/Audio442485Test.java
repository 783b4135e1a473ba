/*
 * Runs the Audio442485 screen, whose lookup task is held in infoTask. Unlike the other screens,
 * the first test reads the info dialog field by field through ShadowDialog instead of as one
 * joined string, and it also checks that the stream-statistics view is hidden for an asset. The
 * second test covers an asset that cannot be opened. Right after the request only a progress
 * dialog (id 3) exists, and after the looper runs every trace of the request is gone and no
 * message is shown.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Screen 442485 opened from the home screen, with the playback service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio442485Test {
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
        Audio442485 screen = screens.open(Audio442485.class).get();
        assertEquals("Playlist 442485", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());

        row(screen, 0).performClick();
        screens.deliver();
        assertEquals("Low beep", title.getText().toString());
        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("High beep", title.getText().toString());
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The asset's tags are read from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 1, "Track info");
        // This waits up to ten seconds for the lookup and throws if it takes longer. idle() then
        // runs the main-looper work that puts the dialog on screen, so getLatestDialog finds it.
        screen.infoTask.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("High beep", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A short 784 Hz beep.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // For an asset, the shoutcast_text view is GONE rather than left visible and empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The dialog is dismissed so it is no longer showing when the share step starts.
        dialog.dismiss();

        contextMenu(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low beep", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Here an asset that cannot be opened ends the lookup: the progress dialog goes, no info dialog, no toast. */
    @Test
    public void anAssetThatCannotBeOpenedOnlyTakesTheProgressDialogAway() {
        Audio442485 screen = screens.open(Audio442485.class).get();
        // "missing.wav" names no file in the playlist's folder, so opening it fails.
        item(screen, 0).uri = "missing.wav";
        contextMenu(screen, 0, "Track info");
        // Right after the request, dialog 3 is a ProgressDialog, because the lookup has not
        // finished until idle() runs.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        idle();
        // After idle(), the progress dialog is gone and dialog 2 (the info dialog) was never
        // created. trackInfoItem is cleared and no toast appears, so this failure is silent.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(screen.trackInfoItem);
        assertNull(ShadowToast.getLatestToast());
    }
}
