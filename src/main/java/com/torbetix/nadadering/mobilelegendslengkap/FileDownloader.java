/*
 * Runs file downloads as an IntentService and reports their progress and outcome through local
 * broadcasts. Download intents are queued and handled one at a time on the worker thread in
 * onHandleIntent. That method resolves the target file, holds a Wi-Fi lock and hands the transfer
 * to HttpDownloader with a ProgressTracker, which turns progress callbacks into PROGRESS
 * broadcasts. Cancel intents are handled on the main thread in onStartCommand, which sets volatile
 * flags that the worker and the tracker read. Broadcasts copy the extras of the request intent and
 * then add their own keys.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.action.CANCEL";
    public static final String BROADCAST_PROGRESS = "com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.torbetix.nadadering.mobilelegendslengkap.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI = "com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE";
    public static final String EXTRA_TO_PATH = "com.torbetix.nadadering.mobilelegendslengkap.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.torbetix.nadadering.mobilelegendslengkap.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torbetix.nadadering.mobilelegendslengkap.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.torbetix.nadadering.mobilelegendslengkap.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.torbetix.nadadering.mobilelegendslengkap.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.torbetix.nadadering.mobilelegendslengkap.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.torbetix.nadadering.mobilelegendslengkap.extra.OVERWRITE";

    /**
     * Obtained in onCreate; the send methods and the tracker all broadcast through it, so nothing
     * can broadcast before the service is created.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written from the main thread (by a cancel request or onDestroy) and read on the worker
     * thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the download being handled. They are written by onHandleIntent and
     * compared against incoming cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Tracker of the current download, replaced for each new one. The cancel paths set its own
     * flag so that its next onProgress call returns true.
     */
    ProgressTracker progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging both the service and the tracker lets a transfer still running on the worker
        // thread learn of the shutdown at its next progress callback.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // Only cancel actions are inspected here. Every intent still reaches super, so
        // IntentService queues it for onHandleIntent.
        if (intent != null && (action = intent.getAction()) != null && action.equals(ACTION_CANCEL)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            // A cancel request older than the current download does not apply to it
            boolean valid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

            // A cancel with no URI matches any download. Otherwise the URI must be non-empty and
            // equal the current one. Example: if the current timestamp is 500, a cancel stamped
            // 400 is ignored, while one stamped 600 or 0 applies.
            if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid)) {
                this.cancelled = true;
                if (this.progressListener != null) {
                    this.progressListener.cancelled = true;
                }
                // The broadcast carries the service's current URI, not the one in the cancel
                // intent.
                sendCancelled(this.fromUri, intent);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and carry no download to run.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields so onStartCommand, running on the main thread, can match cancel
        // requests against this download.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.fromUri != null && toPath != null) {
            File toFile = download(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins over success: if the flag is set, the result is reported as
            // cancelled even when download returned a file.
            if (this.cancelled) {
                sendCancelled(this.fromUri, intent);
            } else if (toFile != null) {
                // When download returns null, its error broadcast has already gone out, so nothing
                // more is sent here.
                sendDownloaded(new File(toFile.getAbsolutePath()), intent);
            }
        } else {
            // A missing URI or target path is reported as an error without any download attempt.
            sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the file written, or the existing file when overwriting is off, or null after an I/O
     * failure that has already been broadcast as an error. If no filename can be derived it throws
     * IllegalArgumentException, which is not caught here.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent srcIntent) {
        File toFile = null;

        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, (String)null, (String)null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }

            // With overwrite off, an existing file counts as done: no request is made, and
            // onHandleIntent reports it as downloaded.
            if (!overwrite && file.exists()) {
                toFile = file;
            } else {
                WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService("wifi");
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wl != null) {
                        // The lock is not reference-counted, so the single release in finally
                        // frees it completely.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If acquiring is unsupported, the download still goes ahead without
                            // the lock.
                            e.printStackTrace();
                        }
                    }

                    // DOWNLOADING is sent before the transfer starts and carries the resolved
                    // absolute target path.
                    sendDownloading(fromUri, new File(file.getAbsolutePath()), srcIntent);
                    // The tracker gets its own copy of the request intent. Its totalBytes stays 0
                    // until the downloader sets it.
                    this.progressListener = new ProgressTracker(fromUri, new Intent(srcIntent));
                    HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
                    toFile = file;
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O failure toFile stays null, and the exception's message is
                    // broadcast as the error.
                    sendError(fromUri, e.getMessage(), srcIntent);
                } finally {
                    // The isHeld check covers the case where acquire threw and the lock was never
                    // taken.
                    if (wl != null && wl.isHeld()) {
                        wl.release();
                    }
                }
            }
        }

        return toFile;
    }

    private void sendDownloading(String fromUri, File toFile, Intent srcIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
            // Request extras are copied first, so the keys put after them override any values
            // stored under the same names.
            broadcastIntent.putExtras(srcIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(File toFile, Intent srcIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
            broadcastIntent.putExtras(srcIntent.getExtras());
        }

        // Uses the field rather than a parameter, so the broadcast carries the URI of the download
        // being handled.
        broadcastIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent srcIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
            broadcastIntent.putExtras(srcIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // Error messages come either from a string resource or from an IOException; the latter may
        // be null.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelled(String fromUri, Intent srcIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
            broadcastIntent.putExtras(srcIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts and carries a cancel flag that the
     * service sets.
     */
    private final class ProgressTracker implements HttpDownloader.ProgressListener {
        private String sourceUri;
        private Intent sourceIntent;
        boolean cancelled;
        private long totalBytes;

        ProgressTracker(String sourceUri, Intent sourceIntent) {
            this.sourceUri = sourceUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Five percent of the total, but at least 2097152. Example: a total of 100,000,000
            // gives 5,000,000; a total of 10,000,000 gives 500,000, so 2097152 is used; an unset
            // total of 0 also gives 2097152.
            return Math.max((int)((double)this.totalBytes * 0.05D), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesSoFar) {
            // Once cancelled, no further progress is broadcast.
            if (!this.cancelled) {
                String sourceUri = this.sourceUri;
                long totalBytes = this.totalBytes;
                Intent sourceIntent = this.sourceIntent;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                if (sourceIntent != null) {
                    broadcastIntent.putExtras(sourceIntent.getExtras());
                }

                broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, sourceUri);
                broadcastIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, bytesSoFar);
                broadcastIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }

            // The return value reports the cancellation back to the downloader.
            return this.cancelled;
        }
    }
}
