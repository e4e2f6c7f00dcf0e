/*
 * Mutable state of one cached audio entry; a new item starts with an empty path, not stored, READY
 * and progress 0.
 */
package com.renletix.djrmxttdonate;

/**
 * One entry of an audio cache: where its file is, whether the file is stored, and its download
 * status and progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filePath = "";
    boolean stored;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
