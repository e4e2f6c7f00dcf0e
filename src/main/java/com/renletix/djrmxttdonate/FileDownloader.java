/*
 * IntentService that runs queued download requests one after another on its worker thread. Each
 * request is wrapped in a Downloader whose progress hook broadcasts throttled PROGRESS updates.
 * Cancellation rests on two pieces of shared state, the cancelled URL set and the volatile current
 * downloader. onStartCommand, on the main thread, records the URL and stops a matching running
 * fetch at once. onHandleIntent checks the set both before and after publishing current, so a
 * cancel landing at any moment is seen. Results go out through LocalBroadcastManager, so only
 * receivers in this process get them.
 */
package com.renletix.djrmxttdonate;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS
 * and then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras, so
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to the sender.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.renletix.djrmxttdonate.FileDownloader.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA = "com.renletix.djrmxttdonate.extra.";

    /** URLs cancelled before or while their download runs. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * The download being fetched, or null between requests; set and cleared only by the worker
     * thread, read by onStartCommand.
     */
    private volatile Downloader current;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, at once on the main thread; the queued CANCEL intent then only
     * forgets the URL, since every download queued before it has been handled by then.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
                Downloader downloader = current;
                if (downloader != null && fromUri.equals(downloader.url))
                    downloader.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || toPath == null) {
            // A missing extra gives ERROR with no ERROR_MESSAGE extra.
            broadcast("ERROR", intent, null);
            return;
        }
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        // The null callback is never reached, because download() is called below rather than
        // start().
        Downloader downloader = new Downloader(fromUri, toPath, null) {
            private long lastProgress;

            @Override
            void onProgress(long bytes, long total) {
                long now = SystemClock.uptimeMillis();
                // Allows at most one broadcast per 250 ms, but a chunk that brings bytes up to a
                // known total is always sent. With total 100000, the chunk ending at 100000 goes
                // out even 10 ms after the previous one. With total -1 the last chunk may be
                // skipped.
                if (bytes != total && now - lastProgress < 250)
                    return;
                lastProgress = now;
                Intent progress = new Intent();
                progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                broadcast("PROGRESS", intent, progress);
            }
        };
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null)
            downloader.accept = accept;
        downloader.unacceptableTypes =
                intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        current = downloader;
        // Catches a cancel that arrived after the first check but before current was set, when
        // onStartCommand had no downloader to stop.
        if (cancelled.remove(fromUri))
            downloader.cancel();
        DownloadResult result = downloader.download();
        current = null;
        // Drops a mark set during this download so it cannot cancel a later request for the same
        // URL.
        cancelled.remove(fromUri);
        if (result.status == Downloader.OK) {
            broadcast("DOWNLOADED", intent, null);
        } else if (result.status == Downloader.CANCELLED) {
            broadcast("CANCELLED", intent, null);
        } else {
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", result.message);
            broadcast("ERROR", intent, error);
        }
    }

    private void broadcast(String name, Intent request, Intent extras) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
