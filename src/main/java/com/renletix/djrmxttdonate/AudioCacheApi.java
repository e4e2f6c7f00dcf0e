/*
 * Declares the calls that a bound client makes on the audio cache: choosing or loading a cache
 * file, setting an entry's progress, status and stored flag, queuing, cancelling and deleting
 * downloads, and looking up entries, paths and names. StatusListener hears each status change for
 * a key.
 */
package com.renletix.djrmxttdonate;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Keys are the tracks' URLs.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this after writing the new status, outside the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void loadCacheFile(String filename);

    void selectFile(String filename);

    void setItemProgress(String fileName, int progress);

    void setItemProgressStatus(String fileName, int progress, CacheItem.Status status);

    void setItemStatus(String fileName, CacheItem.Status status);

    void setItemFlag(String fileName, boolean cached);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay,
            PendingIntent autoPlayIntent);

    void cancelDownload(String fromUri);

    boolean downloadFile(String fromUri);

    boolean deleteCachedFile(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isStored(String key);

    String getFilePath(String fileName);

    String getItemName(String fileName);
}
