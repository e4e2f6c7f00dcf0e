/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, building an expanded playlist from four string-array resources, and saving a
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll it through readStatus and the is... helpers.
 * The outcome is announced with a local broadcast that carries the status, file name or playlist
 * id. The static currentPlaylist is the hand-off point: a successful load or expansion replaces
 * it, and expansion and saving read it, so one of those steps or setCurrentPlaylist must run
 * first. Cancel intents are caught in onStartCommand on the main thread, which sets shared flags
 * that the worker checks.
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

public class Audioplayer_1586188831_0f4640df43_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers; set by setCurrentPlaylist and by the loaded
     * and expanded broadcasts, read by the expand and save actions and by getCurrentPlaylist. It
     * stays null until one of those setters has run.
     */
    private static Playlist currentPlaylist;

    /**
     * Action strings dispatched in onHandleIntent; ACTION_CANCEL is instead acted on in
     * onStartCommand, so it does not wait behind queued work.
     */
    public static final String ACTION_LOAD =
            "com.renletix.djrmxttdonate.Audioplayer_1586188831_0f4640df43.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL =
            "com.renletix.djrmxttdonate.Audioplayer_1586188831_0f4640df43.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.renletix.djrmxttdonate.Audioplayer_1586188831_0f4640df43.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.renletix.djrmxttdonate.Audioplayer_1586188831_0f4640df43.PlaylistManager.action.SAVE";
    public static final String EXTRA_FILENAME =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Private, so only code inside this class can put it on an intent; when it is absent, an
     * expansion is not followed by a save.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preference file that holds the single KEY_STATUS entry written by
     * saveStatus and read by readStatus.
     */
    private static final String PREFERENCES_NAME =
            "com.renletix.djrmxttdonate.Audioplayer_1586188831_0f4640df43.PlaylistManager";
    private static final String KEY_PREFIX =
            "com.renletix.djrmxttdonate.Audioplayer_1586188831_0f4640df43.PlaylistManager.";
    /**
     * Broadcast action names built from KEY_PREFIX; they go out through LocalBroadcastManager, so
     * only receivers registered in this process get them.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED =
            KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED =
            KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR =
            KEY_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_STATUS =
            "STATUS";

    /**
     * Set in onCreate; every broadcast method depends on it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel the running builder or store.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore fileStore;

    private static final long PERIOD_DAYS = 1;
    /**
     * 86,400,000 ms; multiplied by PERIOD_DAYS it is the maximum file age used when a load intent
     * carries no age extra.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * Mirrors the last value written to preferences; broadcastError and broadcastPlaylistNotLoaded
     * put its name into their intents, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; the load and expand branches check it to report a cancelled
     * status instead of a result.
     */
    private volatile boolean cancelled;

    public Audioplayer_1586188831_0f4640df43_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audioplayer_1586188831_0f4640df43_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent to load the given file name into the current Playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1586188831_0f4640df43_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Read the status of this PlaylistManager object from application preferences.
     *
     * @return The status of this PlaylistManager object.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                // Stored names come from saveStatus and must match a PlaylistStatus constant,
                // since valueOf throws IllegalArgumentException for any other string.
                result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Is this PlaylistManager object currently expanding a file into a Playlist?
     *
     * @return True if expanding in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is this PlaylistManager object currently loading a Playlist from a file?
     *
     * @return True if loading in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expansion counts as loading here and as saving in isSaving, because an expand reads
        // resources and may then save the result.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Is this PlaylistManager object currently saving a Playlist in a file?
     *
     * @return True if saving in progress.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Get the preference key prefix.
     *
     * @return A string (not null or empty) containing the key prefix, dependent on the package name of the application.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist _playlist) {
        currentPlaylist = _playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone, so the file write is not flagged cancelled; a
        // pending or running load is marked CANCELLED, and an unfinished expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning()) {
                    fileStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (MILLISECS_PER_DAY * PERIOD_DAYS));
                Playlist result;
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can arrive from onStartCommand while loadPlaylist runs, so the
                    // flags are checked after it returns; any one of them wins over a loaded
                    // result.
                    if (cancelled || ((fileStore != null) && fileStore.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            broadcastPlaylistLoaded(result, filename);
                        } else {
                            // Reached when the file was missing, stale, failed or unreadable; the
                            // not-loaded broadcast carries the status loadPlaylist set, such as
                            // NOT_FOUND or STALE.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, and the playlist id and name for the builder are taken
                // from this local.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    Playlist result = null;
                    String playlistID = originalPlaylist.id;
                    // All four array IDs must be supplied, since the default 0 is not a valid
                    // resource and getStringArray throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, but savePlaylist then refuses it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(outputFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building, so a cancel from
                                // onStartCommand or onDestroy can reach this builder while build
                                // runs.
                                expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                                if (expander != null) {
                                    String[] files =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    result = expander.setItems(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build because a cancel during building can still leave a
                    // result, which must then not be published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then receivers get the expanded broadcast,
                        // which also replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(result);
                        broadcastPlaylistExpanded(result);
                        // Saving runs on this worker thread after the broadcast, so listeners see
                        // EXPANDED first and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, outputFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null or the file
                // name is missing, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /* Nothing to do; this is picked up by onStartCommand(). */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for its worker thread, but onStartCommand runs at once on
        // the main thread, so a cancel takes effect while an earlier intent is still being
        // handled.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a Playlist from a file.
     *
     * @param filename A string giving the File name for the Playlist to be loaded from.
     * @return A Playlist object. If the loading was successful, the value is a non-null reference
     * to the loaded Playlist. If not, the value is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        fileStore = new Playlist.PlaylistStore();
        if (fileStore != null) {
            try {
                // The clock is read before the load. Example: a file stamped 2 h earlier with a
                // one-day limit gives elapsed 7,200,000 ≤ 86,400,000, so FRESH; a file stamped 30
                // h earlier gives STALE.
                long currentMillisecsSince1970 = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled or failed load sets no status here, so LOADING stays and null is
                // returned.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long elapsedTime = currentMillisecsSince1970 - fileStore.timestamp;
                    // A maximum age of 0 or less accepts any file; otherwise a timestamp in the
                    // future, with negative elapsed time, also counts as stale.
                    if ((maxAgeMillisecs <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillisecs))) {
                        result = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to give a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save a Playlist to a file.
     *
     * @param playlist A non-null reference to the Playlist to be saved.
     * @param filename A string giving the File name for the Playlist to be saved in.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Assumed true once the inputs are valid; only an IOException from save turns it back
            // to false.
            success = true;
            // Set again here because the expand path calls this method while the status is
            // EXPANDED; SAVING keeps onDestroy from cancelling the store.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy and onStartCommand see the saving store rather than
            // an earlier loading store.
            fileStore = new Playlist.PlaylistStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of this PlaylistManager object.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        // The field and the preference are always written together, so readStatus in other
        // components sees each transition.
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Broadcasts a successful playlist loading.
     */
    private void broadcastPlaylistLoaded(Playlist result, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasting a load also installs the result as the shared current playlist for later
        // expand and save intents.
        currentPlaylist = result;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a successful playlist expansion.
     */
    private void broadcastPlaylistExpanded(Playlist result) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = result;
        intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a playlist loading failure.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by savePlaylist() to broadcast a successful playlist saving.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts generic information about an error during playlist processing.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and playlist id are optional extras; the status name is always present, so
        // receivers can tell the kind of failure from it.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the status of this PlaylistManager object in application preferences.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so the new status is stored
                // before the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Get the playlist as it is after being loaded (and expanded if necessary).
     *
     * @return The current playlist, or null if there isn't one.
     */
    static Playlist getCurrentPlaylist() {
        // Reads the static field directly; the worker thread can replace the value at any time.
        return currentPlaylist;
    }

}
