/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current playlist in a static field that other code reads and sets. Each request
 * writes its progress to a status that is mirrored into private SharedPreferences, so the static
 * helpers can report loading, saving or expanding without a service instance. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved or error) carrying the status name,
 * filename or playlist id. A cancel request is handled in onStartCommand before it is queued,
 * setting flags that the running request checks once its work returns.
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

public class Audioplayer_1586188830_86af91735f_PlaylistManager extends IntentService {

	/**
	 * Private preferences file that holds only the status written by setStatus, under the key
	 * STATUS_PREF.
	 */
	private static final String PREFS_KEY = "com.renletix.djrmxttdonate.Audioplayer_1586188830_86af91735f.PlaylistManager";

	/**
	 * Prefix of every outgoing broadcast action; it starts with the string getActionPrefix
	 * returns, so receivers can match on either.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.renletix.djrmxttdonate.Audioplayer_1586188830_86af91735f.PlaylistManager.broadcast.";
	private static final String LOAD_ACTION = "com.renletix.djrmxttdonate.Audioplayer_1586188830_86af91735f.PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION = "com.renletix.djrmxttdonate.Audioplayer_1586188830_86af91735f.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.renletix.djrmxttdonate.Audioplayer_1586188830_86af91735f.PlaylistManager.action.CANCEL";
	private static final String EXPAND_ACTION = "com.renletix.djrmxttdonate.Audioplayer_1586188830_86af91735f.PlaylistManager.action.EXPAND";

	private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String FILENAME_EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String STATUS_EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String STATUS_PREF = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any single service instance; a successful load or expand replaces it,
	 * and expand and save read from it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Replaced on each request; volatile because onStartCommand and onDestroy on the main thread
	 * mark them cancelled while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a cancel request and never cleared, so later load or expand requests on this
	 * instance are also reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts UNKNOWN; its name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1586188830_86af91735f_PlaylistManager() {
		super("Audioplayer_1586188830_86af91735f_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any stored playlist is accepted;
	 * without this extra onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1586188830_86af91735f_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
		return intent;
	}

	/**
	 * Returns the playlist only when the store loaded it uncancelled, unfailed and not stale;
	 * otherwise null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged
	 * when the store reports cancel or failure without throwing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (null != loader) {
			PlaylistStatus errorStatus = null;
			try {
				// calculate age of playlist
				long now = System.currentTimeMillis();

				// The current time is read before the load, so time spent loading does not add to
				// the age.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAge = now - loader.timestamp;
					// A max age of 0 or less skips the check, and a timestamp in the future
					// (negative age) also counts as stale. Example: max age 86400000 with a
					// timestamp 90000000 ms old gives STALE and a null result.
					if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					// returns the constructed playlist
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent checks for cancel
					// and before broadcastPlaylistLoaded stores it as shared.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (null != errorStatus) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context without a running service; returns
	 * UNKNOWN when none was written, and Enum.valueOf throws IllegalArgumentException for a stored
	 * string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		if (null != playlistPrefs && playlistPrefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(playlistPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.renletix.djrmxttdonate.Audioplayer_1586188830_86af91735f.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
	 * without touching storage; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is written before the save starts, so onDestroy leaves this store running instead
		// of marking it cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistStore(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Field and preference change together, so readStatus elsewhere sees every transition; commit
	 * writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void writeStatusPref(final String pref, final PlaylistStatus status) {
		SharedPreferences activityPreferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (null != activityPreferences) {
			SharedPreferences.Editor editor = activityPreferences.edit();
			if (null != editor) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (null != filename) {
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last state written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so every broadcast method can
		// rely on broadcastManager being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, except while status is SAVING so an
		// in-progress save can finish; a pending or running expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch writes its in-progress status first, so the static helpers report it for the
	 * whole time the request runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(FILENAME_EXTRA);
			long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
					86400000L); // max age defaults to one day

			// Checked after LOADING was written, so an empty or missing filename moves the status
			// straight to ERROR_LOADING.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked only after loading returns; the cancelled flag, a cancelled
			// store or an expander still cancelled from an earlier expand on this instance all
			// discard the result as CANCELLED_LOADING.
			if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (null != playlist) {
				broadcastPlaylistLoaded(filename, playlist);
			}
			else {
				// Reached when not cancelled and nothing loaded; the status name (STALE,
				// NOT_FOUND, ERROR_LOADING, or LOADING after a store failure without an exception)
				// tells receivers which case it was.
				Intent errorIntent = new Intent();
				errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra(STATUS_EXTRA, status.name());
				errorIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(errorIntent);
			}
		}
		else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;

			// Keeps the shared playlist's id, name, description and author and rebuilds its items
			// from four string-array resources whose ids come in the intent.
			Playlist dirtyPlaylist = sharedPlaylist;
			if (null == dirtyPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = dirtyPlaylist.id;
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			boolean saveAfterExpand = false;
			// Only an empty filename turns off save-after-expand; with a null filename the flag is
			// still read, and savePlaylist then ends in ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpand = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			}

			// A cancel already received skips the build and reports CANCELLED_EXPANDING with the
			// playlist id.
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, dirtyPlaylist.id);
				return;
			}
			else if (null != dirtyPlaylist) {
				Resources resources = getResources();
				if (null != resources) {
					expander = new Playlist.PlaylistBuilder(dirtyPlaylist.id, dirtyPlaylist.name);
					if (null != expander) {
						String[] filenames = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);

						// copy properties from dirty playlist
						expander.description = dirtyPlaylist.description;
						expander.author = dirtyPlaylist.author;
						playlist = expander.setItems(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// The builder can be cancelled from the main thread while build runs; its result is
			// then dropped and sharedPlaylist is left as it was.
			if (null != this.expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, before sharedPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);

				if (null != playlist) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Replaced before the broadcast is sent, so a receiver calling getPlaylist
					// gets the expanded list whose id is in the extra.
					sharedPlaylist = playlist;
					playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}

				// Saves the expanded playlist just built, moving the status on from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (SAVE_ACTION.equals(action)) {
			// Saves whatever sharedPlaylist holds at this moment; if it is null, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist dirtyPlaylist = sharedPlaylist;
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(dirtyPlaylist, filename);
		}
		else if (CANCEL_ACTION.equals(action)) {
			// cancelling is handled in onStartCommand
			return;
		}
	}

	/**
	 * The playlist becomes shared before the broadcast, so a receiver's getPlaylist call already
	 * sees it.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (null != playlist) {
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			sharedPlaylist = playlist;

			playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
			playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

			broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the request
	 * onHandleIntent is still processing instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (null != loader) {
					// mark the loader as cancelled
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (null != expander) {
					// use cancel here to set flag
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which runs its own cancel checks on the
				// store and builder.
				stopSelf();
			}
		}
		// The intent, CANCEL included, is still queued by super; onHandleIntent returns at once
		// for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
