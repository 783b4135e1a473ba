/*
 * Holds the setup the screen tests share. It binds a real AudioService and AudioCacheService
 * through the shadow application so a screen's bindService finds them, opens screens by tapping
 * their home row, and lays out their RecyclerView so rows exist. One instance per test owns what
 * it opened: bindPlayer() must run before a screen opens, and close() tears it all down. The
 * static helpers read back dialogs and toasts, and assetTags() makes every asset read the same
 * MediaMetadataRetriever tags.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the screen tests share: the services bound as Android binds them, screens opened from home, rows and menus. */
final class ScreenTests {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by setup(), kept so that close() can take each down in opening order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Stays null until bindPlayer(), in which case close() skips it.
     */
    ServiceController<AudioService> player;

    /** Binds a real AudioService for every bind, as Android hands it over (each track lasts 5 s), and the cache for its own. */
    AudioService bindPlayer() {
        // Every data source reports a 5000 ms duration and no preparation delay, so any URI can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        // Every bind of this component gets the binder of this one created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        // The cache the screens bind as well
        bindCache(new Intent(app, AudioCacheService.class));
        return player.get();
    }

    /** Binds a real AudioCacheService for the intent the screens bind it with. */
    AudioCacheService bindCache(Intent bind) {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered against this exact bind intent and its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.onBind(bind));
        return cache;
    }

    /** Closes the screens opened here, so their receivers don't hear the next test's services, then the player. */
    void close() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        if (player != null) player.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the player the next intent the app started, as Android would. */
    void deliver() {
        // Pops the oldest started intent and hands it over with startId 1; if nothing was started,
        // it passes null.
        player.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
    }

    /** Sets up an activity (closed in close()) and idles. */
    <T extends Activity> ActivityController<T> setup(Class<T> type, Intent intent) {
        // setup() takes the activity from create through resume until it is visible; it is tracked
        // for close() before idling.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller;
    }

    /** Taps the screen's row on the home screen and gives the intent it starts. */
    Intent fromHome(Class<? extends Activity> screen) {
        HomeActivity home = setup(HomeActivity.class, null).get();
        // The row is the class's position in R.array.home_screen_classes; a class missing from the
        // array gives -1.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(screen.getName());
        shadowOf(home.getListView()).performItemClick(row);
        // Returns the started intent without launching it; open() launches the screen with it.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens the screen from the home screen; the services it started on the way are dropped. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = setup(screen, fromHome(screen));
        // Drops services started while opening, so deliver() sees only those started afterwards.
        shadowOf(app).clearStartedServices();
        return controller;
    }

    /** The screen's list, laid out on a 480 x 800 screen. */
    static RecyclerView list(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measuring and then laying out in a 480 x 800 frame makes the RecyclerView create the row
        // views that getChildAt returns.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    static View row(Activity screen, int index) {
        // A child index equals a track index only while the list is unscrolled and the rows fit on
        // screen.
        return list(screen).getChildAt(index);
    }

    /** The screen's track at index, e.g. to point it elsewhere as if its track files array named it. */
    static AudioItem item(Activity screen, int index) {
        // Reads the adapter without any layout, so it works before rows exist.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    static void contextMenu(Activity screen, int index, String entry) {
        row(screen, index).performLongClick();
        // The long press must show an AlertDialog list; entries are matched on their toString().
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(entry)) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(entry + " not in the menu");
    }

    /** The shown fields of the dialog, each followed by '|'. */
    static String shown(Dialog dialog, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            TextView text = dialog.findViewById(id);
            // Fields that are not VISIBLE are left out, so the result holds only what the dialog
            // shows.
            if (text.getVisibility() == View.VISIBLE) shown.append(text.getText()).append('|');
        }
        return shown.toString();
    }

    /** Waits for a track info lookup if one runs, then gives what its dialog shows, field by field, and dismisses it. */
    static String trackInfoDialog(MetadataTask<?, ?> task) throws Exception {
        // A null task means no lookup is running; otherwise wait up to 10 s, then idle so the
        // result reaches the dialog.
        if (task != null) task.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = shown(dialog, R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text);
        dialog.dismiss();
        return shown;
    }

    /** The tags of the tone the missing screens' tests give their assets. */
    static final Object[] TONE_TAGS = {MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones",
            MediaMetadataRetriever.METADATA_KEY_YEAR, "2020", MediaMetadataRetriever.METADATA_KEY_GENRE, "Chimes",
            MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone"};

    /** Every asset's file holds these tags, each key followed by its value. */
    static void assetTags(Object... tags) {
        // Every file descriptor maps, whatever its offset, to the one source 'asset', so all asset
        // tracks share the tags added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Keys and values alternate; a key must be an Integer and a value a String, or the casts
        // throw.
        for (int i = 0; i < tags.length; i += 2) ShadowMediaMetadataRetriever.addMetadata("asset", (int) tags[i], (String) tags[i + 1]);
    }

    /** Asks a missing screen's helpers for a row's track info, waits for its lookup if one starts, and gives the dialog. */
    static String trackInfo(AudioActivity screen, int row) throws Exception {
        // Item id is the row and group id is 6, handed to onContextItemSelected as if picked from
        // that row's context menu.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        if (screen.pendingTask != null) screen.pendingTask.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title goes in bare; each other visible field follows as 'heading: text|', e.g.
        // 'Artist: Tone maker|'.
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText() + "|");
        // Parallel arrays: index i pairs a field's heading with its text.
        int[] headings = {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading};
        int[] texts = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < texts.length; i++) {
            String text = shown(dialog, texts[i]);
            if (!text.isEmpty()) shown.append(((TextView) dialog.findViewById(headings[i])).getText()).append(": ").append(text);
        }
        return shown.toString();
    }

    /** Asks a missing screen for track info with no track and gives the toast. */
    static String noTrackToast(AudioActivity screen) {
        // Showing this dialog with no lookup running brings up the failure toast the tests read.
        screen.showDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
