/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Each step records a PlaylistStatus
 * in the volatile field and also commits it to private SharedPreferences, so static helpers such
 * as readStatus let other components check progress without binding. A load fills the static
 * currentPlaylist, an expand reads it and replaces it with a rebuilt copy, and a save writes it to
 * a file. A cancel intent is handled in onStartCommand on the main thread, where it marks the
 * running store and builder while the worker may still be busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586188830_44d4206803_PlaylistManager extends IntentService {
    // ------------------------------------------------------------------------
    // constants
    // ------------------------------------------------------------------------
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * These static initialisers can call getPrefix safely because SHARED_PREFS_ACTIVITY_NAME is a
     * compile-time constant, so it is inlined rather than read before it is assigned.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When this extra is absent, onHandleIntent uses one day; a value of 0 or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renletix.djrmxttdonate.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renletix.djrmxttdonate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renletix.djrmxttdonate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Even when this flag is true, an empty filename turns saving off after expansion.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renletix.djrmxttdonate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds status.name() at the moment the error or not-loaded broadcast is built.
     */
    private static final String EXTRA_STATUS = "com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS";

    private static final String SHARED_PREFS_ACTIVITY_NAME = "Audioplayer_1586188830_44d4206803";
    /**
     * Holds the single PREF_STATUS entry, which putStatus writes and readStatus reads.
     */
    private static final String SHARED_PREFS_NAME
            = "com.renletix.djrmxttdonate." + SHARED_PREFS_ACTIVITY_NAME + ".PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it lives as long as the process and is shared by every service instance and by
     * callers of the static accessors. Only a successful load or expand replaces it here.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    // ------------------------------------------------------------------------
    // volatile data
    // ------------------------------------------------------------------------
    /**
     * The current status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy flag it from the main thread while the worker
     * uses it.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Not cleared after an expansion, so a load that follows a cancelled expansion is also
     * reported as cancelled.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Not reset anywhere in this class; once set, any later load in this instance ends as
     * CANCELLED_LOADING, and any later expand stops at its early check.
     */
    private volatile boolean cancelled;

    // ------------------------------------------------------------------------
    // methods
    // ------------------------------------------------------------------------

    public Audioplayer_1586188830_44d4206803_PlaylistManager() {
        // Name given to the worker thread.
        super("Audioplayer_1586188830_44d4206803_PlaylistManager");
    }

    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586188830_44d4206803_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 never marks the loaded playlist as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Status comes from preferences, so it is the last value committed, including one left over
     * from an earlier run, since nothing here resets it on start.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only if the store finished without being cancelled or failing and passed
     * the age check; otherwise it returns null and leaves the reason in status. If the store was
     * cancelled or failed without an exception, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    long diff = currentTime - store.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two hours old, diff is
                    // 7200000, so the result is FRESH. A timestamp in the future gives a negative
                    // diff, so the result is STALE whenever maxAge is above 0.
                    if (maxAgeMillis <= 0L || (diff >= 0L && diff <= maxAgeMillis)) {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // onHandleIntent then sends NOT_LOADED carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS_NAME, MODE_PRIVATE
        );
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that is not a constant;
            // putStatus is the only writer here, and it always stores status.name().
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    public static String getPrefix() {
        return "com.renletix.djrmxttdonate." + SHARED_PREFS_ACTIVITY_NAME + ".PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1586188830_44d4206803_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the store and falls through to
     * ERROR_SAVING. On success it sets SAVED and broadcasts it, and an IOException leads to the
     * same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isSaved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    isSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!isSaved) {
            // The status must be set before broadcastError, because broadcastError copies the
            // current status into EXTRA_STATUS.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field for this instance and the preference for static readers; because the
     * commit is synchronous, readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit blocks until the write finishes, which is acceptable here because callers
                // run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Null filename or id extras are left out, so receivers must allow for either one missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The status test keeps a running save from being cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            // try to cancel the current load; a save in progress is left to finish
            store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            // try to cancel the current expansion
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Committed before the extras are read, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max age is one day
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L
                );
                // A missing or empty filename never reaches the store and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // after a finished load still discards the playlist and overwrites FRESH with
                    // CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        // cancelled during load
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // load succeeded and was not cancelled before it completed
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a load that succeeded and was not cancelled replaces the shared
                            // playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // load returned null in store and was not cancelled
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the store failed or was cancelled without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;
                    Resources res = null;
                    // A missing extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and in that case savePlaylist later
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This catches a cancel that came before building started, and the return
                    // skips the checks that follow.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            // Stored in the field so a cancel intent or onDestroy can reach this
                            // builder while it runs.
                            builder = new Playlist.PlaylistBuilder(
                               sourcePlaylist.id, sourcePlaylist.name
                            );
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's id, name and metadata;
                                // only the tracks come from resources.
                                builder.author = sourcePlaylist.author;
                                builder.description = sourcePlaylist.description;
                                playlist = builder.setItems(
                                        files, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }

                    // A builder cancelled during build() has its result discarded, even if build()
                    // returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        // cancelled during expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // expansion succeeded in building playlist and was not cancelled before it
                        // completed
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist before currentPlaylist is replaced
                        // by it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist takes the status from EXPANDED through SAVING to SAVED
                            // or ERROR_SAVING and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // expansion failed in getting a new playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no source playlist, so the error broadcast carries neither a
                    // filename nor an id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here even if savePlaylist then rejects its arguments and moves straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do any cancellation in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the cancel flags reach a
        // load or expansion that the worker is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                // try to cancel the current load/save
                store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (builder != null) {
                // try to cancel the current expansion
                builder.cancel();
            }
            // stopSelf stops the service without waiting for queued intents, and onDestroy then
            // tries to cancel any remaining work.
            stopSelf();
        }
        // The super call also queues the CANCEL intent for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
