/*
 * Playlist is a plain data holder. Its nested PlaylistStore persists a playlist as one JSON object
 * in an app-private file, and PlaylistBuilder assembles one from parallel arrays. Both nested
 * classes let another thread cancel work. The store does this through its volatile state, which
 * begin() and end() change under the store's lock. The builder uses a volatile flag checked per
 * item. A store whose state is CANCELLED refuses every load and save until the state is set to
 * something else.
 */
package com.renletix.djrmxttdonate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its identity, details and tracks.
 */
public class Playlist {
    final String id;
    final String name;
    int flags;
    String author;
    String description;
    long createDate;
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves a playlist with its timestamp to a private file of the app and loads it back. The
     * state may be set to CANCELLED from another thread; a running load then stops.
     */
    public static class PlaylistStore {

        enum PlaylistStoreState { PENDING, RUNNING, CANCELLED, FAILED }

        /**
         * Package-visible so other threads can set CANCELLED; begin() and end() read it under the
         * store's lock.
         */
        volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        boolean isFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException; content that is no playlist leaves the
         * store FAILED. The state is PENDING again once a load has ended well.
         */
        void load(Context context, String filename) throws IOException {
            // Does nothing on a store already CANCELLED, so the playlist and timestamp stay as
            // they were.
            if (!begin())
                return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, n);
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Keys read with get are required: a missing id, name, flags, createDate, items,
                // timestamp or item field throws JSONException, and the store becomes FAILED with
                // its old playlist kept.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.flags = json.getInt("flags");
                // An absent author or description becomes null, matching save(), which leaves null
                // values out.
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.createDate = json.getLong("createDate");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel during the item loop returns without end(), so the state stays
                    // CANCELLED and the half-built playlist is dropped.
                    if (isCancelled())
                        return;
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.getString("file"),
                            item.getString("title"), item.getString("description"),
                            item.getString("trackType")));
                }
                // The timestamp and playlist are replaced only after every item has parsed.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                end();
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void save(Context context, String filename) throws IOException {
            if (!begin())
                return;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("flags", playlist.flags);
                // putOpt skips null values, so a null author or description is absent from the
                // file.
                json.putOpt("author", playlist.author);
                json.putOpt("description", playlist.description);
                json.put("createDate", playlist.createDate);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("file", item.file)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name in the app's private
                // storage.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reads back the value stamped at the start, so the field matches the file
                // exactly.
                timestamp = json.getLong("timestamp");
                end();
            } catch (JSONException e) {
                // Marks FAILED and rethrows wrapped in IOException, the only checked exception
                // this method declares.
                state = PlaylistStoreState.FAILED;
                throw new IOException(e);
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Returns false and changes nothing when the store is CANCELLED; otherwise it marks it
         * RUNNING, also after an earlier FAILED.
         */
        private synchronized boolean begin() {
            if (isCancelled())
                return false;
            state = PlaylistStoreState.RUNNING;
            return true;
        }

        private synchronized void end() {
            // Only RUNNING becomes PENDING, so a cancel that landed during the work stays visible.
            if (isRunning())
                state = PlaylistStoreState.PENDING;
        }
    }

    /**
     * Builds a playlist with items from parallel arrays of files, titles, descriptions and track
     * types. cancel() may come from another thread; build() then gives null.
     */
    public static class PlaylistBuilder {
        final String id;
        final String name;
        int flags;
        String author;
        String description;
        long createDate;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Both flags are volatile because cancel() and the state queries may run on a thread other
         * than the one in setItems().
         */
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, or the loop
         * throws ArrayIndexOutOfBoundsException; a second call appends more items.
         */
        PlaylistBuilder setItems(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            running = true;
            // The cancel flag is checked before each item, so a cancel stops the loop, keeping the
            // items added so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        /**
         * A cancel at any time before this call, even after setItems finished, gives null.
         */
        Playlist build() {
            if (cancelled)
                return null;
            Playlist playlist = new Playlist(id, name);
            playlist.flags = flags;
            playlist.author = author;
            playlist.description = description;
            playlist.createDate = createDate;
            // Copies the items, so a later setItems on this builder does not change the built
            // playlist.
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isPending() {
            // True before setItems and again after it finishes, as long as there was no cancel.
            return !running && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
