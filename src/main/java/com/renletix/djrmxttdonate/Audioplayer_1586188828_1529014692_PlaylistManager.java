/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reporting
 * outcomes through local broadcasts and a status kept in private shared preferences. LOAD reads a
 * stored playlist, checks its age and makes it the static current playlist. EXPAND builds a fuller
 * playlist from four string-array resources named in the intent and can save it afterwards, and
 * SAVE writes the current playlist to a file. EXPAND and SAVE work on whatever LOAD, EXPAND or
 * setCurrentPlaylist last stored. A CANCEL intent is caught on the main thread, which flags the
 * service and cancels the active store and builder.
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
 * Status is kept twice: the volatile field feeds the broadcasts this instance sends, and the
 * shared-preferences copy feeds the static queries, which need no service instance; setStatus
 * updates both.
 */
public class Audioplayer_1586188828_1529014692_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
   * in this class clears it, so once set it applies to every later LOAD and EXPAND this instance
   * handles.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load and each save, so onDestroy and a CANCEL act on the most recent store
   * only.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Static, so it outlives a single service instance; readers get null until a load, expansion or
   * setCurrentPlaylist stores one.
   */
  private static Playlist currentPlaylist;
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.action.LOAD", null, context, Audioplayer_1586188828_1529014692_PlaylistManager.class);
    
    intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", filename);
    // With a maximum age of 0 a load started this way never ends STALE; the one-day default in
    // onHandleIntent applies only when this extra is absent.
    intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only when the store loads it without cancel or failure and it passes the
   * age check, otherwise null. STALE, NOT_FOUND and ERROR_LOADING are set here, but a cancelled or
   * failed store leaves the caller's LOADING in place. Example: with a maximum of 86400000 and a
   * timestamp 90000000 ms old, age exceeds the maximum, status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist retval = null;
    
    this.loader = new Playlist.PlaylistStore();
    if (this.loader != null) {
      try
      {
        // The clock is read before load. A stored timestamp later than this gives a negative age,
        // which counts as stale whenever a positive maximum age is set.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts a playlist of any age
          if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            retval = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation, so it is told even of a load whose broadcast is then replaced by a
            // cancel error.
            AudioService.onPlaylistLoaded(retval);
          }
        }
      }
      catch (FileNotFoundException fnf)
      {
        // FileNotFoundException is a subclass of IOException, so this handler must stay above the
        // general one for a missing file to report NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return retval;
  }
  
  /**
   * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
   * with an error broadcast; an IOException from save ends the same way.
   */
  private void savePlaylist(Playlist p, String filename)
  {
    if ((p != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistStore(p);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // The saved broadcast is sent only after save returns without an exception.
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Every call writes to shared preferences with a blocking commit, so each status change costs a
   * disk write on the calling thread.
   */
  private void setStatus(PlaylistStatus s)
  {
    this.status = s;
    storeStatus("STATUS", this.status);
  }
  
  /**
   * Returns UNKNOWN when the key was never written; a stored string that is not a constant name
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    
    // This preference name must match the one storeStatus writes to.
    SharedPreferences settings = context.getSharedPreferences("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager", Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      retval = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return retval;
  }
  
  /**
   * The status extra is taken from the field, so callers call setStatus before this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", filename);
    
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences settings = getSharedPreferences("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist p)
  {
    currentPlaylist = p;
  }
  
  /**
   * These checks read the persisted status, so they work from any component with a context and
   * reflect the last value written, even after the service stops.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public static String getKeyPrefix()
  {
    return "com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.";
  }
  
  public Audioplayer_1586188828_1529014692_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1586188828_1529014692_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled, since onCreate runs before onHandleIntent; every broadcast
    // method depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running load is cancelled, but a save in progress is left alone
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is recorded before the filename is checked, so an absent or empty name moves it
        // on to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME");
        // 86400000 ms is 24 hours.
        long maxAgeMilliseconds = intent.getLongExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // Cancellation is checked before the result, so a playlist loaded just before a cancel
          // is not broadcast and does not become current.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if ((this.loader != null) && (this.loader.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist changes only on a successful, uncancelled load.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
            // store reported failure.
            notLoadedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", filename);
            
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // A missing id defaults to 0, which getStringArray rejects with
          // Resources.NotFoundException, so all four extras are needed.
          int filesResId = intent.getIntExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILES_RES_ID", 0);
          
          int titlesResId = intent.getIntExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.TITLES_RES_ID", 0);
          
          int descsResId = intent.getIntExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          
          int typesResId = intent.getIntExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String filename = intent.getStringExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME");
          
          // A null filename counts as having a value here; with SAVE_AFTER_EXPANDING set it
          // reaches savePlaylist, which then reports ERROR_SAVING.
          boolean filenameHasValue = !"".equals(filename);
          boolean saveAfterExpanding = (intent.getBooleanExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) && (filenameHasValue);
          
          Playlist expanded = null;
          // Cancellation is checked before the resource arrays are read, so nothing is built.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder receives the current playlist's id, name, description and author, and
              // its items from the four arrays.
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descs = resources.getStringArray(descsResId);
                String[] types = resources.getStringArray(typesResId);
                
                this.expander.description = playlist.description;
                this.expander.author = playlist.author;
                
                expanded = this.expander.setItems(files, titles, descs, types).build();
              }
            }
          }
          // A cancel during build wins even if build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService is told before the broadcast and before the current playlist is
            // replaced.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // A save here moves the status on to SAVED or ERROR_SAVING after EXPANDED was
            // broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // Without a current playlist there is no id to report, so both extras are left out.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME");
        
        savePlaylist(playlist, filename);
      }
      else
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, so a cancel takes effect while the worker is busy. The intent still
    // goes to super, so it is also queued and later falls through onHandleIntent's final branch.
    if ((intent != null) && ("com.renletix.djrmxttdonate.Audioplayer_1586188828_1529014692.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        // The store is cancelled by setting its state directly, the builder through cancel.
        this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf stops the service even with intents still queued.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
