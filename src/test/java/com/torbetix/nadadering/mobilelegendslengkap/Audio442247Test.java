/*
 * Tests the Audio442247 screen under Robolectric with both the playback service and the cache
 * service bound. runStartedServices routes each started intent: bind intents are skipped, player
 * and cache starts go to onStartCommand, and any other service is built fresh and run through
 * onHandleIntent. Static state is cleared before each test and AsyncTasks run inline, so queued
 * work has finished by the time a test asserts. The tests cover playback, repeat and shuffle,
 * sharing, track info for assets and streams, the download cache, setting sounds with the
 * permission steps, the menu without telephony, and an expandable playlist. For that last test,
 * subclasses replace two string arrays through getResources, and the static source field names the
 * remote list.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screen 442247 opened from the home screen, with the player and the cache bound as Android binds them. */
@RunWith(RobolectricTestRunner.class)
public class Audio442247Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The intents the screen binds the player and the cache with; Robolectric lists binds with the starts. */
    private final Intent playerBind = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, app, AudioService.class);
    /**
     * filterEquals compares action, data, type, component and categories but not extras, so any
     * start matching these fields is treated as the bind.
     */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    private final ScreenTests screens = new ScreenTests();
    /**
     * The controller is kept so tests reach the live service through get().
     */
    private ServiceController<AudioService> player;
    private AudioCacheService cache;

    @Before
    public void bindServices() {
        // Both are static and would carry receivers and maps over from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so a task is done when the call that executes it
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screens.bindPlayer();
        player = screens.player;
        // The same intent object is used later to recognise and skip this bind in the
        // started-service queue.
        cache = screens.bindCache(cacheBind);
    }

    @After
    public void close() {
        screens.close();
    }

    /** Runs each service the app started as Android would: the bound ones get the intent, the others handle it. */
    private void runStartedServices() throws Exception {
        // Idles first so that posted work which starts services has already queued its intents.
        idle();
        // The loop idles after each delivery, so a start caused by that delivery is already queued
        // when the next intent is read.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            // The component's class is loaded to choose a handler; asSubclass throws if it is not
            // a Service.
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            if (next.filterEquals(playerBind) || next.filterEquals(cacheBind)) {
                // These services already hold their binding, so the bind intent is not delivered
                // again.
                continue;
            } else if (type == AudioService.class) {
                player.get().onStartCommand(next, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(next, 0, 1);
            } else {
                // Only the expandable screen below starts its playlist manager.
                if (type == Audio442247_PlaylistManager.class) type = ExpandingManager.class;
                Service service = Robolectric.buildService(type, next).create().get();
                // onHandleIntent is called through reflection on the test thread, so its work is
                // done before the loop moves on.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, next));
            }
        }
    }

    /** Taps the screen's row on the home screen and starts what it asks for. */
    private ActivityController<Audio442247> open() throws Exception {
        ActivityController<Audio442247> screen = screens.setup(Audio442247.class, screens.fromHome(Audio442247.class));
        runStartedServices();
        return screen;
    }

    /** Long-presses a row and gives the entries of its context menu. */
    private static List<String> contextMenu(Activity screen, int index) {
        // The long-press opens the row's context menu as an AlertDialog, and each entry is read
        // back through toString.
        row(screen, index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItemAtPosition(i).toString());
        }
        return entries;
    }

    /** Long-presses a row, picks the context menu entry with that title and lets the screen act on it. */
    private static void contextMenu(Activity screen, int index, String entry) {
        ScreenTests.contextMenu(screen, index, entry);
        // Lets the screen act on the chosen entry before the caller asserts.
        idle();
    }

    /**
     * What the track info dialog shows, field by field. Android prepares the screen's managed dialog at
     * every show and Robolectric only when it creates it, so it is removed after each look.
     */
    private static String trackInfoDialog(Audio442247 screen) {
        idle();
        // The dialog is looked up by id among the screen's managed dialogs.
        Dialog dialog = shadowOf(screen).getDialogById(Audio442247.TRACK_INFO_DIALOG);
        // Judging by the assertions, each visible field's text is followed by '|' and hidden
        // fields are left out; for example, title, artist and description give "Track 1|Artist|A
        // short tone.|".
        String shown = shown(dialog, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text, R.id.description_text);
        // After removal, the next showDialog makes Robolectric create the dialog again, and so
        // prepare it with the current track.
        screen.removeDialog(Audio442247.TRACK_INFO_DIALOG);
        return shown;
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the given stream even if a read throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and only the n bytes actually read are
            // copied.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String titles(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each title ends with '|', so a two-track list gives "Track 1|Remote A|".
            titles.append(adapter.getItem(i).title).append('|');
        }
        return titles.toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPlaysWithTheControlsSharesAndKeepsItsStateAcrossRecreation() throws Exception {
        ActivityController<Audio442247> controller = open();
        Audio442247 screen = controller.get();
        assertEquals("Playlist 442247", screen.getTitle().toString());
        assertEquals("Live stream", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        // A plain playlist has no refresh item; the expandable one has it.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        row(screen, 0).performClick();
        runStartedServices();
        assertEquals("Track 1", text(screen, R.id.track_title));
        // Every track lasts 5 s, which shows as "0:05".
        assertEquals("0:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Track 2", text(screen, R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user-made change to 3000 ms seeks the player there, which shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, player.get().getCurrentPosition());
        assertEquals("0:03", text(screen, R.id.time_current));
        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());

        // Repeat one keeps the player on its track; shuffle is kept for the next visit.
        screen.findViewById(R.id.indicator_repeat).performClick();
        // One tap on the repeat indicator switches to repeating the current song, as the toast
        // says.
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Under repeat one, next stays on Track 2.
        screen.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Track 2", text(screen, R.id.track_title));
        // The menu item sets ALL_TRACKS on the player directly.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());

        // Sharing from row 0 names Track 1, not the track that is playing.
        contextMenu(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // The asset's tags come from the file in the playlist's folder.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Registered under "asset", the value the transform maps every file descriptor to.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextMenu(screen, 0, "Track info");
        // Album and stream fields are hidden for this asset, so they are absent from the string.
        assertEquals("Track 1|Artist|A short tone.|", trackInfoDialog(screen));

        controller.recreate();
        // The recreated screen binds again; its starts are drained before its views are read.
        runStartedServices();
        screen = controller.get();
        // The restored screen shows the track the service is still playing.
        assertEquals("Track 2", text(screen, R.id.track_title));
        // Android shows the restored screen's managed dialog again; Robolectric leaves that to the test.
        screen.showDialog(Audio442247.TRACK_INFO_DIALOG);
        // The dialog still describes Track 1 after recreation.
        assertEquals("Track 1|Artist|A short tone.|", trackInfoDialog(screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatisticsAndAStreamWithoutThemIsNotAskedAgain() throws Exception {
        Audio442247 screen = open().get();
        // Traced through the assertion below: 5 current, 1 online, 9 peak, 100 max, 4 unique, 128
        // kbps, then the song.
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html",
                "<html><body>5,1,9,100,4,128,Song</body></html>".getBytes(StandardCharsets.UTF_8))) {
            item(screen, 3).uri = server.url("/stream");
            contextMenu(screen, 3, "Track info");
            // The song follows the stream title after a blank line, and the statistics fill the
            // stream field.
            assertEquals("Live stream\n\nSong|Status: online\nCurrent listeners: 5 (4 unique)\nPeak listeners: 9\n"
                    + "Max listeners: 100\nBitrate: 128 kbps|A live stream from the server.|", trackInfoDialog(screen));
        }

        // A stream whose server has no status page is not asked again, even once the page is there.
        try (TestHttpServer server = new TestHttpServer()) {
            item(screen, 3).uri = server.url("/stream");
            contextMenu(screen, 3, "Track info");
            // With no status page there is no stream field; only the title and description remain.
            assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen));
            server.serve("/7.html", 200, "text/html", "5,1,9,100,4,128,Song".getBytes(StandardCharsets.UTF_8));
            contextMenu(screen, 3, "Track info");
            // The page now exists, yet the result is the same, because the failed stream is not
            // asked again.
            assertEquals("Live stream|A live stream from the server.|", trackInfoDialog(screen));
        }

        // An asset that can't be opened still shows the track's own title and description.
        item(screen, 1).uri = "missing.wav";
        contextMenu(screen, 1, "Track info");
        // Only the track's own title and description appear, with no artist.
        assertEquals("Track 2|A short 660 Hz tone.|", trackInfoDialog(screen));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndPlayedDeletedAndSavedInTheCache() throws Exception {
        // Five bytes, compared byte for byte with the cached file below.
        byte[] sound = {1, 2, 3, 4, 5};
        try (TestHttpServer server = new TestHttpServer().serve("/remote.wav", 200, "audio/wav", sound)) {
            Audio442247 screen = open().get();
            String url = server.url("/remote.wav");
            item(screen, 2).uri = url;
            // A remote row offers both download entries.
            assertTrue(contextMenu(screen, 2).containsAll(Arrays.asList("Download and play", "Download")));
            contextMenu(screen, 2, "Download and play");
            // Draining the queue runs the cache download and the player start in turn.
            runStartedServices();
            // getPath gives where the cache keeps the file for this URL.
            File file = new File(cache.getPath(url));
            assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
            assertTrue(cache.isStored(url));
            assertEquals("Remote track", text(screen, R.id.track_title));
            assertTrue(player.get().isPlaying());
            // The player plays the cached file, not a stream of the URL.
            assertFalse(player.get().isStreaming());

            contextMenu(screen, 2, "Delete from the cache");
            // Deletion goes through the cache service, which removes both the file and its stored
            // mark.
            runStartedServices();
            assertFalse(file.exists());
            assertFalse(cache.isStored(url));

            contextMenu(screen, 2, "Download");
            runStartedServices();
            assertTrue(cache.isStored(url));
        }
    }

    /** Clicks a button of the screen's latest dialog after checking its message. */
    private static void answer(String message, int button) {
        // The cast fails with ClassCastException if the latest dialog is not a support
        // AlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Answers the screen's last permission request as Android does, with the storage permission granted or not. */
    private void answerPermissionRequest(Audio442247 screen, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granting before the result is dispatched makes the app's permission state agree with the
        // result the screen receives.
        if (granted) shadowOf(app).grantPermissions(request.requestedPermissions);
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Dispatched under the key Android uses for permission requests, so the screen handles it
        // as a permission result, with granted or denied per permission.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
        idle();
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package: MODE_ERRORED denies access, and
        // MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void settingASoundTakesThePermissionStepsAndALiveStreamIsRefused() throws Exception {
        // The test starts without write settings access, so the first set request takes the
        // settings path.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio442247 screen = open().get();

        // Without write settings access the screen explains, then opens the system settings for the app;
        // back from there with access, it asks for storage, which is refused here.
        contextMenu(screen, 1, "Set as notification sound");
        answer("Permission to modify system settings is needed to set this sound.", DialogInterface.BUTTON_POSITIVE);
        // The settings screen is opened for a result, so the screen resumes its request when the
        // result comes back.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Access is granted while the settings screen is "open", before its result is delivered.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerPermissionRequest(screen, false);
        // With storage refused, no service is started.
        assertNull(shadowOf(app).peekNextStartedService());

        // Asked again, the screen first says why; granted, the track becomes the alarm sound.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Because the rationale flag is set, the screen explains before it asks.
        contextMenu(screen, 1, "Set as alarm sound");
        answer("Storage permission is needed to save the sound file.", DialogInterface.BUTTON_POSITIVE);
        answerPermissionRequest(screen, true);
        runStartedServices();
        // The sound file behind the default alarm URI has the same bytes as the track's asset.
        assertArrayEquals(read(app.getAssets().open("Audio442247/playlist_867437_245788_442247/track_2.wav")),
                read(app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))));

        contextMenu(screen, 3, "Set as ringtone");
        // The stream is refused with a toast; nothing is started and the ringtone stays unset.
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutTelephonyTheMenuHasNoRingtoneItem() throws Exception {
        // A phone type of none is what removes the ringtone entry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio442247 screen = open().get();
        // The entries stay in this order.
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                contextMenu(screen, 0));
    }

    /** Where the expandable track of the screen below finds its list. */
    static String source;

    /** The four track arrays of screen 442247 with one asset and an expandable list at source. */
    private static Resources expandable(Resources resources) {
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Tracks pair with their types by index: a local asset first, then the list at
                // source.
                if (id == R.array.Audio442247_track_files) return new String[] {"track_1.wav", source};
                if (id == R.array.Audio442247_track_types) return new String[] {"asset", "expandable"};
                // All other arrays come from the real resources.
                return super.getStringArray(id);
            }
        };
    }

    /** Screen 442247 as it is with an expandable playlist. */
    public static class ExpandableScreen extends Audio442247 {
        /**
         * Built once, so every call on the screen sees the same replaced arrays.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) resources = expandable(super.getResources());
            return resources;
        }
    }

    /** Its playlist manager, which reads the same arrays. */
    public static class ExpandingManager extends Audio442247_PlaylistManager {
        @Override
        public Resources getResources() {
            // A new wrapper is made on every call; each one reads the current source.
            return expandable(super.getResources());
        }
    }

    private static byte[] list(String title) {
        return ("{\"tracks\": [{\"uri\": \"http://127.0.0.1/a.wav\", \"title\": \"" + title + "\"}]}")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void anExpandablePlaylistIsExpandedSavedRefreshedAndLoadedThroughItsManager() throws Exception {
        try (TestHttpServer server = new TestHttpServer().serve("/v1.json", 200, "application/json", list("Remote A"))
                .serve("/v2.json", 200, "application/json", list("Remote B"))) {
            // First visit: no saved list, so the manager expands the arrays and saves the result.
            source = server.url("/v1.json");
            // Built directly rather than from the home screen, so the subclass's resources are
            // used from the start.
            ActivityController<ExpandableScreen> first = Robolectric.buildActivity(ExpandableScreen.class).setup();
            runStartedServices();
            // The expanded list keeps the asset and replaces the expandable entry with the remote
            // track.
            assertEquals("Track 1|Remote A|", titles(first.get()));
            assertNotNull(shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh));
            // Plays the remote track, so the refresh below has a current index to keep.
            row(first.get(), 1).performClick();
            runStartedServices();

            // The refreshed list reaches the player on the track it plays.
            source = server.url("/v2.json");
            shadowOf(first.get()).clickMenuItem(R.id.refresh);
            runStartedServices();
            assertEquals("Track 1|Remote B|", titles(first.get()));
            // The player keeps index 1 after the refresh.
            assertEquals(1, player.get().getPlaylist().getCurrentIndex());
            // The full shutdown ensures the second visit builds a new screen.
            first.pause().stop().destroy();
            runStartedServices();

            // Within a day the saved list is loaded as it is.
            source = server.url("/v1.json");
            // source points at v1 again, but Remote B appears, so the saved list is loaded instead
            // of being fetched.
            ActivityController<ExpandableScreen> second = Robolectric.buildActivity(ExpandableScreen.class).setup();
            runStartedServices();
            assertEquals("Track 1|Remote B|", titles(second.get()));
        }
    }
}
