/*
 * Work runs on the IntentService worker thread, one intent at a time. onHandleIntent checks the
 * intent, then store() picks the folder and media-store flag from the sound type, finds the
 * track's bytes (asset, cache or a temporary download) and writes them either through the media
 * store on Android 10 and later or as a file in the public folder. The content URI that store()
 * returns is what RingtoneManager is given. Any IOException along the way ends in the same error
 * broadcast that a live stream gets.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder of that sound type, enters it in the media store and sets it with RingtoneManager. Replies
 * with the local broadcast RINGTONE_SET, or ERROR with a message. A live stream can't be stored, so
 * it is refused.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The track to set; the service expects an AudioItem parcelable here.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM";
    /**
     * The asset folder used to open an asset track; ignored for other tracks.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ constant; TYPE_RINGTONE when absent.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE";

    // Broadcasts produced by this Service
    public static final String RINGTONE_SET_BROADCAST = "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET";
    /**
     * Carries EXTRA_ERROR_MESSAGE with a readable message.
     */
    public static final String ERROR_BROADCAST = "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE";

    /**
     * Names the worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is treated like a missing item and answered with the invalid-parameters
        // error.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        // Checked before any storage or network work.
        if (item.type.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_sound, item.title));
            return;
        }
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            // Runs only after the sound is stored, so the default never points at a URI that
            // failed to be written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(RINGTONE_SET_BROADCAST));
        } catch (IOException e) {
            // Every storage or download failure reaches the client as the same message naming the
            // track.
            e.printStackTrace();
            broadcastError(getString(R.string.unable_to_set_sound, item.title));
        }
    }

    /**
     * The track comes from the assets (under the playlist's folder), from the audio cache, or is
     * downloaded; its media store entry is marked as a sound of the given type.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String fileName = new File(Uri.parse(item.uri).getPath()).getName();
        // Ringtone is the fallback, so any type other than notification or alarm is stored and
        // flagged as a ringtone.
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(column, true);
        // Derived from the extension, e.g. "tone.mp3" gives "audio/mpeg"; an unknown extension
        // gives null and the column is left for the media store to fill.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }

        // Non-null only when this call downloaded the file, so the cleanup in finally deletes the
        // temporary copy and never the audio cache's own file.
        File download = null;
        InputStream in;
        // The folder is joined in front of the asset name, e.g. "sounds" and "a.wav" give
        // "sounds/a.wav"; a null or empty folder opens the name as it stands.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            String path = AudioService.getCachedPath(item);
            // Not cached, so the track is downloaded into the app's cache directory under the same
            // file name and read from there.
            if (path == null) {
                download = new File(getCacheDir(), fileName);
                HttpDownloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), null);
                path = download.getPath();
            }
            in = new FileInputStream(path);
        }
        // From here on, the input stream is always closed and any temporary download deleted,
        // whether storing succeeds or throws.
        try {
            ContentResolver resolver = getContentResolver();
            // From Android 10, files go in through the media store: the row is inserted first,
            // with RELATIVE_PATH placing it in the shared folder, and then the bytes are written
            // to the returned URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            // Before Android 10, the file is written straight into the public folder and then
            // registered by its path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, fileName);
            // FileOutputStream replaces any file of the same name already in that folder.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
            // Looks for a media-store row already pointing at this path, so that setting the same
            // sound again updates that row instead of adding a duplicate.
            Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Reuses the existing row's id, and its values are refreshed with this
                        // type's flag.
                        Uri existing = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                        resolver.update(existing, values, null, null);
                        return existing;
                    }
                } finally {
                    cursor.close();
                }
            }
            // No row yet for this path, so a new one is added.
            Uri inserted = resolver.insert(contentUri, values);
            if (inserted == null) {
                throw new IOException("The media store did not take " + fileName);
            }
            return inserted;
        } finally {
            // copy has already closed the output stream, so only the input is closed here.
            in.close();
            if (download != null) {
                download.delete();
            }
        }
    }

    /**
     * Streams in 8 KB chunks until read returns -1. out is always closed, even on failure, but in
     * is not; the caller owns the input stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private void broadcastError(String message) {
        broadcast(new Intent(ERROR_BROADCAST).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // An IntentFilter only matches an intent whose categories it all lists, so a receiver of
        // these broadcasts must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivered only inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
