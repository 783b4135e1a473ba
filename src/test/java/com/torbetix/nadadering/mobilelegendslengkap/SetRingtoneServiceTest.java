/*
 * Starts SetRingtoneService with the extras a screen sends: a track, its asset folder and a
 * RingtoneManager sound type. It calls onHandleIntent directly and records each local broadcast as
 * its action, plus the error message when there is one. An asset track must become the system
 * default for that type, with the asset's exact bytes behind the URI. A stream must give a single
 * ERROR broadcast and leave the default unset.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** SetRingtoneService started with the intent a screen sends for a track of its playlist. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SERVICE = "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.";
    /**
     * The asset folder the track file names are resolved under.
     */
    private static final String FOLDER = "Audio442247/playlist_867437_245788_442247";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions with the SERVICE prefix removed, plus a space and the message when one is sent, e.g.
     * 'ERROR Unable to set Radio as a sound'.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String message = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                received.add(intent.getAction().substring(SERVICE.length()) + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    private void setAsSound(AudioItem item, int soundType) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", soundType);
        // Built with the intent but handled by a direct call, so the work finishes before the
        // looper delivers its broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads to the end in 8 KB chunks and closes the stream even if a read throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Test
    public void anAssetTrackBecomesTheDefaultNotificationSound() throws Exception {
        setAsSound(new AudioItem("track_1.wav", "A", "", AudioItem.Kind.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(Collections.singletonList("RINGTONE_SET"), received);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // Byte-for-byte check of the asset under FOLDER against what the content resolver serves
        // for the new default URI.
        assertArrayEquals(read(context.getAssets().open(FOLDER + "/track_1.wav")),
                read(context.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        // The server is up while the service runs and is closed by try-with-resources afterwards.
        try (TestHttpServer server = new TestHttpServer().serve("/live.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3})) {
            setAsSound(new AudioItem(server.url("/live.mp3"), "Radio", "", AudioItem.Kind.STREAM), RingtoneManager.TYPE_RINGTONE);
        }

        assertEquals(Collections.singletonList("ERROR Unable to set Radio as a sound"), received);
        // Null shows the refusal left no default ringtone behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
