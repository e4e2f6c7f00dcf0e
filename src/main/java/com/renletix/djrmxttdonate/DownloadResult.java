/*
 * Immutable outcome that Downloader builds for every fetch; path is always the target path, and
 * message is null on OK and CANCELLED.
 */
package com.renletix.djrmxttdonate;

/**
 * How a download ended: its status (Downloader.OK or a negative status), the file it wrote and,
 * for a failure, a message.
 */
public class DownloadResult {
    final int status;
    final String path;
    final String message;

    DownloadResult(int status, String path, String message) {
        this.status = status;
        this.path = path;
        this.message = message;
    }
}
