/*
 * Binds the player and the cache itself, the way Android hands them over, and opens each listed
 * screen from the home screen. Through ShadowMediaMetadataRetriever it gives every asset fixed
 * tags, fires the track-info context item, waits for the screen's pending task, and joins the
 * dialog's visible sections into one string. It finishes by showing the progress dialog with no
 * track and checking the failure toast. destroy relies on open having set player and recorded both
 * activities in opened.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Screens 442301..442331 opened from the home screen: an asset's tags through each screen's helpers, and the failure toast. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensDTest {
    /**
     * The title, artist and album lines shared by most rows.
     */
    private static final String TONE = "Track 1|Artist: Tone maker|Album: Tones|";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio442301.class, TONE + "Year: 2020|URL: track_1.wav|"},
                {Audio442305.class, TONE + "Year: 2020|File: track_1.wav|"},
                {Audio442306.class, TONE + "Type: asset|"},
                {Audio442307.class, "Track 1|Author: Tone writer|File: track_1.wav|"},
                {Audio442327.class, TONE + "Year: 2020|Description: A short 440 Hz tone.|"},
                {Audio442328.class, TONE + "Genre: Chimes|Description: A short 440 Hz tone.|"},
                {Audio442331.class, TONE + "Year: 2020|Description: A short 440 Hz tone.|"}});
    }

    private final Class<? extends AudioActivity> type;
    private final String shown;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity controller in the order it was built, so destroy can tear down both the
     * screen and the home screen.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ServiceController<AudioService> player;

    public MissingScreensDTest(Class<? extends AudioActivity> type, String shown) {
        this.type = type;
        this.shown = shown;
    }

    @After
    public void destroy() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        player.destroy();
    }

    /**
     * Idling after setup lets bind callbacks and other posted work finish before the activity is
     * used.
     */
    private <T extends android.app.Activity> T setup(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** With the player and cache bound as Android hands them over, the home screen opens the screen. */
    private AudioActivity open() {
        player = Robolectric.buildService(AudioService.class).create();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindPlayer = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, app, AudioService.class);
        Intent bindCache = new Intent(app, AudioCacheService.class);
        // The Intent constructor that takes a class sets the component, so getComponent names the
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(), player.get().onBind(bindPlayer));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
        // The home screen needs no launch intent.
        HomeActivity home = setup(HomeActivity.class, null);
        // Clicks the home row whose position matches the screen's class name in
        // home_screen_classes.
        shadowOf(home.getListView()).performItemClick(Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(type.getName()));
        // The intent the home screen started carries the screen's launch extras.
        return setup(type, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void anAssetsTagsFillTheDialogAndNoTrackGivesTheToast() throws Exception {
        AudioActivity screen = open();
        // Every data source opened from a file descriptor maps to the key "asset", so any asset
        // gets the metadata registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // tags and keys are parallel arrays: tags[i] is stored under keys[i].
        String[] tags = {"Tone maker", "Tones", "2020", "Chimes", "Low tone", "Tone writer"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_AUTHOR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata("asset", keys[i], tags[i]);
        }
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        // Group 6 is the track-info group, the same value MissingScreensCTest calls TRACK_INFO;
        // item id 0 asks about the first track.
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // Blocks for up to 10 seconds for the info task, then idles so its result reaches the
        // dialog on the main thread.
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText() + "|");
        // Sections are read in a fixed order, each as a heading and value pair; a section whose
        // value is hidden is skipped. For Audio442307 only two sections are visible, giving the
        // title and two pairs.
        int[][] sections = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text},
                {R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_text}};
        for (int[] section : sections) {
            TextView value = dialog.findViewById(section[1]);
            if (value.getVisibility() == View.VISIBLE) {
                text.append(((TextView) dialog.findViewById(section[0])).getText()).append(": ").append(value.getText()).append('|');
            }
        }
        assertEquals(shown, text.toString());

        // Asking with no track: the failure toast
        screen.showDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
