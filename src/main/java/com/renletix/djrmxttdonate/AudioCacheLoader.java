/*
 * Runs on an IntentService worker thread and turns a JSON cache file into an AudioCacheMap. It
 * hands the map to AudioCacheService.registerCache and reports the outcome as a local broadcast.
 * The static read is the inverse of AudioCacheSaver.write, and AudioCacheUpdater uses it as well.
 * onDestroy sets the stopped flag, which decides between registering the map and reporting
 * CANCELLED. That check happens only after the file has been fully read.
 */
package com.renletix.djrmxttdonate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file named FILENAME, registers what it read under that name and
 * broadcasts LOADED; otherwise FILE_NOT_FOUND, CANCELLED (the service was stopped first) or
 * ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE =
            "com.renletix.djrmxttdonate.extra.MERGE_AND_DELETE";

    /**
     * onDestroy writes this flag on the main thread and onHandleIntent reads it on the worker
     * thread, so it is volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null or empty name makes read throw FileNotFoundException, so the broadcast for it is
        // FILE_NOT_FOUND.
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            if (stopped) {
                result = "CANCELLED";
            } else {
                // Only a read that finishes before the service is stopped is registered. A later
                // one is dropped and reported as CANCELLED.
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result becomes the last part of the action, for example the action ending in
        // broadcast.LOADED.
        Intent broadcast = new Intent("com.renletix.djrmxttdonate.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag is copied from the request unchanged and is false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a file that AudioCacheSaver.write wrote into a new map of the service's size.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        if (filename == null || filename.isEmpty())
            throw new FileNotFoundException();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        }
        // The map has no delete listener. If the file holds more entries than the default size,
        // each extra put evicts the earliest entry read, and its stored file is deleted without
        // any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray items = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filePath = json.getString("path");
                item.stored = json.getBoolean("stored");
                // valueOf throws IllegalArgumentException for an unknown status name, and the
                // catch below turns it into an IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON, a missing field or an unknown status all surface as IOException.
            // onHandleIntent then reports ERROR.
            throw new IOException(e);
        }
        return map;
    }
}
