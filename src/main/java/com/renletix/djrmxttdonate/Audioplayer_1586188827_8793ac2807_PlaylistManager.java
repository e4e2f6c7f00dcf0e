/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so other components can follow progress through the
 * static readStatus helpers. A loaded or expanded playlist is kept in a static field shared across
 * instances, which is set just before the success broadcast goes out. Cancel requests are caught
 * in onStartCommand on the calling thread and mark the running store or builder as cancelled. The
 * worker checks for this only after its load or build returns. onDestroy cancels the same way but
 * leaves a running save alone.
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

// A Service that expands, saves and loads playlists and reports
// the results with local broadcast Intents
public class Audioplayer_1586188827_8793ac2807_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
	 * copy its name into EXTRA_STATUS, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever store was created last, for loading in loadPlaylist or saving in
	 * savePlaylist; volatile because onStartCommand and onDestroy on the main thread mark it
	 * cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand; onHandleIntent checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled = false;
	// Actions that make the service load, save or expand a playlist or cancel
	// a load, save or expand operation
	protected final static String ACTION_LOAD =
		getPrefix() + "action.LOAD";
	protected final static String ACTION_SAVE =
		getPrefix() + "action.SAVE";
	protected final static String ACTION_EXPAND =
		getPrefix() + "action.EXPAND";
	protected final static String ACTION_CANCEL =
		getPrefix() + "action.CANCEL";
	// Extras for ACTION_LOAD
	protected final static String EXTRA_FILENAME =
		"com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
	protected final static String EXTRA_MAX_AGE_MILLISECS =
		"com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Extras for ACTION_EXPAND
	protected final static String EXTRA_FILES_RES_ID =
		"com.renletix.djrmxttdonate.PlaylistManager.extra.FILES_RES_ID";
	protected final static String EXTRA_TITLES_RES_ID =
		"com.renletix.djrmxttdonate.PlaylistManager.extra.TITLES_RES_ID";
	protected final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.renletix.djrmxttdonate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.renletix.djrmxttdonate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.renletix.djrmxttdonate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Status extra for Broadcast Intents
	protected final static String EXTRA_STATUS =
		"com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS";
	// Actions for Broadcast Intents, containing extra data
	public static final String ACTION_PLAYLIST_LOADED =
		getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED =
		getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR =
		getPrefix() + "broadcast.ERROR";
	// Extras for Broadcast Intents
	public static final String EXTRA_PLAYLIST_ID =
		"com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID";
	// Maximum allowed age of a loaded playlist. This will be used if no
	// age is passed in an Intent. 86400000 ms = 24 hours.
	public static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000;
	// The current playlist, shared by all instances of the service
	private static Playlist currentPlaylist = null;
	// SharedPreferences file that holds the persisted status
	static final String PREFS_NAME = getPrefix().replaceAll("\\.$", "");
	static final String STATUS_KEY = "STATUS";
	/**
	 * Shared by the action constants, so receivers must match these full strings; as a static
	 * method it can be called from the static field initializers.
	 */
	public static String getPrefix() {
		return "com.renletix.djrmxttdonate.Audioplayer_1586188827_8793ac2807.PlaylistManager.";
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any component that has a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// PREFS_NAME is the prefix with its trailing dot removed, for example
		// "...PlaylistManager." becomes "...PlaylistManager"; saveStatus writes to the same file.
		SharedPreferences settings = contextWrapper.getSharedPreferences(
			Audioplayer_1586188827_8793ac2807_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		// If nothing was ever stored the result is UNKNOWN; valueOf throws
		// IllegalArgumentException for a string that is not a PlaylistStatus name, and saveStatus
		// only writes name() values.
		if (settings != null && settings.contains(STATUS_KEY))
			readStatus = PlaylistStatus.valueOf(settings.getString(
				STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1586188827_8793ac2807_PlaylistManager.class);
		intent.putExtra(
			EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a playlist of any age is
		// accepted; an Intent without this extra gets the 24-hour default instead.
		intent.putExtra(
			EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	public Audioplayer_1586188827_8793ac2807_PlaylistManager() {
		super("Audioplayer_1586188827_8793ac2807_PlaylistManager");
	}
	@Override
    public void onCreate() {
    	// Initialize BroadcastManager
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	@Override
    public void onDestroy() {
		// Stop unfinished work, except while a playlist is being saved
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		// The builder is cancelled whatever the status is.
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
        super.onDestroy();
    }
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				// A null or empty filename is reported as ERROR_LOADING without attempting a load.
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, so a cancelled load is reported as
					// CANCELLED_LOADING and no playlist is broadcast, even though loadPlaylist may
					// already have handed one to AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result covers stale, not found, unreadable and failed loads; the
					// NOT_LOADED broadcast carries the current status so receivers can tell these
					// cases apart.
					if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
    		} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					// Kept so the error broadcasts below can name the playlist even when nothing
					// was built.
					String playlistId = current.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING after the expanded broadcast.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Build the expanded Playlist separately
							expander = new Playlist.PlaylistBuilder(
									current.id, current.name);
							if (expander != null) {
								String[] files =
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								// Fields are copied from the current playlist so the expanded one
								// keeps its description.
								expander.description = current.description;
								playlist = expander.setItems(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled build reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, which becomes current only inside
						// broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving runs after the expanded broadcast on the same worker thread and
						// moves the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    		} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever playlist is current at this moment, which may be null;
    			// savePlaylist turns that case into ERROR_SAVING.
    			savePlaylist(getCurrentPlaylist(), filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// stopSelf() was called in onStartCommand()
    		}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before they reach the worker thread
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so that it can be read with readStatus()
		saveStatus(STATUS_KEY, status);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
			Audioplayer_1586188827_8793ac2807_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus called from another component sees
				// the new value once setStatus returns.
				editor.commit();
			}
		}
	}
	// Loads a playlist from a file; returns null if it is stale, cancelled
	// or could not be read
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null, and this method leaves the status
				// unchanged in that case.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAgeMillisecs = now - loader.timestamp;
					// With the 24-hour default, a timestamp 25 hours old gives an age of 90000000
					// ms, which is above 86400000, so the playlist is STALE and null is returned.
					// A timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 ||
							playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				        AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
	        	// A missing file becomes NOT_FOUND rather than ERROR_LOADING; this catch must come
	        	// before the one for IOException, its superclass.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
	    		e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load store, so a later cancel request acts on this save store, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A null playlist, a null or empty filename and a failed write are all reported the same
		// way, as ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist get this playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the current one
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set last, so callers set the specific error or cancel status first;
		// the filename and id extras are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
