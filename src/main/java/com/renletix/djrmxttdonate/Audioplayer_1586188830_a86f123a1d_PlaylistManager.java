package com.renletix.djrmxttdonate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renletix.djrmxttdonate.Playlist.PlaylistBuilder;
import com.renletix.djrmxttdonate.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome by local broadcast. The latest status is also written to shared preferences so
 * other components can poll it through readStatus().
 */
public class Audioplayer_1586188830_a86f123a1d_PlaylistManager extends IntentService
{
	private static final String PACKAGE = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d";

	public static final String ACTION_LOAD = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d.PlaylistManager.action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_CANCEL = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = 
		"com.renletix.djrmxttdonate.Audioplayer_1586188830_a86f123a1d.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use a different base from the action and broadcast names, so getActionPrefix() does
	 * not match them.
	 */
	private static final String EXTRA_PREFIX = 
		"com.renletix.djrmxttdonate.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "STATUS";

	/**
	 * Static so the result outlives this service instance. It is set before each LOADED or
	 * EXPANDED broadcast so receivers can fetch it with getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistFile;
	
	// a flag set to true in onStartCommand if a cancel action is received
	// 		used to signal running work there has been a cancel request
	private volatile boolean cancelled;
	
	private volatile PlaylistBuilder playlistBuilder;
	
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1586188830_a86f123a1d_PlaylistManager() 
	{
		super("Audioplayer_1586188830_a86f123a1d_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist(), so a stored playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent i = new Intent( Audioplayer_1586188830_a86f123a1d_PlaylistManager.ACTION_LOAD
				, null, context, Audioplayer_1586188830_a86f123a1d_PlaylistManager.class );
		i.putExtra( EXTRA_FILENAME, filename );
		i.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return i;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, too old, cancelled or failed. The status
	 * says which, except for cancelled or failed, where the status is left as the caller set it.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		playlistFile = new PlaylistStore();
		if ( playlistFile != null )
		{
			try 
			{
				// Taken before load() so the time spent reading does not count toward the file's
				// age.
				final long nowTimeMillis = System.currentTimeMillis();
				playlistFile.load( this, filename );
				if (playlistFile.isCancelled()
						|| playlistFile.isFailed() )
				{
					// can't do anything if the playlist failed loading
				}
				else
				{
					// Example: maxAgeMillis 86,400,000 (24 h) and a file saved 25 h ago gives
					// fileAge 90,000,000, so the playlist is STALE. A negative age, from a
					// timestamp later than now, is rejected whenever a max age is set.
					final long fileAge = nowTimeMillis - playlistFile.timestamp;
					// if maxAgeMillis is > 0, check playlist age:
					if ( !( maxAgeMillis > 0 )
							|| ( ( fileAge >= 0 )
								&& ( fileAge <= maxAgeMillis ) ) ) 
					{
						// if no maximum age OR
						// playlist is young enough

						playlist = playlistFile.toPlaylist( this );
						// we got a playlist!
						setStatus( PlaylistStatus.FRESH );

						// The audio service is told before onHandleIntent() sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded( playlist );

					}
					else 
					{
						// too old
						setStatus( PlaylistStatus.STALE );
					}  
				}
			}
			catch (FileNotFoundException e) 
			{
				// probably means the local file doesn't exist yet
				setStatus( PlaylistStatus.NOT_FOUND );
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf() throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = null;
		settings = contextWrapper.getSharedPreferences( 
				PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE );
		// if we found our preferences store
		if ( settings != null )
		{
			if ( settings.contains( "STATUS" ) )
			{
				// the STATUS setting exists
				status = PlaylistStatus.valueOf( settings
						.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		// Matches the start of every ACTION_ and BROADCAST_ constant. Example: prefix plus
		// action.LOAD equals ACTION_LOAD.
		return Audioplayer_1586188830_a86f123a1d_PlaylistManager.PACKAGE + ".PlaylistManager.";
	}
	static void setCurrentPlaylist( Playlist currentPlaylist )
	{
		Audioplayer_1586188830_a86f123a1d_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) 
	{
		// save a NULL playlist not allowed
		if ( playlist != null 
				&& filename != null 
				&& !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			playlistFile = new PlaylistStore( playlist );
			// if we have a valid PlaylistStore
			if ( playlistFile != null )
			{
				// call saves synchronously
				try 
				{
					playlistFile.save( this, filename );
					setStatus( PlaylistStatus.SAVED );

					broadcastPlaylistSaved( filename );
					// Returning here keeps a successful save from falling through to the error
					// report below.
					return;
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		// save not started for ANY reason signal error
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	private void setStatus( PlaylistStatus status ) 
	{
		this.status = status;
		// persist it so other components can read it
		this.putStatus( "STATUS", status );
	}
	private void broadcastPlaylistSaved( String filename )
	{
		// Sends a local broadcast with the saved filename
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );

		broadcaster.sendBroadcast( intent );
	}
	
	private void putStatus( String key, PlaylistStatus status )
	{
		// see if we can store Preferences
		SharedPreferences settings = null;
		settings = getSharedPreferences( 
				PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE );
		// if we found our preferences store
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) 
			{
				editor.putString( 
						key, status.name() );

				// commit() writes synchronously, so readStatus() sees the new status as soon as
				// setStatus() returns.
				editor.commit(); 
			}
		}
	}
	private void broadcastError( String filename, String playlistId )
	{
		// Sends a local broadcast with the current status and,
		// where known, the filename and playlist id
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Sends the status as it stands now, so callers must set the error status before calling
		// this.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		broadcaster.sendBroadcast( intent );
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) 
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		// Must call super:
		super.onCreate();

		// set up the broadcaster to broadcast status changes to listeners
		broadcaster = LocalBroadcastManager.getInstance(this);

		return;
	}

	/**
	 * A store is not cancelled while the status is SAVING, so an in-progress save is allowed to
	 * finish.
	 */
	@Override
	public void onDestroy()
	{
		// signal the parsers to stop ASAP
		
		// if we're not in the midst of saving
		if ( this.status != PlaylistStatus.SAVING
				// and we have a playlist store
				&& playlistFile != null 
				// and the store thinks it's still going
				&& ( playlistFile.isPending() 
						|| playlistFile.isRunning() ) )
		{
			// signal we want to cancel
			playlistFile.state = PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		
		// if we have a playlist builder
		if ( playlistBuilder != null 
				// and the builder thinks it's still going
				&& ( playlistBuilder.isPending()
						|| playlistBuilder.isRunning() ) )
		{
			// signal we want to cancel
			playlistBuilder.cancel();
		}
		// Must call super:
		super.onDestroy();

		return;
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		// Gets data from the incoming Intent
		String action = null;
		String filename = null;
		if ( intent != null )
		{
			action = intent.getAction();
		} 

		if ( action != null )
		{
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );

				filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra, files older than 24 h (86,400,000 ms) count as stale.
				// createLoadIntent() passes 0 to skip the check.
				long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS 
						, 24 * 60 * 60 * 1000 );

				if ( filename == null 
						|| "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					Playlist playlist = loadPlaylist( filename, maxAgeMillis );

					// A cancel from onStartCommand() may arrive while loadPlaylist() runs. Any of
					// these three flags turns the outcome into CANCELLED_LOADING, even when a
					// playlist was read.
					if ( !cancelled
							&& ( playlistFile == null 
									|| !playlistFile.isCancelled() )
							&& ( playlistBuilder == null 
									|| !playlistBuilder.isCancelled() ) )
					{
						if ( playlist != null )
						{
							if ( playlist != null )
							{
								Intent result = new Intent();
								result.setAction( BROADCAST_PLAYLIST_LOADED );
								result.addCategory( Intent.CATEGORY_DEFAULT );

								// put the result in a static object for the listeners to pick up
								currentPlaylist = playlist;
								result.putExtra( EXTRA_FILENAME, filename );
								result.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

								broadcaster.sendBroadcast( result );
							}
							return;
						}
					
						// not loaded: report the status left by loadPlaylist()
						Intent result = new Intent();
						result.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						result.addCategory( Intent.CATEGORY_DEFAULT );
						// Status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
						// store reported failure.
						result.putExtra( EXTRA_STATUS, status.name() );
						result.putExtra( EXTRA_FILENAME, filename );
						broadcaster.sendBroadcast( result );
					}
					else 
					{
						// we were cancelled 
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				// This local shadows the static field. The static is replaced only after a
				// successful expand.
				Playlist currentPlaylist = getCurrentPlaylist();
				if ( currentPlaylist == null )
				{
					// nothing to expand
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				String playlistId = currentPlaylist.id;
				// A missing extra leaves 0, which names no resource, so getStringArray() throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename still passes this test; savePlaylist() then rejects it and
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = 
					!"".equals( filename )
					&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				Playlist playlist = null;
				
				Resources r = null;

				// if we were cancelled
				if ( cancelled )
				{
					// we were cancelled 
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, currentPlaylist.id );
					return;
				}
				else
				{
					// WE'RE STILL GOOD TO GO
					if ( currentPlaylist != null
							&& ( r = this.getResources() ) != null ) 
					{
						playlistBuilder = 
							new PlaylistBuilder( currentPlaylist.id, currentPlaylist.name );
						// if we have a valid PlaylistBuilder
						if ( playlistBuilder != null )
						{
							// parse the playlist data
							final String[] itemFiles = r.getStringArray( filesResId );
							final String[] itemTitles = r.getStringArray( titlesResId );
							final String[] itemDescriptions = r.getStringArray( descriptionsResId );
							final String[] itemTrackTypes = r.getStringArray( trackTypesResId );

							// carry the playlist's properties over to the builder
							playlistBuilder.description = currentPlaylist.description;

							// to do this we have to wait for parsing to complete
							playlist = playlistBuilder.setItems(
									itemFiles, itemTitles, itemDescriptions, itemTrackTypes )
								.build();
						}
					} 
				}
				if ( playlistBuilder != null 
						&& playlistBuilder.isCancelled() ) 
				{
					// we were cancelled 
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else
				{
					if ( playlist != null )
					{
						this.setStatus( PlaylistStatus.EXPANDED );
						
						// Receives the expanded playlist; the static is swapped to it just below.
						AudioService.onPlaylistExpanded( playlist );

						Intent result = new Intent();
						result.setAction( BROADCAST_PLAYLIST_EXPANDED );
						result.addCategory( Intent.CATEGORY_DEFAULT );

						// put the result in a static object for the listeners to pick up
						Audioplayer_1586188830_a86f123a1d_PlaylistManager.currentPlaylist = playlist;
						result.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

						broadcaster.sendBroadcast( result );

						if ( saveAfterExpanding )
						{
							// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
							// first, then SAVED or an error.
							savePlaylist( playlist, filename );
						}
					}
					else
					{
			            setStatus( PlaylistStatus.ERROR_EXPANDING );
			            broadcastError( null, playlistId );
					}
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist() sets SAVING again and reports ERROR_SAVING when no playlist is
				// current.
				setStatus( PlaylistStatus.SAVING );
				filename = intent.getStringExtra( EXTRA_FILENAME );
					
				savePlaylist( getCurrentPlaylist(), filename );

			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// cancel is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued. This is the only way a cancel can reach
	 * work already running in onHandleIntent().
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
 	{
		String action = null;
		if ( intent != null )
		{
			action = intent.getAction();
		}
		if ( ACTION_CANCEL.equals( action ) )
		{
			// Never cleared, so every later LOAD or EXPAND handled by this instance also takes the
			// cancelled path.
			cancelled = true;
			if ( playlistFile != null )
			{
				// signal we want to cancel
				playlistFile.state = PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if ( playlistBuilder != null )
			{
				// signal we want to cancel
				playlistBuilder.cancel();
			}
			stopSelf(); // stop service right away
		}
		// CANCEL is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand( intent, flags, startId );
	}
	
}
