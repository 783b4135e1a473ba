/*
 * Tests AudioService the way a screen uses it. Setup starts it with a START intent, reaches the
 * instance through its ServiceBinder, and records every local broadcast as "ACTION extra". Tests
 * hand it a playlist of asset tracks and send play, pause, next, previous and stop through
 * onStartCommand. After each action the main looper is idled, so broadcasts and player callbacks
 * land before the asserts. ShadowMediaPlayer makes every track last five seconds, so advancing the
 * clock by 5 s finishes one. The last test plays a saved playlist through pending intents, with
 * the playlist manager loading it first.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playback service driven as a screen drives it: bound, handed a playlist, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.torbetix.nadadering.mobilelegendslengkap.extra.";
    private static final String BROADCAST = "com.torbetix.nadadering.mobilelegendslengkap.broadcast.";
    /**
     * Class the notification's content intent must open; the expander below is given it as owner.
     */
    private static final String OWNER = "com.torbetix.nadadering.mobilelegendslengkap.Audio442247";

    private final Context context = RuntimeEnvironment.getApplication();
    /** "STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED B", "ERROR message", ... */
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        // Every track lasts 5 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Each broadcast name is registered with its full prefix; the receiver cuts the prefix
        // back off.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        // Added so broadcasts carrying the default category still match, since a filter must list
        // every category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction().substring(BROADCAST.length());
                // STATE is tried first, then NOW_PLAYING_TEXT, then ERROR_MESSAGE, and the first
                // found is recorded; a broadcast with none, such as TRACK_CHANGED, is recorded by
                // its action alone.
                String extra = intent.getStringExtra(EXTRA + "STATE");
                if (extra == null) extra = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                if (extra == null) extra = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                received.add(extra != null ? action + " " + extra : action);
            }
        }, filter);

        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, context, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 0);
        // create runs onCreate only; the START intent goes to onBind below, not to onStartCommand.
        controller = Robolectric.buildService(AudioService.class, intent).create();
        // onBind returns a ServiceBinder whose serviceRef gives the running instance; this cast is
        // the unchecked one.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(intent)).serviceRef.get();
    }

    @After
    public void destroy() {
        // Destroys the service after each test, so its player ends with it.
        controller.destroy();
    }

    /** Screen 442247's playlist of its asset track under these titles (one file behind each). */
    private Playlist playlist(String... titles) {
        // Path and owner are set on the expander's fields after it is built from the context.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio442247/playlist_867437_245788_442247";
        expander.ownerClassName = OWNER;
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        // Every title maps to the same asset file, so only the titles tell the tracks apart.
        Arrays.fill(files, "track_1.wav");
        Arrays.fill(types, "asset");
        return expander.addTracks(files, titles, new String[titles.length], types).build();
    }

    private void give(Playlist playlist) {
        service.setPlaylist(playlist);
        // With start position 0 and autoplay off, the service waits for a play action instead of
        // starting on its own.
        service.startPosition = 0;
        service.setAutoPlay(false);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // A negative index leaves out TRACK_INDEX; pause, stop, next and previous are sent that
        // way.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the broadcasts and player callbacks of this action before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, -1);
    }

    @Test
    public void playsAnAssetTrackWithItsNotificationAndPausesAndResumes() {
        give(playlist("A", "B"));
        send(service.getPlayAction(), 1);

        // The order for play: track change, the new title, then Preparing before Playing, since
        // preparing completes on the looper.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), received);
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.hasTrack());
        assertEquals(5000, service.getDuration());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // getSavedIntent gives the intent held inside the notification's PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        service.seekTo(2000);
        send(service.getPauseAction());
        send(service.getPlayAction(), 1);
        // The sublist from index 4 skips the four play broadcasts; seekTo adds POSITION_CHANGED
        // before the pause.
        assertEquals(Arrays.asList("POSITION_CHANGED", "STATE_CHANGED Paused", "STATE_CHANGED Playing"),
                received.subList(4, received.size()));
        // Play on the same index resumes at 2000 ms instead of restarting the track.
        assertEquals(2000, service.getCurrentPosition());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // Stopping also removes the foreground notification.
        assertEquals(null, shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("A", "B", "C");
        give(playlist);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        send(service.getNextAction());
        // With ONE_TRACK, next keeps index 1.
        assertEquals(1, playlist.getCurrentIndex());
        // Five seconds finish the track, and it starts over at the same index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        send(service.getNextAction());
        // With ALL_TRACKS, next twice from 1 goes to 2, then wraps to 0; previous from 0 wraps
        // back to 2.
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        // With OFF, previous three times from 2 goes to 1, then 0, then stays at 0 instead of
        // wrapping.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // A finished track goes on to the next; after the last one the player stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, playlist.getCurrentIndex());
        // Ten more seconds finish track 1 and track 2 in turn; with no track after 2 the player
        // stops with the index left at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextFollowsTheShuffledOrderAndStopsAtItsEnd() {
        Playlist playlist = playlist("A", "B", "C");
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index and mode are set before shuffle; the test then needs only that next visits 0 and 2
        // in either order.
        playlist.shuffle();
        give(playlist);

        send(service.getPlayAction(), 1);
        send(service.getNextAction());
        int second = playlist.getCurrentIndex();
        send(service.getNextAction());
        // Compared as sets, since the shuffled order is random.
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), new HashSet<>(Arrays.asList(second, playlist.getCurrentIndex())));
        assertTrue(service.isPlaying());
        send(service.getNextAction());
        // A third next, past the end of the shuffled order, stops the player.
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedBroadcastsTheError() {
        Playlist playlist = playlist("A");
        // A file missing from the assets makes opening fail.
        playlist.getItem(0).uri = "missing.wav";
        give(playlist);
        send(service.getPlayAction(), 0);

        // The state goes to Stopped first, then the error names the track's title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play A"), received);
        assertTrue(service.isStopped());
    }

    /** The cache's play-when-downloaded intent, sent with no playlist in the service: the manager loads it first. */
    @Test
    public void aPlayIntentWithTheLoadIntentHasTheManagerLoadThePlaylist() throws Exception {
        // This expander is built from the playlist path and the screen's id string.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio442168/playlist_867437_245788_442168", "442168");
        // Remote addresses make the service stream; the media info provider answers for any
        // source, so nothing has to listen there.
        Playlist saved = expander.addTracks(new String[] {"http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3"},
                new String[] {"A", "B"}, new String[2], new String[] {"remote", "remote"}).build();
        // Saved under the file name the load intent below names.
        new Playlist.PlaylistLoader(saved).save(context, "Audio442168_playlist.json");

        Intent play = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio442168_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "B")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio442168_PlaylistManager.createLoadIntent(context, "Audio442168_playlist.json"), 0));
        // Sending the PendingIntent queues the play intent as a started service, which is read
        // back on the next line as Android would deliver it.
        PendingIntent.getService(context, 2, play, 0).send();
        // The service holds no playlist with this id, so it starts the load intent instead of
        // playing.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);

        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Run inline, the manager reads the saved file and hands the playlist to the service; idle
        // then lets playback of track 1 begin.
        Robolectric.buildService(Audio442168_PlaylistManager.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        // The loaded playlist keeps its id and index 1 from the play intent, and plays as a stream
        // titled B.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("B", service.getNowPlayingText());
    }
}
