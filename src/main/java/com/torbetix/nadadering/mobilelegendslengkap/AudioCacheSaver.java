/*
 * Persists a registered audio cache map to a private file by Java serialization on a worker
 * thread. It also holds helpers that the loader and updater share: write, reply and
 * enterForeground. onCreate enters the foreground before any request is handled. onHandleIntent
 * then looks up the map by file name in AudioCacheService, writes it and broadcasts the outcome.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to that file in the
 * app's files dir, and answers with SAVED, CANCELLED (nothing registered) or ERROR, each carrying
 * the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Names both the file in the files dir and the key the map is registered under in
     * AudioCacheService.
     */
    static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onHandleIntent, so the notification is up before any file
        // work starts.
        enterForeground(this);
    }

    /** Started with startForegroundService, so from API 26 the service must show a notification. */
    static void enterForeground(Service service) {
        // Below API 26 nothing is shown, and the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces whatever the file held before.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE))) {
            // The HashMap copy is taken at this moment, so the service can keep changing the live
            // concurrent map during the write. The file then holds a plain Map, which
            // AudioCacheLoader.read casts back.
            out.writeObject(new HashMap<>(cacheMap.items));
        }
    }

    /** Sends action with the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // The category lets receivers whose filters name CATEGORY_DEFAULT match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a receiver can tell which request a reply
        // answers by FILENAME or any other extra it set.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);

        // Nothing is registered under this name, so there is nothing to write. The file on disk is
        // left as it was.
        if (cacheMap == null) {
            reply(this, "com.torbetix.nadadering.mobilelegendslengkap.AudioCacheSaver.broadcast.CANCELLED", intent);
            return;
        }

        try {
            write(this, fileName, cacheMap);
            reply(this, "com.torbetix.nadadering.mobilelegendslengkap.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply(this, "com.torbetix.nadadering.mobilelegendslengkap.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }
}
