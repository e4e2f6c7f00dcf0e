/*
 * Streams an HTTP response body into a local file in 8 KB chunks. A cancel flag is checked between
 * chunks. A reply other than 200, or one with a listed content type, is refused before any file is
 * opened. download() wraps the private fetch and deletes the target whenever the status is not OK.
 * run() adds the callback reports on top of download(), so a subclass built with a null callback
 * must call download() directly. onProgress is a hook for subclasses.
 */
package com.renletix.djrmxttdonate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches a URL over HTTP into a file. start() runs the fetch on its own thread and reports to
 * the Callback; download() runs it on the caller's thread. A file left by a fetch that did not
 * end OK is deleted.
 */
public class Downloader implements Runnable {

    public interface Callback {
        void onComplete(DownloadResult result);

        /**
         * Called before onComplete when the fetch did not end OK.
         */
        void onStatus(String message, int code);
    }

    static final int OK = 0;
    static final int FAILED = -1;
    static final int CANCELLED = -2;
    /** The response's content type was one of the unacceptable types. */
    static final int REFUSED = -3;

    final String url;
    final String toPath;
    String accept = "*/*";
    List<String> unacceptableTypes;
    private final Callback callback;
    /**
     * Written by cancel() from any thread and read by the fetching thread; volatile makes the
     * write visible between chunks.
     */
    private volatile boolean cancelled;

    Downloader(String url, String toPath, Callback callback) {
        this.url = url;
        this.toPath = toPath;
        this.callback = callback;
    }

    void start() {
        new Thread(this, "Downloader").start();
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        DownloadResult result = download();
        if (result.status != OK)
            callback.onStatus(result.message, result.status);
        callback.onComplete(result);
    }

    /**
     * Called on the fetching thread after each chunk; total is -1 when the size is unknown.
     */
    void onProgress(long bytes, long total) {
    }

    DownloadResult download() {
        DownloadResult result = fetch();
        // Runs for FAILED, REFUSED and CANCELLED alike, including a cancel that arrived after the
        // last chunk was written; when no file was ever opened the delete simply returns false.
        if (result.status != OK)
            new File(toPath).delete();
        return result;
    }

    private DownloadResult fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                return new DownloadResult(FAILED, toPath, "HTTP " + code + " " + url);
            String type = connection.getContentType();
            // Only the media type counts: for "text/html; charset=UTF-8" the split and trim give
            // "text/html", which is matched against the list exactly, case included.
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim()))
                return new DownloadResult(REFUSED, toPath, type + " refused: " + url);
            // -1 when the server sends no length; passed to onProgress unchanged.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after a read but before writing, so the chunk in hand is dropped; a
                    // read that blocks is only noticed once it returns.
                    if (cancelled)
                        return new DownloadResult(CANCELLED, toPath, null);
                    out.write(buffer, 0, n);
                    bytes += n;
                    onProgress(bytes, total);
                }
            }
            // Catches a cancel that came during the last read or while the body was empty.
            return new DownloadResult(cancelled ? CANCELLED : OK, toPath, null);
        } catch (IOException e) {
            // An I/O error that happens after cancel() is reported as CANCELLED, not FAILED.
            return new DownloadResult(cancelled ? CANCELLED : FAILED, toPath, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
