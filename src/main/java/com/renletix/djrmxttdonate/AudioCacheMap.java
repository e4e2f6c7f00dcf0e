/*
 * Keeps CacheItem entries in a LinkedHashMap ordered by access, so that every get or put marks an
 * entry as most recently used and removeEldestEntry can drop the oldest one once the size is
 * exceeded. Every accessor is synchronized on the map, and the saver and merge lock the same
 * monitor while they walk the items. The setters create a missing entry on demand, so setting a
 * value can itself evict another entry. Status changes are pushed to statusListener outside the
 * lock.
 */
package com.renletix.djrmxttdonate;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of an audio cache, keyed by URL, holding at most the size it was made with. When
 * the map is full the least recently used entry is evicted: its stored file is deleted and the
 * result is reported through the DeleteListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With size 0 every put is evicted at once. Setters on EMPTY therefore change an item that is
     * not kept, and the map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Null means that evicted files are still deleted but nothing is reported.
     */
    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;
    final Map<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access. Example with size 2: put a, put b,
        // get a, put c evicts b.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // The check runs after each insert. Size is the bound given to the constructor,
                // while size() is the current count.
                if (size() <= size)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // An entry that is not stored or has no path is dropped without touching any file and
        // without a report.
        if (!item.stored || item.filePath.isEmpty())
            return;
        boolean deleted = new File(item.filePath).delete();
        if (deleteListener != null)
            deleteListener.onDeleteResult(key, item.filePath, deleted);
    }

    /**
     * Lookups that must not create entries go through getItem instead.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the other map's entries into this one. Where both hold a key, this map's entry stays
     * unless only the other one has its file stored.
     */
    synchronized void merge(AudioCacheMap other) {
        // The lock order is this map, then the other one. Entries are put as the same CacheItem
        // objects, so both maps then share them.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: this map has the key unstored while the other has it stored, so the
                // other's entry wins. When both are stored, or neither is, this map's entry stays.
                if (mine == null || (!mine.stored && entry.getValue().stored))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener is called after the lock is released, so a listener that calls back into the
     * map cannot block on it.
     */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Progress and status are set under two separate locks. A reader in between can see the new
     * progress with the old status.
     */
    void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setStored(String key, boolean stored) {
        item(key).stored = stored;
    }

    synchronized boolean isStored(String key) {
        return getItem(key).stored;
    }

    synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * The name of the entry's file, or else the last segment of its URL.
     */
    synchronized String getItemName(String key) {
        String path = getFilePath(key);
        return path.isEmpty() ? Uri.parse(key).getLastPathSegment() : new File(path).getName();
    }

    /**
     * The folder that downloads are stored in: the app's own music folder on external storage, or
     * in its private files while that storage is not there.
     */
    String getDirectory() {
        // getExternalFilesDir returns null while external storage is unavailable.
        Context app = NetworkUtils.application();
        File music = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (music != null ? music : new File(app.getFilesDir(), "music")).getPath();
    }

    /**
     * A path in the cache folder, named after the URL's last segment, that no file has yet.
     */
    String newFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty())
            name = "track";
        File file = new File(getDirectory(), name);
        // Example: if song.mp3 exists, the loop tries 1_song.mp3, then 2_song.mp3, and so on until
        // a name is free. Each name is only checked, never created, so the path is free only at
        // the time of the call.
        for (int n = 1; file.exists(); n++)
            file = new File(getDirectory(), n + "_" + name);
        return file.getPath();
    }
}
