/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Load reads a stored file through
 * Playlist.PlaylistStore, expand rebuilds the loaded playlist's items from string-array resources
 * with Playlist.PlaylistBuilder, and save writes a playlist through a new store. Each step records
 * a PlaylistStatus in a field and in shared preferences, so the static readStatus helpers work
 * without the service instance. The static loadedPlaylist links the jobs: a successful load or
 * expand sets it, and expand and save read it.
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

public class Audioplayer_1586188825_6133c896ea_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance and by callers of setLoadedPlaylist; ACTION_EXPAND and ACTION_SAVE
	 * take their input from here, so one of them needs a prior load or setLoadedPlaylist to have
	 * any playlist to work on.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError reports it, and onDestroy
	 * reads it on the main thread to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread replaces it per job while onStartCommand and onDestroy
	 * read it on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder expandBuilder;
	/**
	 * Set only by a cancel intent in onStartCommand; onHandleIntent checks it before building an
	 * expansion and after loading.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_LOAD =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS =
			"com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID";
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
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.renletix.djrmxttdonate.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

	/**
	 * One preferences file holds the single STATUS key written by saveStatus and read by
	 * readStatus.
	 */
	private static final String PREF_NAME =
			"com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	
    public Audioplayer_1586188825_6133c896ea_PlaylistManager() {
        super("Audioplayer_1586188825_6133c896ea_PlaylistManager");
    }
    

    /**
     * Creates an intent to load the specified playlist asynchronously,
     * regardless of how old the playlist file is.
     *
     * @param context used to construct the Intent
     * @param filename name of the stored playlist to load
     * 
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
     * @see #BROADCAST_ERROR     
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
									context, 
									Audioplayer_1586188825_6133c896ea_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passes 0 explicitly because leaving the extra out would make onHandleIntent fall back to
		// the 24-hour default; loadPlaylist treats any value at or below 0 as no age limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    
	/**
	 * Returns the playlist only when the file loads and passes the age test, otherwise null with
	 * the reason left in status. A store that reports cancelled or failed without throwing sets no
	 * status, so status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before the load so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long diff = now - playlistStore.timestamp;
					// Example with the default limit: a file stamped 25 hours ago gives diff
					// 90,000,000, above 86,400,000, so the status becomes STALE. A timestamp later
					// than now gives a negative diff and is STALE as well.
					if (maxAgeMillis <= 0L ||
							(diff >= 0L && diff <= maxAgeMillis)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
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

	/**
	 * Reports UNKNOWN when the key has never been written. A stored string must match a
	 * PlaylistStatus name, because Enum.valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
																Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_NAME))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, 
															PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Matches the prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ constants use a
	 * shorter prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.renletix.djrmxttdonate.Audioplayer_1586188825_6133c896ea.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1586188825_6133c896ea_PlaylistManager.loadedPlaylist = playlist;
	}


	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException, it ends
	 * in ERROR_SAVING with an error broadcast carrying the filename. Only success sends
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean successful = false;
		if (playlist != null && 
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					successful = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!successful) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Keeps the field and the persisted value in step, so broadcasts from this instance and
	 * readStatus in other components report the same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF_NAME, status);
	}
	
	
    /**
     * Announces that the playlist was saved under the given filename.
     *
     * @see #BROADCAST_PLAYLIST_SAVED
     */
	private void broadcastSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}


	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME,
														Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}			
		}
	}


	/**
	 * Adds the current status so receivers can tell the failure kind apart; filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so they reflect the last state written even if
	 * no job is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
					status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
					status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Leaves a store alone while status is SAVING, so a write in progress is not cut off when the
	 * service is destroyed; a running load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && 
				playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (expandBuilder != null &&
				(expandBuilder.isPending() || expandBuilder.isRunning())) {
			expandBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status goes to LOADING first so isLoadingOrExpanding is true for the whole job.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
											DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: even when loadPlaylist returned a playlist,
					// a cancel reports CANCELLED_LOADING and the playlist is not stored or
					// broadcast as loaded.
					if (cancelled || 
							(playlistStore != null && playlistStore.isCancelled())  ||
							(expandBuilder != null && expandBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
					}
					else if (playlist != null) {
						Intent loadIntent = null;
						if (playlist != null) {
							loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored statically so a later expand or save works on this playlist.
							Audioplayer_1586188825_6133c896ea_PlaylistManager.loadedPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, 
												playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					}
					else {
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the store failed without throwing.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field and keeps the playlist that existed when the
				// expansion started.
				Playlist loadedPlaylist = 
						Audioplayer_1586188825_6133c896ea_PlaylistManager.loadedPlaylist;
				String originalPlaylistId = 
						(loadedPlaylist != null ? loadedPlaylist.id : null);
				if (loadedPlaylist != null) {
					// Each id defaults to 0 when the extra is missing and must name an existing
					// string-array resource, since Resources.getStringArray throws
					// Resources.NotFoundException otherwise.
					int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off even when the extra asks for it.
					boolean saveAfterExpanding = 
							(!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
															false));
					Playlist expandedPlaylist = null;
					// Checked before touching resources, so a cancel that arrives before the job
					// starts skips the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);						
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the loaded id and name and copies its
							// description and author; only the items come from the resource
							// arrays.
							expandBuilder =
									new Playlist.PlaylistBuilder(loadedPlaylist.id,
																loadedPlaylist.name);
							if (expandBuilder != null) {
								String[] files = 
										resources.getStringArray(filesResId);
								String[] titles = 
										resources.getStringArray(titlesResId);
								String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
								expandBuilder.description = loadedPlaylist.description;
								expandBuilder.author = loadedPlaylist.author;
								expandedPlaylist =
										expandBuilder.setItems(files, 
														titles, 
														descriptions, 
														trackTypes)
												.build();
							}
						}
					}
					// The builder may have been cancelled from onStartCommand while build ran;
					// that outcome beats any partial result.
					if (expandBuilder != null && expandBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);						
					}
					else if (expandedPlaylist != null) {
						// Status changes and AudioService is notified before the broadcast; when
						// saving follows, savePlaylist moves status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist, so a later ACTION_SAVE writes the
							// expanded version.
							Audioplayer_1586188825_6133c896ea_PlaylistManager.loadedPlaylist = 
									expandedPlaylist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, 
													expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);						
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no playlist loaded, savePlaylist rejects the null and reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, so a cancel
	 * acts on the current job at once instead of waiting its turn in the queue. The cancel intent
	 * is still handed to super, where it is queued and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			if (expandBuilder != null) {
				expandBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
