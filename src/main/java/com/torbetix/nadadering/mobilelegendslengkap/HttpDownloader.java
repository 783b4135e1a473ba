/*
 * Streams one HTTP GET response into a file in 8 KB chunks. download() rejects any status but 200
 * and any MIME type on the caller's unacceptable list. It then reports the announced length,
 * creates the target's folder and copies while the ProgressListener hears of progress and may halt
 * the copy. The connection is always disconnected, and once opened both streams are always closed,
 * on failure as well.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL into a file over HTTP, reporting progress to a listener that can stop it. */
public final class HttpDownloader {

    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);
    }

    private HttpDownloader() {
    }

    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and compares ignoring case, so "Audio/MPEG; charset=x" is
                // checked as "Audio/MPEG" against each entry.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            if (listener != null) {
                // getContentLength gives -1 when the server sends no length, so the listener must
                // cope with -1.
                listener.setTotalBytes(connection.getContentLength());
            }
            File parent = toFile.getParentFile();
            // An existing folder passes; a missing one that mkdirs cannot make aborts before any
            // file is opened.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Unable to create " + parent);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports once at least the threshold has been written since the last report.
                    // With a threshold of 65536 and full 8192-byte reads, every eighth read
                    // reports, at 65536, 131072 and so on.
                    if (listener != null && total - reported >= listener.getUpdateThreshold()) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            // Stopping leaves the partial file in place; the finally blocks still
                            // close both streams and disconnect.
                            return;
                        }
                    }
                }
                // A final report covers the tail below the threshold, so the listener sees the
                // full total; its return value no longer matters because copying is over.
                if (listener != null && total != reported) {
                    listener.onProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
