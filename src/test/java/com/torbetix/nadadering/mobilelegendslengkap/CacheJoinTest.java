/*
 * Opens each listed screen from the home screen's list while both the player and the cache service
 * are bound, then downloads one cacheable track from a local HTTP server through that row's
 * long-press menu. bindServices clears static singletons and registers both binders before any
 * screen binds. Robolectric runs no started service, so runStartedServices pumps the main looper
 * and hands each started intent to the right service instance itself. The test checks that the
 * cached bytes match what the server sent, that the cache reports the URL as stored, and that the
 * menu then offers deletion.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each existing screen, opened from the home screen with the cache bound, downloads its remote track from the row menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJoinTest {
    /**
     * The "{0}" name pattern labels each run with the screen's simple class name, so a failure
     * names the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> type : new Class<?>[] {Audio442189.class, Audio442198.class, Audio442215.class, Audio442217.class,
                Audio442325.class, Audio442326.class, Audio442330.class, Audio442485.class, Audio442486.class,
                Audio442487.class, Audio442495.class, Audio442501.class, Audio442503.class, Audio442504.class,
                Audio442505.class}) {
            // The first element only feeds the run's label; the constructor ignores it.
            screens.add(new Object[] {type.getSimpleName(), type});
        }
        return screens;
    }

    private final Class<? extends Activity> type;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric hands this binder to a bindService call only when the intent matches this one,
     * so the action and the component must match what the screens bind with.
     */
    private final Intent playerBind = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    private ServiceController<AudioService> player;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> screen;

    public CacheJoinTest(String name, Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void bindServices() {
        // Clears the LocalBroadcastManager singleton so receivers registered in an earlier
        // parameterised run, against an earlier Application, are not kept for this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Resets AudioCacheService's static cacheRegistry so state left by a previous run cannot
        // reach this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Reports external storage as mounted so code that checks the storage state before writing
        // goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their work is done before the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The controller is kept, not just the service, so destroy can end the player's lifecycle
        // after the test.
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playerBind,
                new ComponentName(app, AudioService.class), player.get().onBind(playerBind));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
    }

    @After
    public void destroy() {
        // screen is still null if the test failed before the screen was built; pause, stop and
        // destroy follow the normal lifecycle order.
        if (screen != null) screen.pause().stop().destroy();
        player.destroy();
    }

    /** Runs each service the app started as Android would: the bound ones get the intent, the others handle it. */
    private void runStartedServices() {
        // Idling first runs posted work, such as bind callbacks, that may queue the first started
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled after each intent, so services started by a handled intent are also
        // picked up; the loop ends when the queue is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // Starts that match the bind intents are skipped because those services are already
            // running and bound.
            if (next.filterEquals(playerBind) || next.filterEquals(cacheBind)) continue;
            // The player and the cache get their commands on the bound instances, so the state the
            // screen sees changes too.
            if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.get().onStartCommand(next, 0, 1);
            } else if (next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else {
                // Any other service is built fresh and its onHandleIntent is called by reflection,
                // so its work finishes on the test thread before the loop goes on.
                Service service = Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                        next.getComponent().getClassName()).asSubclass(Service.class), next).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, next));
            }
        }
    }

    /** Long-presses a row and gives the entries of its context menu. */
    private static List<String> rowMenu(RecyclerView recycler, int row) {
        // getChildAt only works after the recycler has been laid out; the long press opens the
        // row's menu dialog.
        recycler.getChildAt(row).performLongClick();
        // Assumes the newest dialog is the menu this long press just opened.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) entries.add(menu.getItemAtPosition(i).toString());
        return entries;
    }

    @Test
    public void theRemoteTracksRowMenuDownloadsItIntoTheCache() throws Exception {
        byte[] sound = {1, 2, 3, 4, 5};
        try (TestHttpServer server = new TestHttpServer().serve("/remote.wav", 200, "audio/wav", sound)) {
            Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // The home list's row for a screen is the position of its class name in
            // home_screen_classes.
            int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(type.getName());
            shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(row);
            // Passing the intent the home screen started gives the screen the extras it was
            // launched with.
            screen = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
            // Dispatches the starts made while the screen was being set up.
            runStartedServices();

            RecyclerView recycler = screen.get().findViewById(R.id.recycler);
            // Without measure and layout the RecyclerView creates no child views to long-press;
            // 480 by 800 is room for the rows.
            recycler.measure(0, 0);
            recycler.layout(0, 0, 480, 800);
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            // Scans for the first cacheable item.
            int remote = 0;
            while (!adapter.getItem(remote).isCacheable()) remote++;
            String url = server.url("/remote.wav");
            // Points the chosen item at the local server so the download reaches it.
            adapter.getItem(remote).uri = url;

            List<String> entries = rowMenu(recycler, remote);
            assertTrue(entries.toString(), entries.contains("Download"));
            // Clicks the Download entry by its position in the menu.
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entries.indexOf("Download"));
            // Runs the download the menu started and anything it starts in turn.
            runStartedServices();

            // The file at the cache's path for this URL must hold exactly the five bytes the
            // server sent.
            assertArrayEquals(sound, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
            assertTrue(cache.isStored(url));
            // The bound cache tells the menu the file is stored now
            assertTrue(rowMenu(recycler, remote).contains("Delete from the cache"));
        }
    }
}
