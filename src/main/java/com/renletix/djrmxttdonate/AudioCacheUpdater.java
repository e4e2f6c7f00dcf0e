/*
 * Handles one action on an IntentService worker thread. It takes a cache file name, a URL key and
 * a local path, and it rewrites that file on disk without going through the running service's map.
 * It reuses AudioCacheLoader.read and AudioCacheSaver.write, so the file keeps the same JSON form.
 * The broadcast action is chosen only after the work ends, and SAVED carries the autoplay details
 * forward from the request.
 */
package com.renletix.djrmxttdonate;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in the cache file named AUDIO_CACHE_FILENAME, a
 * cache that is not the selected one. It loads that file, marks KEY stored at PATH, saves it and
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT; CANCELLED (the service was
 * stopped first) or ERROR with KEY otherwise.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.renletix.djrmxttdonate.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Prefix shared by all extras that this service reads and broadcasts.
     */
    private static final String EXTRA = "com.renletix.djrmxttdonate.extra.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The action is set at the end, once the result is known.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        String result = "ERROR";
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheLoader.read(this, filename);
            } catch (FileNotFoundException e) {
                // A cache file that does not exist yet starts as an empty map of the default size.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            if (stopped) {
                result = "CANCELLED";
            } else if (key != null && path != null) {
                // This map has no status listener, so setStatus only writes the value.
                map.setFilePath(key, path);
                map.setStored(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole file is rewritten with the updated map.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
                broadcast.putExtra(EXTRA + "PATH", path);
                broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                // The PendingIntent is passed on unchanged. It is null if the request had none.
                PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.setAction("com.renletix.djrmxttdonate.AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
