/*
 * Loads a saved audio cache index from the app's private files on a worker thread, registers it
 * with AudioCacheService and answers by local broadcast. onHandleIntent resolves the file from the
 * request, read deserializes the map, and AudioCacheSaver.reply sends the outcome back with every
 * extra of the request. AudioCacheUpdater also uses read when no map is registered under a file
 * name.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache map saved in FILENAME (app's files dir), registers it under that name with
 * AudioCacheService.registerCache and answers LOADED; FILE_NOT_FOUND or ERROR otherwise. Replies
 * carry the request's extras, MERGE_AND_DELETE among them, which tells AudioCacheService to merge
 * the map into its current one and delete the file.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        // The map gets no delete listener. The stream's entries are copied into its own concurrent
        // items, so the result never holds the plain map that was written.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            // The cast is unchecked, so the file's contents are not checked against String keys
            // and CacheItem values here.
            cacheMap.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // A request without the extra gets the same FILE_NOT_FOUND reply as a name with no file.
        // getFileStreamPath resolves the name in the same files dir that openFileInput reads.
        File file = fileName != null ? getFileStreamPath(fileName) : null;

        if (file == null || !file.exists()) {
            AudioCacheSaver.reply(this, "com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        }

        try {
            // The map is registered before LOADED is sent, so a receiver of LOADED can already
            // fetch it by name. A failed read registers nothing and answers ERROR.
            AudioCacheService.registerCache(fileName, read(this, fileName));
            AudioCacheSaver.reply(this, "com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            AudioCacheSaver.reply(this, "com.torbetix.nadadering.mobilelegendslengkap.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }
}
