/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file through Playlist.PlaylistStore and checks its age. Expand rebuilds the static
 * current playlist from four string-array resources with Playlist.PlaylistBuilder. Save writes the
 * current playlist. Every step records a PlaylistStatus in the status field and in private shared
 * preferences, so the static readers such as isExpanding can see it. A cancel intent is acted on
 * in onStartCommand on the main thread, which flags the running store or builder and stops the
 * service.
 */
package com.renletix.djrmxttdonate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586188830_28fdd2588b_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written to preferences. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset by this class, so any load or expand this instance
     * still handles afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the latest load or save, so a cancel or onDestroy can mark it;
     * savePlaylist also replaces it.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Builder of the latest expansion, kept so onStartCommand and onDestroy can cancel it while it
     * runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives each service instance between intents. Successful loads and
     * expansions publish here, getCurrentPlaylist reads it, and a save writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers in this
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String PREFIX =
            "com.renletix.djrmxttdonate.Audioplayer_1586188830_28fdd2588b.PlaylistManager.";

    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =
            PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use this prefix rather than PREFIX, so senders must use these constants instead
     * of building keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.";
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_CACHE_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * readStatus and saveStatus must use this same file name and the STATUS_PREFS_STATUS key, or
     * readers would always see UNKNOWN.
     */
    private static final String STATUS_PREFS =
            "com.renletix.djrmxttdonate.Audioplayer_1586188830_28fdd2588b.PlaylistManager";
    private static final String STATUS_PREFS_STATUS = "STATUS";


    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Returns a playlist only when the file loaded and is young enough. Otherwise it returns null
     * and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or the unchanged LOADING
     * when the store reports itself cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // If the stored timestamp is later than now, diff is negative and the playlist is
                // treated as stale.
                long diff = now - loader.timestamp;

                // && binds tighter than ||, so a max age of 0 or less skips the age check. For
                // example, with 86,400,000 ms a playlist stored 90,000,000 ms earlier gives a diff
                // above the limit and becomes STALE.
                if (maxAgeMillis <= 0  ||  diff >= 0  &&  diff <= maxAgeMillis) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets currentPlaylist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Loaded but found to be stale
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public Audioplayer_1586188830_28fdd2588b_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1586188830_28fdd2588b_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent =
                new Intent(
                        ACTION_LOAD,
                        null,
                        context,
                        Audioplayer_1586188830_28fdd2588b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so any playlist in the file loads.
        intent.putExtra(EXTRA_MAX_CACHE_AGE_MILLISECS, 0L);

        return intent;
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preference are both written so that this thread and other components
        // agree on the status.
        this.status = status;
        saveStatus(STATUS_PREFS_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // The status is kept in shared preferences so that other components can read it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            cw.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);

        if (prefs != null  &&  prefs.contains(STATUS_PREFS_STATUS)) {
            status =
                PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name())
                );
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor prefsEditor = null;
        SharedPreferences prefs =
            getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit blocks until the value is written, so a readStatus right after setStatus
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy and is left to finish. Only a pending or
        // running load is marked cancelled, by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            // Cancel load if in progress.
            if (loader != null) {
                if (loader.isPending()  ||  loader.isRunning()) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }

        // Cancel expansion if in progress.
        if (expander != null) {
           if (expander.isPending()  ||  expander.isRunning()) {
               expander.cancel();
           }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for one queued intent at a time; a null intent does nothing.
        String filename = null;

        if (intent != null) {
            final String action = intent.getAction();

            // ACTION_LOAD
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default of 24*60*60*1000 = 86,400,000 ms applies only when the extra
                // is absent; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_CACHE_AGE_MILLISECS, 24L * 60L * 60L * 1000);

                if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist from file
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading because a cancel can arrive on the main
                // thread while loadPlaylist runs. In that case any loaded playlist is not
                // published or broadcast.
                if (cancelled  ||
                    (loader != null  &&  loader.isCancelled())  ||
                    (expander != null  &&  expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast success
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // Broadcast failure to load
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status here holds the reason loadPlaylist recorded, such as STALE or
                    // NOT_FOUND.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            // ACTION_EXPAND
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterLoad = false;

                // The static is read once, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                Playlist currPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistID = null;
                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistID = currPlaylist.id;

                // Each of the four IDs must name a string-array resource; a missing extra leaves
                // 0.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename rules out saving. A null filename still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterLoad =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;
                } else if (currPlaylist != null) {
                    // 1. Expand playlist against the resource arrays
                    final Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the current id and name; the metadata is copied
                        // next, and the items come only from the resource arrays.
                        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
                        expander = pb;
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // 2. Retrieve expanded playlist
                            pb.flags = currPlaylist.flags;
                            pb.author = currPlaylist.author;
                            pb.description = currPlaylist.description;
                            pb.createDate = currPlaylist.createDate;
                            newPlaylist = pb
                                    .setItems(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // The builder may have been cancelled from the main thread while it was building,
                // which overrides a successful build.
                if ((expander != null  &&  expander.isCancelled())) {
                    // Cancelled while expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // 3. Broadcast playlist expanded
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The replacement happens after AudioService has the new playlist and before
                    // the broadcast goes out.
                    currentPlaylist = newPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // 4. Save expanded playlist, if applicable
                    if (saveAfterLoad) {
                        // The save runs inline on the same worker thread, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            // ACTION_SAVE
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist gives
                // ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            // ACTION_CANCEL
            } else if (ACTION_CANCEL.equals(action)) {
                // ACTION_CANCEL is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
        // acts at once instead of waiting behind queued work. The cancel intent is still passed to
        // super and later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                   expander.cancel();
               }

                // Stopping the service leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store now wraps the playlist being saved, so a later cancel marks this save's
            // store. onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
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
        }
    }

    // Broadcasters

    /**
     * Broadcast intent to notify that the playlist was saved.
     * @param filename
     *      The name of the file under which the playlist was saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME,
                filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name is always sent, so receivers can tell which operation failed.
        // The filename and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
