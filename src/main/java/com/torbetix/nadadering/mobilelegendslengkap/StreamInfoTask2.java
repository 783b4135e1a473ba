/*
 * doInBackground fetches and parses the status page, keeping the URL and any failure code in
 * fields, and onPostExecute then reports them to the listener. Those fields carry state from the
 * background step to the callback, so they belong to one run of the task. Every path hands the
 * listener a TrackInfo2, never null.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's server statistics. It asks the stream's server for the Shoutcast status page
 * "/7.html" (the page the screens' saved "LastBad7Html" is named after), a plain public format whose
 * one line "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * holds just the fields the screens show.
 * On failure the listener gets onError(url, code), then TrackInfo2.empty(): code -3 when the server
 * answers with an error status and -1 when the URL or the page is not a status page (both mean the
 * stream has no statistics to read), -2 when the server could not be reached.
 */
public class StreamInfoTask2 extends MetadataTask<String, TrackInfo2> {

    /**
     * onResolved is always called; onError comes just before it only when something failed.
     */
    public interface DownloadListener {
        void onResolved(TrackInfo2 trackInfo);

        void onError(String url, int code);
    }

    private final DownloadListener listener;
    /**
     * Saved so onError can name the stream that failed.
     */
    private String url;
    /**
     * 0 means success; every failure path sets it to a nonzero code.
     */
    private int errorCode;

    public StreamInfoTask2(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        url = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                // Shoutcast answers browsers only with the page; other clients get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200, e.g. 404, ends the run here without reading a body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return TrackInfo2.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
                in.close();
                // The whole body is decoded as UTF-8 before parsing. parse throws
                // IllegalArgumentException for a page it can't read, which is caught below as code
                // -1; the finally still disconnects first.
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException | IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException, so a non-numeric field also
            // lands here.
            errorCode = -1;
        } catch (IOException e) {
            // Covers failures to connect and errors while reading the body.
            errorCode = -2;
        }
        return TrackInfo2.empty();
    }

    private TrackInfo2 parse(String page) {
        // Strips tags first, then splits into at most 7 parts so commas in the song title survive.
        // For example, "<body>3,1,10,100,5,128,Song, Title</body>" gives "Song, Title" as
        // values[6].
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven comma-separated parts means the page is not a status line.
        if (values.length < 7) {
            throw new IllegalArgumentException("Not a status page: " + page);
        }
        TrackInfo2 info = new TrackInfo2();
        // Each numeric field is trimmed before parsing; a non-number throws NumberFormatException.
        info.currentListeners = Integer.parseInt(values[0].trim());
        info.status = Integer.parseInt(values[1].trim());
        info.peakListeners = Integer.parseInt(values[2].trim());
        info.maxListeners = Integer.parseInt(values[3].trim());
        info.uniqueListeners = Integer.parseInt(values[4].trim());
        info.bitrate = Integer.parseInt(values[5].trim());
        info.songTitle = values[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        // onError goes first, so the listener has saved the failed URL before it gets the empty
        // result.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onResolved(trackInfo);
    }
}
