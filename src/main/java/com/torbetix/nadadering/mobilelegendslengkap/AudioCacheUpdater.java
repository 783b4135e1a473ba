/*
 * Records one finished download in a named cache file on a worker thread. It picks that file's map
 * (the registered one, else the one read from disk, else a new one), marks the key downloaded at
 * the path, and saves the map with AudioCacheSaver.write. It shares read, write, reply and the
 * foreground notification with the loader and saver, and answers with the request's extras.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, else the one saved in that file (or a new one), gets KEY
 * marked downloaded at PATH and is written back. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shows the same foreground notification as AudioCacheSaver before any request is handled.
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.KEY");
        String path = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PATH");

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            if (cacheMap == null) {
                // If there is no file yet, a fresh map is used, so the first recorded download
                // creates the file. A read failure jumps to ERROR without writing.
                cacheMap = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
            }

            // If the registered map is used, its statusListener hears the DOWNLOADED change. A map
            // read from the file or made new has no listener.
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            // The whole map is written, replacing the file's previous contents.
            AudioCacheSaver.write(this, fileName, cacheMap);
            AudioCacheSaver.reply(this, "com.torbetix.nadadering.mobilelegendslengkap.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            AudioCacheSaver.reply(this, "com.torbetix.nadadering.mobilelegendslengkap.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
