/*
 * Runs File.delete on a background thread for the first path passed to execute and ignores any
 * further paths. The boolean outcome goes to the optional DeleteCallback on the main thread, and
 * false means nothing was deleted.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports the result there. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onComplete(result);
    }
}
