package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The screens of issue 11 opened from the home screen; track info goes through each one's own helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensCTest {
    private static final int TRACK_INFO = 6;

    /** A screen, then the dialogs its helpers fill: an asset's tags, and an asset that can't be opened. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio442223.class, "Track 1|Artist:Artist|Album:Album|Genre:Pop|File:track_1.wav", "Track 2|File:missing.wav"},
                {Audio442227.class, "Track 1|Artist:Artist|Album:Album|Genre:Pop|Description:A short 440 Hz tone.",
                        "Track 2|Description:A short 660 Hz tone."},
                {Audio442233.class, "Track 1|Artist:Artist|Album:Album|Genre:Pop|Description:A short 440 Hz tone.",
                        "Track 2|Description:A short 660 Hz tone."},
                // The lookups read no details tag
                {Audio442242.class, "Track 1|Artist:Artist|Album:Album|File:track_1.wav", "Track 2|File:missing.wav"},
                {Audio442250.class, "Track 1|Artist:Artist|Album:Album|Year:2017|Description:A short 440 Hz tone.",
                        "Track 2|Description:A short 660 Hz tone."},
                {Audio442288.class, "Track 1|Artist:Artist|Album:Album|Year:2017|File:track_1.wav", "Track 2|File:missing.wav"},
                {Audio442295.class, "Track 1|Artist:Artist|Album:Album|Year:2017|URL:track_1.wav", "Track 2|URL:missing.wav"},
        });
    }

    private final Class<? extends AudioActivity> type;
    private final String tagDialog;
    private final String noFileDialog;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public MissingScreensCTest(Class<? extends AudioActivity> type, String tagDialog, String noFileDialog) {
        this.type = type;
        this.tagDialog = tagDialog;
        this.noFileDialog = noFileDialog;
    }

    @Before
    public void services() {
        audioService = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindPlayer = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, app, AudioService.class);
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(), audioService.onBind(bindPlayer));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    }

    @After
    public void destroy() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private AudioActivity open() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        opened.add(home);
        int index = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(type.getName());
        shadowOf(home.get().getListView()).performItemClick(index);
        ActivityController<? extends AudioActivity> screen = Robolectric.buildActivity(type, shadowOf(home.get()).getNextStartedActivity()).setup();
        opened.add(screen);
        idle();
        shadowOf(app).clearStartedServices();
        return screen.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Asks for a row's track info and waits for its lookup, if one starts. */
    private static void trackInfo(AudioActivity screen, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(TRACK_INFO);
        screen.onContextItemSelected(item);
        if (screen.pendingTask != null) {
            screen.pendingTask.get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    /** The dialog's title, then each shown section as heading:text. */
    private static String dialog() {
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StringBuilder s = new StringBuilder(text(shown, R.id.title_text));
        int[][] sections = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text},
                {R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_text}};
        for (int[] section : sections) {
            if (shown.findViewById(section[1]).getVisibility() == View.VISIBLE) {
                s.append('|').append(text(shown, section[0])).append(':').append(text(shown, section[1]));
            }
        }
        return s.toString();
    }

    @Test
    public void listsItsTracksAndPlaysThem() {
        AudioActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track 2", text(list.getChildAt(1), R.id.title));
        list.getChildAt(1).performClick();
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertSame(screen.playlist, audioService.getPlaylist());
    }

    @Test
    public void trackInfoComesThroughItsHelpers() throws Exception {
        AudioActivity screen = open();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        trackInfo(screen, 0);
        assertEquals(tagDialog, dialog());

        screen.playlist.getItem(1).uri = "missing.wav";
        trackInfo(screen, 1);
        assertEquals(noFileDialog, dialog());

        // A stream whose server has no status page is remembered and not asked again
        try (TestHttpServer server = new TestHttpServer()) {
            screen.playlist.getItem(3).uri = server.url("/stream");
            trackInfo(screen, 3);
            assertEquals(server.url("/stream"), screen.getLastBadUrl());
            RoboMenuItem again = new RoboMenuItem(3);
            again.setGroupId(TRACK_INFO);
            screen.onContextItemSelected(again);
            assertNull(screen.pendingTask);
            idle();
        }

        // Asking with no track: the failure toast
        screen.showDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
