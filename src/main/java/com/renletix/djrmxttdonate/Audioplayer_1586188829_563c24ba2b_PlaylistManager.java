/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers build intents with an ACTION_* string and
 * EXTRA_* values, and onHandleIntent sends each one to loadPlaylist, to the PlaylistBuilder path
 * or to savePlaylist. Progress is kept in the volatile status field and also in SharedPreferences,
 * so the static helpers can query it without a service instance. The resulting Playlist lives in
 * the static currentPlaylist, which EXPAND and SAVE read, so a LOAD (or a call to
 * setCurrentPlaylist) has to come first. CANCEL is intercepted on the main thread in
 * onStartCommand.
 */
package com.renletix.djrmxttdonate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586188829_563c24ba2b_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.renletix.djrmxttdonate.Audioplayer_1586188829_563c24ba2b.PlaylistManager.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_PREFIX = "com.renletix.djrmxttdonate.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Drops the trailing dot of ACTION_PREFIX, giving
     * "com.renletix.djrmxttdonate.Audioplayer_1586188829_563c24ba2b.PlaylistManager" as the
     * preferences file name.
     */
    private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * 86,400,000 ms, used as the LOAD age limit only when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
     * onHandleIntent, hence volatile. Once set, cancelled stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store for the latest load or save, because loadPlaylist and savePlaylist both
     * replace it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared across service instances and with other classes through the accessors. LOAD and
     * EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) { Audioplayer_1586188829_563c24ba2b_PlaylistManager.currentPlaylist = currentPlaylist; }

    public Audioplayer_1586188829_563c24ba2b_PlaylistManager() {
        super("Audioplayer_1586188829_563c24ba2b_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586188829_563c24ba2b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so only a pending or running load or
        // expansion is stopped when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so cancellation is applied here by flagging the field and the live
            // store and builder. super still queues the intent, and onHandleIntent then ignores
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                cw.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                // The stored string is an enum name written by saveStatus, and a missing key
                // leaves UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void saveStatus(String prefsKey, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKey, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Keeps the in-memory copy, used in broadcasts, and the persisted copy, used by the static
        // queries, in step.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure or cancellation occurred from the status name, so
        // setStatus has to be called before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent always sends 0,
                // which disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // An expander from an earlier EXPAND in this instance that was cancelled also
                // makes this load report cancellation.
                boolean expanderCancelled = (expander != null && expander.isCancelled());
                boolean loaderCancelled = (loader != null && loader.isCancelled());
                if (cancelled || loaderCancelled || expanderCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the store reported failure without
                        // throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                // Captured before building so that error broadcasts still name the playlist being
                // expanded.
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                // Each id names a string-array resource, and setItems receives the four arrays in
                // the order files, titles, descriptions, track types.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                if (playlist != null) {
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistFilename) &&
                                              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist buildPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (playlist != null) ? playlist.id : null);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before setItems and build run, so a cancel
                            // from onStartCommand or onDestroy can reach it mid-build.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                buildPlaylist = expander.setItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived through onStartCommand or onDestroy during setItems
                    // or build shows up here.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (buildPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast goes
                        // out and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(buildPlaylist);
                        if (buildPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = buildPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, buildPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(buildPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reads currentPlaylist as it stands when this intent runs, so a SAVE
                // queued after an EXPAND stores the expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playList, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast.
        if (playList != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, which onDestroy leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistStore(playList);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String playlistFilename, long maxFileAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before reading, so the duration of the read does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // reading was cancelled or failed
                } else {
                    long timeDiff = currentTime - loader.timestamp;
                    // Example: with maxFileAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
                    // timeDiff exceeds the limit, so the file is STALE and null is returned. A
                    // timestamp in the future (negative timeDiff) is STALE too, and a limit of 0
                    // skips the check.
                    if (maxFileAgeMillis > 0 && (timeDiff < 0 ||
                                                          timeDiff > maxFileAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only the accepted path sets FRESH and notifies AudioService; a cancelled
                        // or failed read returns null with the status left at LOADING.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
