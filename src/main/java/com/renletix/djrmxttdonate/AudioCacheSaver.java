/*
 * Runs on an IntentService worker thread and saves the AudioCacheMap that
 * AudioCacheService.findCache returns for the requested name. It reports the outcome as a local
 * broadcast. The static write serializes a map as a JSON array that AudioCacheLoader.read parses
 * back, and AudioCacheUpdater calls it too. startForeground is shared with AudioCacheUpdater, and
 * both call it from onCreate, before any intent is handled.
 */
package com.renletix.djrmxttdonate;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR with FILENAME.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheLoader uses this key both to read its request and in its broadcasts.
     */
    static final String EXTRA_FILENAME = "com.renletix.djrmxttdonate.extra.FILENAME";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, so it is volatile.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so from Android O on it must go to the foreground.
     */
    static void startForeground(Service service) {
        // Below Android O, no foreground notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build();
            // Both services that call this post under the same notification id, so they share one
            // notification.
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If no map is registered under the name, nothing is written and the result stays ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR is the default, which covers both a missing map and a failed write.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.renletix.djrmxttdonate.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map's entries to the app's private file, in the form AudioCacheLoader.read takes.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        JSONArray items = new JSONArray();
        try {
            // Holding the map's own monitor keeps its synchronized setters from changing the
            // entries during the walk. The walk follows access order, oldest first, so putting the
            // entries back in file order restores that order.
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    items.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.filePath)
                            .put("stored", item.stored)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // Encoded as UTF-8, matching the decoding in AudioCacheLoader.read.
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
