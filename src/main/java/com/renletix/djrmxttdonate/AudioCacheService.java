/*
 * Runs as an Android service that keeps one in-memory AudioCacheMap as the active cache, named by
 * currentFilename. It drives separate loader, saver, downloader and updater services by starting
 * them with intents, and it listens for their local broadcasts. Public API calls and
 * onStartCommand actions queue downloads, delete files, and select or merge cache files. The
 * receivers then update item status, the pending-URL set and the active download count, and relay
 * each result to the UI as an AudioCache broadcast. A static registry maps cache filenames to map
 * objects, and lastChangeTime against lastSaveTime decides when a save is needed.
 */
package com.renletix.djrmxttdonate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads, saves and manages an audio cache.
 * Handles notifications and broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handed to every AudioCacheMap this service creates, and reattached to maps adopted from the
     * registry. On success, deletions driven by the map reach the UI as a DELETED broadcast. On
     * failure they become an ERROR broadcast carrying the key and the formatted unable-to-delete
     * message. onDestroy detaches it from the active map.
     */
    private final AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleteResult(String key, String path, boolean success) {
                    if (success) {
                        // Notify other UI that the file was deleted
                        broadcastDeleted(key, path);
                    }
                    else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Capacity given to every AudioCacheMap built here: in the field initializer, in selectCache
     * when no registered map exists, and in onCreate. Changing it changes all three together.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to the active map so that each item status change stamps lastChangeTime. That makes
     * hasPendingChanges true until the next SAVED broadcast moves lastSaveTime past it. The change
     * is then re-broadcast and forwarded to the optional listener field. Because the stamp happens
     * here, any setStatus call on the current map is enough to mark the cache dirty for the next
     * saveCurrentCache.
     */
    private final AudioCacheApi.StatusListener statusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.Status st) {
                    // Note that the cache has changed
                    lastChangeTime = System.currentTimeMillis();

                    // Notify other UI that the status changed!
                    broadcastStatus(key, st);

                    // Forward the status change to the listener
                    if (listener != null)
                        listener.onStatusChanged(key, st);
                }
            };

    /**
     * Registered caches
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Register a cache under a filename, or remove it when the cache is null
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // Null or empty names are ignored, so no unnamed cache ever enters the registry. The map
        // is created on first registration as a ConcurrentHashMap. That type throws on null keys
        // or values, and the checks here keep both out.
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null)
            return;
        // A null cache unregisters the name instead. For example, registerCache("a", null) removes
        // any entry for "a". Registering an existing name replaces its map, which is how the merge
        // path moves a loaded map under the current filename.
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        }
        else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Find a registered cache
     */
    public static AudioCacheMap findCache(String filename)
    {
        // Returns null for an empty name or before anything was registered. Callers such as
        // selectCache and the LOADED handler treat both cases as having no cache for that name.
        if (filename == null || filename.length() <= 0 || cacheRegistry == null)
            return null;
        return cacheRegistry.get(filename);
    }

    /**
     * Mark cache file as not found
     */
    private static void markNotFound(Context context, String filename)
    {
        // Writes a "notfound_" + filename flag into the private "AudioCacheService" preferences.
        // loadCacheFile reads the same preference file and key prefix and refuses to merge-load a
        // flagged name, so the two strings must stay identical in both places. apply() updates the
        // in-memory preferences at once and writes to disk in the background. Nothing in this
        // class clears the flag.
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences saved = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
        if (saved == null)
            return;
        SharedPreferences.Editor editor = saved.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    } // markNotFound()

    /**
     * Cache map for runtime map operations
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Holds URLs enqueued by enqueueDownload or seen in a DOWNLOADING broadcast. It is created on
     * first add and set back to null whenever it becomes empty, so every reader checks for null
     * first. isPending is the membership test.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the active cache file. It stays empty until selectFile or selectCache sets it. Each
     * download carries it so that results can be matched back to the active cache even after the
     * active map changes.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. Saver broadcasts are handled only when their filename matches
     * it, and startSaver refuses to start a second save for the same name. Any saver outcome
     * resets it to an empty string.
     */
    private String savingFilename;
    /**
     * Name of the ordinary load in flight, set by startLoader. CANCELLED, ERROR and FILE_NOT_FOUND
     * results are acted on only for this name. Merge-loads from loadCacheFile never set it.
     */
    private String loadingFilename;
    /**
     * Name of a load to run after the current save ends. Each saver outcome starts it through
     * startLoader and then empties it.
     */
    private String pendingLoadFilename = "";
    /**
     * Built once by getNotificationBuilder and reused, so progress updates rewrite the same
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both start at zero. lastChangeTime is stamped by status changes and successful loads, and
     * lastSaveTime only by a matching SAVED broadcast. A save is due only while lastChangeTime is
     * strictly greater than lastSaveTime.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Incremented once per started download in startForegroundNotification. It is decremented when
     * a pending download finishes, is cancelled or fails. Reaching zero is clamped so it never
     * goes negative, and it triggers a save and drops the foreground notification.
     */
    private int activeDownloads;

    /**
     * The four receivers are created and registered in onCreate, and unregistered and set back to
     * null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Local broadcast manager obtained in onCreate. Every broadcast helper and receiver
     * registration goes through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheApi.StatusListener listener;

    /**
     * Handles the saver's three outcomes. Each branch ignores broadcasts for names other than
     * savingFilename, so a late result from an earlier save cannot end a newer one. All three
     * outcomes end the save and start any deferred load. Only SAVED stamps lastSaveTime, so after
     * CANCELLED or ERROR the cache still counts as changed and the next saveCurrentCache tries
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Setting lastSaveTime to now marks the cache clean. For example, a change at t=1000
            // followed by this SAVED at t=1500 gives 1000 > 1500, which is false, so
            // hasPendingChanges returns false until the next status change. The result is then
            // relayed to the UI under the AudioCache SAVED action with the same filename.
            if ("com.renletix.djrmxttdonate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.FILENAME");
                if (entryKey != null && entryKey.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renletix.djrmxttdonate.extra.FILENAME", entryKey);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // savingFilename is emptied before the deferred load starts, so a new save of
                    // the same name is no longer blocked by startSaver.
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.renletix.djrmxttdonate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.FILENAME");
                if (entryKey != null && entryKey.equals(savingFilename)) {
                    broadcastCancelled(entryKey);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.renletix.djrmxttdonate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.FILENAME");
                if (entryKey != null && entryKey.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Two kinds of loads reach this receiver. Merge-loads come from loadCacheFile with
     * MERGE_AND_DELETE set; they fold another file's cache into the active one and delete that
     * file. Ordinary loads come from startLoader and take effect only when their filename equals
     * currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renletix.djrmxttdonate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.FILENAME");
                // An empty or missing filename is dropped before either path is taken.
                if (entryKey == null || entryKey.length() <= 0) {
                    // Ignore
                }
                else if (intent.getBooleanExtra(
                        "com.renletix.djrmxttdonate.extra.MERGE_AND_DELETE", false)) {
                    // The merge path needs a name other than the current one and a map registered
                    // under that name. For example, with current "a" and a merge-load of "b", the
                    // registry holds b -> mapB. mapB.merge(mapA) runs, mapB becomes cacheMap, and
                    // the registry then holds a -> mapB. The file for "b" is deleted, flagged as
                    // not found, and removed from the registry. From then on the content of both
                    // files lives under "a".
                    boolean deleted = false;
                    // Merge a previously loaded cache
                    if (entryKey != null && entryKey.length() > 0  &&
                        !entryKey.equals(currentFilename)) {
                        AudioCacheMap cache = AudioCacheService.findCache(entryKey);
                        if (cache != null) {
                            // Merge current cache into the loaded cache
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            if (cache != cacheMap &&
                                cacheMap != null) {
                                cache.merge(cacheMap);
                            }
                            // Set the loaded cache as the current one
                            cacheMap = cache;
                            // Register it under the current filename
                            AudioCacheService.registerCache(
                                    currentFilename, cacheMap);
                            // Delete the file
                            File file = getFileStreamPath(entryKey);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                // Internal storage file
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                        // Result is ignored
                                    }
                                }).execute(filePath);
                            }
                            // Keep the merged file from being loaded again
                            markNotFound(AudioCacheService.this, entryKey);
                            if (cacheRegistry != null) {
                                cacheRegistry.remove(entryKey);
                            }
                            // The cache was merged and its file removed
                            deleted = true;
                        }
                    }
                    // LOADED is re-broadcast, and the cache marked changed, only after a merge.
                    // The stamped lastChangeTime makes the next saveCurrentCache write the merged
                    // map under the current name.
                    if (deleted) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(entryKey);
                    }
                }
                else if (entryKey.equals(currentFilename)) {
                    selectCache(entryKey, true);
                    if (entryKey.equals(pendingLoadFilename))
                        pendingLoadFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(entryKey);
                    // loadingFilename is cleared last, so another load of the same name can be
                    // started only after this result is fully handled.
                    loadingFilename = "";
                }
            }
            else if ("com.renletix.djrmxttdonate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.FILENAME");
                // A cancellation is relayed only for the load in flight. A stale one for another
                // name leaves loadingFilename untouched.
                if (entryKey != null && entryKey.equals(loadingFilename)) {
                    broadcastCancelled(entryKey);
                    loadingFilename = "";
                }
            }
            else if ("com.renletix.djrmxttdonate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.FILENAME");
                // For a merge-load, a missing file is flagged so that loadCacheFile never asks for
                // it again. For the ordinary load in flight, the UI instead gets a generic error
                // and the load slot is freed.
                if (intent.getBooleanExtra("com.renletix.djrmxttdonate.extra.MERGE_AND_DELETE",
                        false)) {
                    // File did not exist, guard against it being loaded
                    markNotFound(AudioCacheService.this, entryKey);
                }
                else if (entryKey != null && entryKey.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.renletix.djrmxttdonate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.FILENAME");
                // Errors from merge-loads are not reported. Only an error for the ordinary load in
                // flight is broadcast and clears loadingFilename.
                if (!intent.getBooleanExtra("com.renletix.djrmxttdonate.extra.MERGE_AND_DELETE",
                        false) && entryKey != null && entryKey.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        } // onReceive()
    } // class AudioCacheLoaderReceiver extends BroadcastReceiver

    /**
     * A downloader result belongs to the active cache when its AUDIO_CACHE_FILENAME equals
     * currentFilename, or else when the active map already holds the URL. For example, a download
     * starts under "a" and the user then selects "b". downloadedToCurrentCache is false, so if b's
     * map lacks the URL every status update is skipped, and a DOWNLOADED result is only forwarded
     * to the updater for "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(
                    "com.renletix.djrmxttdonate.extra.AUDIO_CACHE_FILENAME");
            boolean downloadedToCurrentCache = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename);
            // DOWNLOADING marks the item, adds it to the pending set and relays the event with its
            // target path. enqueueDownload usually added it already, and the set keeps one copy.
            if ("com.renletix.djrmxttdonate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.renletix.djrmxttdonate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (downloadedToCurrentCache || cacheMap.hasItem(fromUri))) {
                    // Get to file path
                    String toPath = intent.getStringExtra("com.renletix.djrmxttdonate.extra.TO_PATH");
                    // Set status
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Add to the list of pending downloads
                    addPendingUrl(fromUri);
                    // Notify UI that the download has started...
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renletix.djrmxttdonate.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.renletix.djrmxttdonate.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // Completion marks the item as stored and as DOWNLOADED. The status change goes
            // through the status listener, which stamps lastChangeTime, so the save triggered
            // below finds a change to write.
            if ("com.renletix.djrmxttdonate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // A download has completed
                String fromUri = intent.getStringExtra("com.renletix.djrmxttdonate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadedToCurrentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.renletix.djrmxttdonate.extra.TO_PATH");
                        // Mark status as downloaded
                        cacheMap.setStored(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The optional autoplay PendingIntent travels in the download intent and
                        // is fired here. If its owner cancelled it, the exception is swallowed and
                        // the rest of the completion still runs.
                        if (intent.getBooleanExtra("com.renletix.djrmxttdonate.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.renletix.djrmxttdonate.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // wasPending is computed before the URL is removed from pendingUrls; read
                        // afterwards, isPending would always be false. A download tagged with the
                        // current cache counts as pending even when it is missing from the set.
                        boolean wasPending = downloadedToCurrentCache ||
                                isPending(fromUri);
                        // Remove it from the list of pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Notify UI that the download has completed...
                        broadcastDownloaded(fromUri, toPath);
                        // Only pending downloads decrement the counter. When the last one ends,
                        // the counter is clamped to zero, the cache is saved if changed, and
                        // stopForeground(true) removes the progress notification.
                        if (wasPending) {
                            // Update the active download count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache, the result is handed to
                    // AudioCacheUpdater as a foreground service so that the named cache records
                    // it. This also runs when the active map holds the same URL. The original
                    // extras are copied, and the cache name, key and path are set explicitly. It
                    // is skipped unless all three are non-empty.
                    if (!downloadedToCurrentCache) {
                        String toPath = intent.getStringExtra("com.renletix.djrmxttdonate.extra.TO_PATH");
                        // Add the download to the named cache file
                        // Take care that all required intent extras are present
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // Add info about the download to the named cache
                            Intent cacheIntent = new Intent(
                                    "com.renletix.djrmxttdonate.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                cacheIntent.putExtras(intent.getExtras());
                            cacheIntent.putExtra("com.renletix.djrmxttdonate.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename);
                            cacheIntent.putExtra("com.renletix.djrmxttdonate.extra.KEY", fromUri);
                            cacheIntent.putExtra("com.renletix.djrmxttdonate.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                        }
                    }
                }
            }
            else if ("com.renletix.djrmxttdonate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // A download is in progress
                String fromUri = intent.getStringExtra("com.renletix.djrmxttdonate.extra.FROM_URI");
                // The notification shows only the last path segment. "/data/x/song.mp3" becomes
                // "song.mp3", a backslash is tried only when no slash exists, and a bare
                // "song.mp3" is used as is. The byte counts default to 0 when absent and are
                // narrowed to int for setProgress.
                if (fromUri != null && fromUri.length() > 0 &&
                    (downloadedToCurrentCache || cacheMap.hasItem(fromUri))) {
                    // Get the progress info
                    long progress = intent.getLongExtra("com.renletix.djrmxttdonate.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.renletix.djrmxttdonate.extra.TOTAL_BYTES", 0);
                    // Find the filename
                    String filename = "";
                    String fullPath = intent.getStringExtra("com.renletix.djrmxttdonate.extra.TO_PATH");
                    if (fullPath != null) {
                        int lastSlash = fullPath.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = fullPath.lastIndexOf('\\');
                        if (lastSlash >= 0) {
                            filename = fullPath.substring(lastSlash + 1);
                        }
                        else {
                            // No slash, so assume the full path is just the name.
                            filename = fullPath;
                        }
                    }
                    // Update the notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // The same id that startForeground used is reused, so this updates the
                    // existing foreground notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.renletix.djrmxttdonate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A download was cancelled
                String fromUri = intent.getStringExtra("com.renletix.djrmxttdonate.extra.FROM_URI");
                // Cancellation always sets the CANCELLED status. Unlike completion, the URL is
                // removed from the pending set and the counter lowered only when the download was
                // pending.
                if (fromUri != null && fromUri.length() > 0 &&
                    (downloadedToCurrentCache || cacheMap.hasItem(fromUri))) {
                    // Mark status as cancelled
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Remove it from the list of pending downloads
                    boolean wasPending = downloadedToCurrentCache ||
                            isPending(fromUri);
                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Update the active download count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.renletix.djrmxttdonate.FileDownloader.broadcast.ERROR".equals(action)) {
                // A download failed
                String fromUri = intent.getStringExtra("com.renletix.djrmxttdonate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (downloadedToCurrentCache || cacheMap.hasItem(fromUri))) {
                    // Mark status as error
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty downloader message goes out through the one-argument
                    // broadcastErrorMessage, which carries it in the FILE extra. Otherwise the
                    // generic error with an empty FILE extra is sent.
                    String errorMessage = intent.getStringExtra(
                            "com.renletix.djrmxttdonate.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    }
                    else {
                        // Notify UI that the error has occurred
                        broadcastError();
                    }
                    boolean wasPending = downloadedToCurrentCache ||
                            isPending(fromUri);
                    if (wasPending) {
                        // Remove it from the list of pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Update the active download count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        } // onReceive()
    } // class FileDownloaderReceiver extends BroadcastReceiver

    /**
     * Handles results from AudioCacheUpdater, which records downloads into caches other than the
     * active one. These broadcasts are keyed by the KEY extra, the download URL, rather than by a
     * filename. Only keys still in pendingUrls affect the pending set and the counter. SAVED still
     * announces DOWNLOADED for other keys, while CANCELLED and ERROR simply return.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renletix.djrmxttdonate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.KEY");
                if (entryKey == null || entryKey.length() <= 0) {
                    // Ignore
                    return;
                }
                // Get the cached path
                String entryValue = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.PATH");
                // Run the posted "play on load" intent
                boolean autoPlay = intent.getBooleanExtra("com.renletix.djrmxttdonate.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is fired from the updater's broadcast when that
                // broadcast carries one. A cancelled PendingIntent is ignored.
                if (autoPlay) {
                    PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.renletix.djrmxttdonate.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }
                // For a pending key the same bookkeeping as the downloader path follows: remove
                // the key, announce, decrement, and save and leave the foreground once none
                // remain.
                if (isPending(entryKey)) {
                    // Remove it from the list of pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(entryKey);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    // Notify UI that the download has completed...
                    broadcastDownloaded(entryKey, entryValue);
                    // Update the active download count
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                else {
                    // Notify UI that the download has completed
                    broadcastDownloaded(entryKey, entryValue);
                }
            }
            else if ("com.renletix.djrmxttdonate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.KEY");
                if (entryKey == null || entryKey.length() <= 0) {
                    // Ignore
                    return;
                }
                // A key that is not pending changes nothing, so a repeated or late cancellation
                // cannot push the counter down twice.
                if (!isPending(entryKey)) {
                    // Ignore: Not pending
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(entryKey);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
            else if ("com.renletix.djrmxttdonate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String entryKey = intent.getStringExtra(
                        "com.renletix.djrmxttdonate.extra.KEY");
                if (entryKey == null || entryKey.length() <= 0) {
                    // Ignore
                    return;
                }
                // As with cancellation, only pending keys are counted down. No error is broadcast
                // to the UI from this branch.
                if (!isPending(entryKey)) {
                    // Ignore: Not pending
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(entryKey);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        } // onReceive()
    } // class AudioCacheUpdaterReceiver extends BroadcastReceiver

    /**
     * Each started download raises the counter before the service enters the foreground. This
     * pairs with the decrements in the receivers. Every call posts under the same id, so
     * concurrent downloads share one notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    } // startForegroundNotification()

    /**
     * Start file save of the cache
     */
    private void startSaver(String filename, AudioCacheMap saveMap)
    {
        // Do not send a save command for an empty filename
        if (filename == null || filename.length() <= 0 || saveMap == null ||
        // Do not send a save command if already saving the same filename
            filename.equals(savingFilename))
            return;
        // The map is registered under the name before the saver starts, and only the filename
        // travels in the intent. savingFilename is set before the start, so repeat calls for this
        // name are skipped until a saver broadcast clears it.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Register the cache to save into
        registerCache(filename, saveMap);
        // Set the filename to save to
        intent.putExtra("com.renletix.djrmxttdonate.extra.FILENAME", filename);
        // Note that we're currently saving
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    } // startSaver()

    /**
     * Start cache file load, unless the file is already being loaded
     */
    final void startLoader(String filename)
    {
        // Do not send load command for an empty or same filename
        if (filename == null || filename.length() <= 0 ||
                filename.equals(loadingFilename))
            return;
        // loadingFilename is set before the loader starts, so a second request for the same name
        // returns early. Unlike the saver, the loader is started with plain startService.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        // Set the filename to load from
        intent.putExtra("com.renletix.djrmxttdonate.extra.FILENAME", filename);
        // Note that we're loading
        loadingFilename = filename;
        startService(intent);
        // Remove from pending list
        if (filename.equals(pendingLoadFilename))
            pendingLoadFilename = "";
    } // startLoader()

    /**
     * Make filename the active cache, optionally merging any unsaved
     * cached content into the new cache.
     */
    private void selectCache(String filename, boolean merge)
    {
        // With no map registered under the name, a new empty map gets both listeners, is
        // registered, and a load is requested. The later LOADED result calls selectCache again
        // with merge true to adopt the loaded content. With an existing map, the listeners are
        // reattached and the previous active map is merged in only when merge is requested and the
        // maps differ.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(
                    defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCache(
                    filename, cacheMap);
            // When caches are selected,
            // always ensure that they are loaded
            startLoader(filename);
        }
        else {
            // Select the cache
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Merge cached content into new cache
            if (merge && cacheMap != null && cache != cacheMap)
                cache.merge(cacheMap);
            cacheMap = cache;
        }
        // currentFilename changes in both branches, including the new-map branch, whose content is
        // still loading.
        currentFilename = filename;
    } // selectCache()

    /**
     * Save the current cache, if changed
     */
    private void saveCurrentCache()
    {
        // A save starts only while lastChangeTime exceeds lastSaveTime. For example, a change at
        // 2000 after a save at 1500 starts a save. An empty currentFilename makes startSaver
        // return without saving.
        if (!hasPendingChanges())
            return; // No changes...
        startSaver(currentFilename, cacheMap);
    }

    /**
     * Add to the pending list
     */
    private void addPendingUrl(String fromUri)
    {
        // ArraySet gives set semantics, so a URL added twice is still stored and removed once.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    } // addPendingUrl()

    /**
     * Broadcast an error condition to the UI.
     */
    final void broadcastError()
    {
        // Shares its action with both broadcastErrorMessage variants. Receivers can tell them
        // apart only by the extras: here FILE is empty, while the variants carry a message in FILE
        // or in ERROR_MESSAGE.
        Intent pushIntent = new Intent();
        pushIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.ERROR");
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra("com.renletix.djrmxttdonate.extra.FILE", "");
        broadcastManager.sendBroadcast(pushIntent);
    }

    /**
     * Broadcast an error condition to the UI.
     */
    private void broadcastErrorMessage(String message)
    {
        Intent pushIntent = new Intent();
        pushIntent.setAction(
                "com.renletix.djrmxttdonate.AudioCache.broadcast.ERROR");
        pushIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        // The message is passed in the file extra
        pushIntent.putExtra("com.renletix.djrmxttdonate.extra.FILE", message);
        broadcastManager.sendBroadcast(pushIntent);
    }

    /**
     * Broadcast a status change
     */
    private void broadcastStatus(String filename, CacheItem.Status status)
    {
        // The status is sent as its enum constant name string, so a receiver can turn it back with
        // valueOf. The FILE extra carries the item key from the status listener.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renletix.djrmxttdonate.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.renletix.djrmxttdonate.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    } // broadcastStatus()

    /**
     * Broadcast the deletion
     */
    final void broadcastDeleted(String filename, String path)
    {
        Intent pushIntent = new Intent();
        pushIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.DELETED");
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra("com.renletix.djrmxttdonate.extra.FROM_URI", filename);
        pushIntent.putExtra("com.renletix.djrmxttdonate.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(pushIntent);
    }

    /**
     * Broadcast loaded flag
     */
    final void broadcastLoaded(String filename)
    {
        Intent pushIntent = new Intent();
        pushIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.LOADED");
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra("com.renletix.djrmxttdonate.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(pushIntent);
    }

    /**
     * Broadcast the cancellation
     */
    final void broadcastCancelled(String filename)
    {
        Intent pushIntent = new Intent();
        pushIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.CANCELLED");
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra("com.renletix.djrmxttdonate.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(pushIntent);
    }

    /**
     * Broadcast an error condition to the UI.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent pushIntent = new Intent();
        pushIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.ERROR");
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra("com.renletix.djrmxttdonate.extra.ERROR_MESSAGE", message);
        pushIntent.putExtra("com.renletix.djrmxttdonate.extra.FILE", filename);
        broadcastManager.sendBroadcast(pushIntent);
    }

    /**
     * Broadcast the download.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Broadcast downloaded intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renletix.djrmxttdonate.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.renletix.djrmxttdonate.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The comparison is strict and both times start at 0, so a new service reports no changes
     * until the first status change or merge stamps lastChangeTime.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The channel id "audio_cache" must match the channel onCreate creates on API 26 and
        // later. Because the builder is shared, content text set for one download persists into
        // later builds until overwritten; enqueueDownload resets it to an empty string.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    } // getNotificationBuilder()

    // AudioCacheApi members
    @Override
    public final void loadCacheFile(String filename)
    {
        // Do not send load command for an undefined filename
        if (filename.length() <= 0)
            return;
        // Do not send a load command for a cache marked as not available
        boolean unavailable = false;
        // Merge-loads another cache file into the active one. Names flagged by markNotFound are
        // skipped, and so is the current name, which the merge path would ignore anyway.
        // MERGE_AND_DELETE routes the loader's result to the merge branches of
        // AudioCacheLoaderReceiver. loadingFilename is not set, so these loads never block or
        // clear an ordinary load.
        if (filename.length() > 0) {
            SharedPreferences saved = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (saved != null) {
                unavailable = saved.getBoolean("notfound_" + filename, false);
            }
        }
        if (unavailable)
            return;
        // Do not load the selected cache file
        if (filename.equals(currentFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.renletix.djrmxttdonate.extra.FILENAME", filename);
        intent.putExtra("com.renletix.djrmxttdonate.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Selecting the current name does nothing. When a named cache is active, its map is registered
     * and saved under its own name, and the new file is selected without merging. When no name is
     * set yet, the active map is merged into the new cache. For example, the first selectFile("a")
     * with an empty currentFilename calls selectCache("a", true), so items gathered before any
     * file was chosen carry over.
     */
    @Override
    public final void selectFile(String filename)
    {
        if (filename.length() <= 0)
            return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename))
                return;
            if (currentFilename != null && currentFilename.length() > 0) {
                // Save runtime change directly to the RAM cache
                AudioCacheService.registerCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            else {
                // No current cache file: merge into the new cache
                selectCache(filename, true);
                return;
            }
        }
        // Switch over to a different cache instance and file
        selectCache(filename, false);
    }

    /**
     * The item setters simply delegate to the active map and do nothing once onDestroy has set it
     * to null.
     */
    @Override
    public final void setItemProgress(String fileName, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String fileName,
            int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fileName, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String fileName, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, status);
        }
    }

    @Override
    public final void setItemFlag(String fileName, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setStored(fileName, cached);
        }
    }

    /**
     * Returns true when the URL is already pending, already stored with its file present, or newly
     * started. It returns false when there is no active map, the URL is empty, or NetworkUtils
     * reports no network. The pending check comes first, so a repeat request neither posts a
     * notification nor starts a second download.
     */
    @Override
    public final boolean enqueueDownload(String fromUri, boolean overwrite,
          boolean autoPlay, PendingIntent autoPlayIntent) {
        // Do not re-enqueue the same download
        if (isPending(fromUri)) {
            return true;
        }
        // Show the download notification in the foreground
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a stored item whose file still exists is only marked READY and
            // announced as ALREADY_IN_CACHE. If the file has vanished, it falls through and is
            // downloaded again.
            if (!overwrite &&
                    cacheMap.isStored(fromUri)) {
                // File was already saved
                String filePath = cacheMap.getFilePath(fromUri);
                // Make sure the file still exists
                if (new File(filePath).exists()) {
                    // Mark status as ready
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    // Recognized it was already present
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // Mark status as queued
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Create download folder
                File cacheFolder = new File(cacheMap.getDirectory());
                cacheFolder.mkdirs();
                // Create the local file path
                String filePath = cacheMap.newFilePath(fromUri);
                // Assign the path
                cacheMap.setFilePath(fromUri, filePath);
                // Start the file download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.renletix.djrmxttdonate.extra.FROM_URI", fromUri);
                intent.putExtra("com.renletix.djrmxttdonate.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.renletix.djrmxttdonate.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.renletix.djrmxttdonate.extra.AUTOPLAY", autoPlay);
                // Sending currentFilename lets FileDownloaderReceiver tell whether a result
                // belongs to the active cache or must be forwarded to the updater.
                intent.putExtra("com.renletix.djrmxttdonate.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.renletix.djrmxttdonate.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.renletix.djrmxttdonate.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.renletix.djrmxttdonate.extra.OVERWRITE", false);
                // Reject HTML responses
                ArrayList<String> skippable = new ArrayList<>();
                skippable.add("text/html");
                intent.putStringArrayListExtra(
                                "com.renletix.djrmxttdonate.extra.UNACCEPTABLE_MIME_TYPES",
                        skippable);
                // The counter and foreground notification come before the downloader starts, and
                // the URL is added to the pending set afterwards.
                startForegroundNotification(notification);
                startService(intent);
                // Add to the list of pending downloads
                addPendingUrl(fromUri);
                // Done
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled, and the CANCEL action goes to
        // FileDownloader. The bookkeeping happens when its CANCELLED broadcast arrives, not here.
        if (cacheMap == null)
            return;
        if (fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.Status status = cacheMap.getStatus(fromUri);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
            return;
        Intent intentService = new Intent(
                "com.renletix.djrmxttdonate.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intentService.putExtra("com.renletix.djrmxttdonate.extra.FROM_URI", fromUri);
        intentService.putExtra("com.renletix.djrmxttdonate.extra.TIMESTAMP", System.currentTimeMillis());
        intentService.putExtra("com.renletix.djrmxttdonate.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intentService);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false,
                    null);
    }

    /**
     * Returns true once a stored item is accepted for deletion, before the background delete has
     * run; the outcome arrives later as DELETED or an error broadcast. When the file is already
     * gone, the flags are reset without a broadcast. An empty path returns true with nothing
     * changed.
     */
    @Override
    public final boolean deleteCachedFile(String key) {
        if (cacheMap == null ||
            key == null || key.length() <= 0)
            return false;
        if (!cacheMap.isStored(key))
            return false;
        final String filePath = cacheMap.getFilePath(key);
        if (filePath != null && filePath.length() > 0) {
            // The final copies are captured by the anonymous callback, which runs after this
            // method has returned. On success the item becomes unstored and READY.
            final String filename = key; // Copy for delete listener
            if (new File(filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (deleted) {
                            cacheMap.setStored(filename,
                                    false);
                            cacheMap.setStatus(filename,
                                    CacheItem.Status.READY);
                            // Notify other UI that the file was deleted
                            broadcastDeleted(filename, filePath);
                        } else {
                            broadcastErrorMessage(filename,
                                    getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            }
            else {
                cacheMap.setStored(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * The read methods fall back to empty values (an empty string, CacheItem.empty() or false)
     * when no map is active, such as after onDestroy.
     */
    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null)
            return cacheMap.hasItem(key);
        return false;
    }

    @Override
    public final boolean isStored(String key){
        if (cacheMap != null)
            return cacheMap.isStored(key);
        return false;
    }

    @Override
    public final String getFilePath(String fileName) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fileName);
        return "";
    }

    @Override
    public final String getItemName(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItemName(fileName);
        return "";
    }

    /**
     * Check if a file is pending download
     */
    final boolean isPending(String fromUri)
    {
        // This is the single membership test for pendingUrls, and it tolerates both a null set and
        // a null URL.
        return pendingUrls != null && fromUri != null &&
                pendingUrls.contains(fromUri);
    }

    /**
     * Unlike saveCurrentCache, this saves with no change check and under the given name, but
     * always writes the active map.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renletix.djrmxttdonate.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renletix.djrmxttdonate.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.renletix.djrmxttdonate.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Service methods:

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // broadcastManager is set first because every receiver registration below uses it. The
        // notification channel is created before any foreground notification can be posted.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Initialize cache
        if (cacheMap == null ||
            cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(),
                    deleteListener);
        }
        // The status listener is attached here because the field initializer passes only the
        // delete listener. Without it, status changes would never mark the cache dirty or reach
        // the UI.
        cacheMap.statusListener = statusListener;
        // Subscribe to download broadcasts
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.renletix.djrmxttdonate.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.renletix.djrmxttdonate.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.renletix.djrmxttdonate.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.renletix.djrmxttdonate.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.renletix.djrmxttdonate.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Subscribe to save broadcasts
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.renletix.djrmxttdonate.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renletix.djrmxttdonate.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renletix.djrmxttdonate.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // savingFilename becomes an empty string once the saver receiver is registered, so
                // string comparisons against it start from a clean value.
                this.savingFilename = "";
            }
        }
        // Subscribe to load broadcasts
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.renletix.djrmxttdonate.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renletix.djrmxttdonate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.renletix.djrmxttdonate.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renletix.djrmxttdonate.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        // Subscribe to updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.renletix.djrmxttdonate.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.renletix.djrmxttdonate.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renletix.djrmxttdonate.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    } // onCreate()


    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast can touch state during teardown. The
        // save and load markers are reset with them.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs before the map is detached. startSaver registers the map under its
        // name, so it stays reachable in the static registry after this service drops its own
        // reference.
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener =
                    null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given. With
        // ONLY_IF_CHANGED set, SAVE_CACHE saves only when hasPendingChanges is true. START and
        // SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system does
        // not recreate the service after killing it unless start intents are still pending.
        String action = intent.getAction();
        if (action.equals("com.renletix.djrmxttdonate.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.renletix.djrmxttdonate.AudioCache.action.SAVE_CACHE")) {
            String sFilename = intent.getStringExtra("com.renletix.djrmxttdonate.extra.FILENAME");
            if (sFilename == null || sFilename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    sFilename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.renletix.djrmxttdonate.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(sFilename);
        }
        else if (action.equals("com.renletix.djrmxttdonate.AudioCache.action.LOAD_CACHE")) {
            String sFilename = intent.getStringExtra("com.renletix.djrmxttdonate.extra.FILENAME");
            if (sFilename == null || sFilename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    sFilename = currentFilename;
                }
            }
            startLoader(sFilename);
        }
        else if (action.equals("com.renletix.djrmxttdonate.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.renletix.djrmxttdonate.AudioCache.action.DOWNLOAD")) {
            // Download queue
            String fromUri = intent.getStringExtra(
                    "com.renletix.djrmxttdonate.extra.FROM_URI");
            // DOWNLOAD passes its extras straight to enqueueDownload, whose true or false result
            // is not used here.
            boolean overwrite = intent.getBooleanExtra(
                    "com.renletix.djrmxttdonate.extra.OVERWRITE", false);
            // Initiate the file download
            boolean autoPlay = intent.getBooleanExtra("com.renletix.djrmxttdonate.extra.AUTOPLAY", false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra("com.renletix.djrmxttdonate.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoPlay, pendingIntent);
        }
        else if (action.equals("com.renletix.djrmxttdonate.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                    "com.renletix.djrmxttdonate.extra.FROM_URI");
            // DELETE goes through deleteCachedFile, so its outcome reaches the UI only through
            // broadcasts.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    } // onStartCommand()

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    } // onTaskRemoved()

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

} // class AudioCacheService
