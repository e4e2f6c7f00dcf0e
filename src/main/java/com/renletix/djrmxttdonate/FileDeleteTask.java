/*
 * AsyncTask that deletes the given paths on a background thread and hands one combined result to
 * the callback on the main thread.
 */
package com.renletix.djrmxttdonate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all were deleted.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= still calls delete for every path after a failure; the result is true only if
            // each call returned true, and true when no paths are given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
