package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The missing screens of part 1, each opened from the home screen; track info through its own helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensATest {
    /** The screen, then the third tag its helpers show (heading, tag key) and the item field they show last. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        int genre = MediaMetadataRetriever.METADATA_KEY_GENRE;
        int year = MediaMetadataRetriever.METADATA_KEY_YEAR;
        String file = "File";
        String description = "Description";
        return Arrays.asList(new Object[][] {
                {Audio442180.class, "Genre", genre, file, "track_1.wav"},
                {Audio442182.class, "Genre", genre, file, "track_1.wav"},
                {Audio442185.class, "Genre", genre, file, "track_1.wav"},
                {Audio442186.class, "Genre", genre, description, "A short 440 Hz tone."},
                {Audio442191.class, "Year", year, description, "A short 440 Hz tone."},
                {Audio442192.class, "Year", year, "URL", "track_1.wav"},
                {Audio442193.class, "Genre", genre, file, "track_1.wav"},
        });
    }

    private final Class<? extends AudioActivity> type;
    private final String tagHeading;
    private final int tagKey;
    private final String itemHeading;
    private final String itemText;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public MissingScreensATest(Class<? extends AudioActivity> type, String tagHeading, int tagKey, String itemHeading, String itemText) {
        this.type = type;
        this.tagHeading = tagHeading;
        this.tagKey = tagKey;
        this.itemHeading = itemHeading;
        this.itemText = itemText;
    }

    @Before
    public void services() {
        player = Robolectric.buildService(AudioService.class).create();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindPlayer = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, app, AudioService.class);
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(), player.get().onBind(bindPlayer));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    }

    @After
    public void destroy() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        player.destroy();
    }

    private <T extends Activity> T setup(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoThroughTheScreensHelpers() throws Exception {
        HomeActivity home = setup(HomeActivity.class, null);
        int index = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(type.getName());
        shadowOf(home.getListView()).performItemClick(index);
        AudioActivity screen = setup(type, shadowOf(home).getNextStartedActivity());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());

        // An asset's tags, read from its file, in the dialog under the screen's headings
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", tagKey, "Tag");
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Track 1", text(shown, R.id.title_text));
        assertEquals("Artist", text(shown, R.id.artist_text));
        assertEquals(View.GONE, shown.findViewById(R.id.album_text).getVisibility());
        assertEquals(tagHeading, text(shown, R.id.year_heading));
        assertEquals("Tag", text(shown, R.id.year_text));
        assertEquals(itemHeading, text(shown, R.id.description_heading));
        assertEquals(itemText, text(shown, R.id.description_text));

        // Asking with no track: the failure toast
        screen.showDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
