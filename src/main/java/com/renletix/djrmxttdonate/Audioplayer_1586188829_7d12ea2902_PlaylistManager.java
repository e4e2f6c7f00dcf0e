/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker
 * thread, while CANCEL is acted on earlier, on the main thread. Each step writes a PlaylistStatus
 * both to a field and to private SharedPreferences, so other components can poll it through the
 * static getStatus, isLoading, isSaving and isExpanding helpers. A loaded or expanded playlist
 * becomes the process-wide currentPlaylist, is passed to AudioService and is announced by local
 * broadcast. Failures send an ERROR or PLAYLIST_NOT_LOADED broadcast that carries the status name.
 * The store and builder fields hold the work in progress so that cancellation and onDestroy can
 * reach it.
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

public class Audioplayer_1586188829_7d12ea2902_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance in the process. LOAD and EXPAND results and setPlaylist assign it;
   * getPlaylist reads it, and it is the source for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read it and mark it cancelled on the main thread
   * while the worker thread assigns it.
   */
  private volatile Playlist.PlaylistStore store;
  /**
   * Assigned only during EXPAND; a cancel() from the main thread is detected afterwards through
   * isCancelled.
   */
  private volatile Playlist.PlaylistBuilder builder;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before building.
   */
  private volatile boolean cancelled;
  /**
   * Created in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
   * helpers can rely on it.
   */
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1586188829_7d12ea2902_PlaylistManager()
  {
    super("Audioplayer_1586188829_7d12ea2902_PlaylistManager");
  }

  /**
   * Sends a maximum age of 0, which turns off the age check in loadPlaylist; a LOAD intent without
   * that extra gets a one-day limit instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.action.LOAD", null, context, Audioplayer_1586188829_7d12ea2902_PlaylistManager.class);
    intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the parsed playlist only when the store finished without being cancelled or failing
   * and, for a positive maxAgeMillis, the file's timestamp falls within that age. Otherwise it
   * returns null, recording STALE, NOT_FOUND or ERROR_LOADING where that applies. AudioService is
   * told about the playlist before the caller stores it in currentPlaylist.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.store = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (this.store != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before loading, so time spent reading the file does not count toward
        // the age.
        long now = System.currentTimeMillis();
        this.store.load(this, fileName);
        if ((!this.store.isCancelled()) && (!this.store.isFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
          // 90000000, which exceeds the limit, so the status becomes STALE and null is returned.
          long age = now - this.store.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.store.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is not logged; only other I/O errors print a stack trace.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so any context in the process can poll it without binding to the
   * service. A missing key yields UNKNOWN, and a stored name that is not a PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This preference file and the "STATUS" key must match storeStatus.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Every action and broadcast name used here starts with this string, for example the prefix plus
   * action.LOAD; the extra keys use a different prefix.
   */
  public static String getActionPrefix()
  {
    return "com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.";
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty file name, skips the store and goes straight to
   * ERROR_SAVING. On success it records SAVED and broadcasts PLAYLIST_SAVED. An IOException falls
   * through to the same ERROR broadcast, which carries the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistStore(playlist);
      if (this.store == null)
        return;
      try
      {
        this.store.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Every status change passes through here, so the field used in broadcasts and the persisted
   * copy read by getStatus hold the same value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus("STATUS", status);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so statuses are persisted in the order
        // they are set.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra names the failure, such as CANCELLED_LOADING or ERROR_EXPANDING; the file
   * name and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so a caller waiting on either
   * sees an expansion as busy.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running store is marked cancelled unless the status is SAVING, in which case
    // the store is left untouched; a pending or running builder is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning())))
      this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // LOAD rejects a missing or empty file name at once. Otherwise it loads the playlist, checks
      // for cancellation, and then either publishes currentPlaylist with PLAYLIST_LOADED or
      // reports PLAYLIST_NOT_LOADED.
      if ("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME");
        // Without this extra the maximum age defaults to 86400000 ms, one day.
        long maxAgeMillis = intent.getLongExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Checked after loading because CANCEL can arrive on the main thread while loadPlaylist
        // runs; a cancelled load reports CANCELLED_LOADING even if a playlist was produced.
        if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        notLoadedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      // EXPAND rebuilds currentPlaylist from four string-array resources whose ids come in the
      // intent, keeping its id, name, author and description, and can then save the result.
      if ("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // A missing id extra defaults to 0, which is never a valid resource id, so
          // getStringArray would throw Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME");
          // A null file name passes this check, so a save is still attempted, and savePlaylist
          // then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            expanded = null;
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.builder = new Playlist.PlaylistBuilder(source.id, source.name);
              if (this.builder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.builder.author = source.author;
                this.builder.description = source.description;
                expanded = this.builder.setItems(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // The builder can be cancelled from the main thread while build runs, so its flag is
          // checked before the result is used.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving happens after currentPlaylist and the broadcast are updated, so an
            // ERROR_SAVING outcome still leaves the expanded playlist in place.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when there is no current playlist to expand, so neither a file name nor an id is
        // reported.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL can flag the store and builder
   * while the worker is still busy with an earlier intent; stopSelf then asks the service to stop.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.renletix.djrmxttdonate.Audioplayer_1586188829_7d12ea2902.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null)
        this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
