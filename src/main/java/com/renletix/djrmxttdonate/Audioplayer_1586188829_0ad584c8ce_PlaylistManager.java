/*
 * Runs playlist load, expand and save jobs as a queued background service, handling one intent at
 * a time on its worker thread and reporting each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in the status field and in private shared preferences, so the
 * static status helpers can read progress from any context without a live instance. A loaded or
 * expanded playlist is kept in a static slot that EXPAND and SAVE read, so those actions depend on
 * an earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread,
 * flagging the loader and builder that the worker checks.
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

public class Audioplayer_1586188829_0ad584c8ce_PlaylistManager extends IntentService
  {
  /**
   * Replaced for each load or save, and also read by onDestroy and onStartCommand on the main
   * thread, which is why it is volatile.
   */
  private volatile Playlist.PlaylistStore playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Last status set; broadcastError and the not-loaded broadcast read it, so setStatus must run
   * before them.
   */
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by CANCEL in onStartCommand and checked by the worker after a load and before an
   * expansion; no shown code clears it, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Builds a LOAD intent for this service. Its max-age extra is 0, so a playlist loaded through it
   * is never rejected as stale, while a LOAD intent lacking the extra gets the one-day default in
   * onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
    {
    String action = "com.renletix.djrmxttdonate.Audioplayer_1586188829_0ad584c8ce.PlaylistManager.action.LOAD";
    Intent i = new Intent(action, null, context, Audioplayer_1586188829_0ad584c8ce_PlaylistManager.class);
    String intentFilename = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
    i.putExtra(intentFilename, filename);
    String cutoff = "com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS";
    i.putExtra(cutoff, 0L);
    return i;
    }
  /**
   * Reads the file through a fresh PlaylistStore and returns the playlist, or null when the store
   * was cancelled or failed, or the file is stale, missing or unreadable. The status ends as
   * FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled or failed store returns null and leaves
   * the caller's LOADING status in place.
   */
  private Playlist loadPlaylist(String filename, long staleCutoffMilliseconds)
    {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistStore();
    if (playlistLoader != null)
      {
      PlaylistStatus newStatus;
      try
        {
        // The clock is read before loading, so time spent reading the file does not count toward
        // its age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
          {
          long timestamp = playlistLoader.timestamp;
          // For example, with a cutoff of 86400000 and a timestamp 90000000 ms before now, elapsed
          // exceeds the cutoff and the load ends STALE with null; a cutoff of 0 skips the check
          // entirely.
          long elapsed = now - timestamp;
          // a positive cutoff rejects playlists older than it or dated in the future
          if (staleCutoffMilliseconds > 0
              && (elapsed < 0 || elapsed > staleCutoffMilliseconds))
            {
            setStatus(PlaylistStatus.STALE);
            return playlist;
            }
          playlist = playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent stores it in the shared
          // slot and broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          }
        return playlist;
        }
      catch (FileNotFoundException e)
        {
        newStatus = PlaylistStatus.NOT_FOUND;
        }
      catch (IOException e)
        {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
        }

      setStatus(newStatus);
      }
    return playlist;
    }
  /**
   * Returns the status last stored by setStatus, or UNKNOWN when none was stored; a stored name
   * matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
    {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    String preferencesLabel = "com.renletix.djrmxttdonate.Audioplayer_1586188829_0ad584c8ce.PlaylistManager";
    // The file name and mode must match those in saveStatusPref.
    SharedPreferences preferences =
        ctxWrapper.getSharedPreferences(preferencesLabel, Context.MODE_PRIVATE);
    if (preferences != null)
      {
      String key = "STATUS";
      if (preferences.contains(key))
        {
        String defaultStatus = PlaylistStatus.UNKNOWN.name();
        String savedStatus = preferences.getString(key, defaultStatus);
        result = PlaylistStatus.valueOf(savedStatus);
        }
      }
    return result;
    }
  /**
   * Broadcast actions are this prefix plus "broadcast.NAME". Extra keys use the shorter
   * "com.renletix.djrmxttdonate.PlaylistManager.extra." prefix instead.
   */
  public static String getActionPrefix()
    {
    return "com.renletix.djrmxttdonate.Audioplayer_1586188829_0ad584c8ce.PlaylistManager.";
    }
  /**
   * Playlist set after a successful load or expansion and read by EXPAND and SAVE; being static,
   * it outlives each service instance.
   */
  private static Playlist sharedPlaylist;
  static void setCurrentPlaylist(Playlist playlist)
    {
    sharedPlaylist = playlist;
    }
  /**
   * Writes the playlist through a new PlaylistStore. A null playlist or a null or empty filename
   * goes straight to ERROR_SAVING with an error broadcast, and no store is created; success sets
   * SAVED and broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
    {
    if (playlist == null || filename == null || "".equals(filename))
      {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      }
    else
      {
      // SAVING is set before the store is replaced, so onDestroy leaves this store uncancelled
      // while it writes.
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistStore(playlist);
      if (playlistLoader == null)
        return;
      try
        {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        }
      catch (IOException e)
        {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        }
      }
    }
  /**
   * Every status change is also committed to shared preferences so readStatus elsewhere sees it;
   * commit writes synchronously on the worker thread.
   */
  private void setStatus(PlaylistStatus status)
    {
    this.status = status;
    String statusKey = "STATUS";
    saveStatusPref(statusKey, status);
    }
  private void broadcastPlaylistSaved(String filename)
    {
    Intent intent = new Intent();
    String broadcastAction = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    intent.setAction(broadcastAction);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    String filenameKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
    intent.putExtra(filenameKey, filename);
    broadcastManager.sendBroadcast(intent);
    }
  private void saveStatusPref(String statusKey, PlaylistStatus status)
    {
    String preferencesLabel = "com.renletix.djrmxttdonate.Audioplayer_1586188829_0ad584c8ce.PlaylistManager";
    SharedPreferences preferences =
        getSharedPreferences(preferencesLabel, Context.MODE_PRIVATE);
    if (preferences != null)
      {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
        {
        String statusValue = status.name();
        editor.putString(statusKey, statusValue);
        editor.commit();
        }
      }
    }
  /**
   * Sends the ERROR broadcast with the current status name, so callers set the failure status
   * first; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
    {
    Intent intent = new Intent();
    String broadcastAction = getActionPrefix() + "broadcast.ERROR";
    intent.setAction(broadcastAction);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    String statusKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.STATUS";
    String statusValue = status.name();
    intent.putExtra(statusKey, statusValue);
    if (filename != null)
      {
      String filenameKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
      intent.putExtra(filenameKey, filename);
      }
    if (playlistId != null)
      {
      String playlistIdKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.PLAYLIST_ID";
      intent.putExtra(playlistIdKey, playlistId);
      }
    broadcastManager.sendBroadcast(intent);
    }
  static Playlist getCurrentPlaylist()
    {
    return sharedPlaylist;
    }
  static boolean isExpanding(ContextWrapper ctxWrapper)
    {
    return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }
  static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
    PlaylistStatus status = readStatus(ctxWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
  static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
    PlaylistStatus status = readStatus(ctxWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
  /**
   * IntentService needs a worker thread name; status starts as UNKNOWN so status.name() has a
   * value before the first step sets one.
   */
  public Audioplayer_1586188829_0ad584c8ce_PlaylistManager()
    {
    super("Audioplayer_1586188829_0ad584c8ce_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
    }
  @Override
  public void onCreate()
    {
    super.onCreate();
    // The broadcast manager has to exist before any intent is handled, since every outcome is
    // reported through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    }
  @Override
  public void onDestroy()
    {
    // When the service is destroyed mid-work, a pending or running load is marked cancelled unless
    // a save is in progress, and a pending or running expansion is cancelled.
    if (status != PlaylistStatus.SAVING)
      if (playlistLoader != null)
        if (playlistLoader.isPending() || playlistLoader.isRunning())
          playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
    if (playlistExpander != null)
      if (playlistExpander.isPending() || playlistExpander.isRunning())
        playlistExpander.cancel();
    super.onDestroy();
    }
  @Override
  protected void onHandleIntent(Intent intent)
    {
    if (intent != null)
      {
      final String action = intent.getAction();
      // LOAD sets LOADING, then ends in an error broadcast, in PLAYLIST_NOT_LOADED carrying the
      // final status, or in PLAYLIST_LOADED with the filename and playlist id.
      if ("com.renletix.djrmxttdonate.Audioplayer_1586188829_0ad584c8ce.PlaylistManager.action.LOAD".equals(action))
        {
        setStatus(PlaylistStatus.LOADING);
        final String filenameKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
        final String filename = intent.getStringExtra(filenameKey);
        final String staleCutoffKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.MAX_AGE_MILLISECS";
        // The 86400000 ms (one day) default applies only when the extra is absent;
        // createLoadIntent always puts 0, which disables the age check.
        final long staleCutoff = intent.getLongExtra(staleCutoffKey, 86400000L);
        if (filename == null || "".equals(filename))
          {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          }
        else
          {
          Playlist playlist = loadPlaylist(filename, staleCutoff);
          boolean loaderCancelled = (playlistLoader != null && playlistLoader.isCancelled());
          boolean expanderCancelled = (playlistExpander != null && playlistExpander.isCancelled());
          // A cancellation from the flag, the loader or the builder overrides whatever the load
          // returned and is reported as CANCELLED_LOADING.
          if (cancelled || loaderCancelled || expanderCancelled)
            {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            }
          else
            if (playlist == null)
              {
              Intent notLoadedIntent = new Intent();
              String broadcastAction = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
              notLoadedIntent.setAction(broadcastAction);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              String statusKey = "com.renletix.djrmxttdonate.PlaylistManager.extra" + ".STATUS";
              String statusValue = status.name();
              // The status here is whatever loadPlaylist left, such as STALE or NOT_FOUND, so
              // receivers can tell why nothing loaded.
              notLoadedIntent.putExtra(statusKey, statusValue);
              notLoadedIntent.putExtra(filenameKey, filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
              }
            else
              if (playlist != null)
                {
                Intent loadedIntent = new Intent();
                String broadcastAction = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
                loadedIntent.setAction(broadcastAction);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared slot is filled before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra(filenameKey, filename);
                String playlistIdKey = "com.renletix.djrmxttdonate.PlaylistManager.extra" + ".PLAYLIST_ID";
                String playlistId = playlist.id;
                loadedIntent.putExtra(playlistIdKey, playlistId);
                broadcastManager.sendBroadcast(loadedIntent);
                }
          }
        }
      else
        if ("com.renletix.djrmxttdonate.Audioplayer_1586188829_0ad584c8ce.PlaylistManager.action.EXPAND".equals(action))
          {
          // EXPAND rebuilds the shared playlist from four string-array resources named by id
          // extras, keeping the original id and name, then publishes it and optionally saves it.
          setStatus(PlaylistStatus.EXPANDING);
          Playlist originalPlaylist = getCurrentPlaylist();
          if (originalPlaylist == null)
            {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            }
          else
            {
            String playlistId = originalPlaylist.id;
            String filesKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILES_RES_ID";
            // A missing resource-id extra gives 0, which getStringArray cannot resolve and rejects
            // with Resources.NotFoundException.
            int audioFilesArrayId = intent.getIntExtra(filesKey, 0);
            String titlesKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.TITLES_RES_ID";
            int audioTitlesArrayId = intent.getIntExtra(titlesKey, 0);
            String descKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
            int audioDescriptionsArrayId = intent.getIntExtra(descKey, 0);
            String trackTypesKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            int trackTypesArrayId = intent.getIntExtra(trackTypesKey, 0);
            String filenameKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
            String filename = intent.getStringExtra(filenameKey);
            String saveAfterKey = "com.renletix.djrmxttdonate.PlaylistManager.extra" + ".SAVE_AFTER_EXPANDING";
            // saveAfter needs the flag and a filename that is not empty; a null filename still
            // passes here, and savePlaylist then turns it into ERROR_SAVING.
            boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(saveAfterKey, false);
            Playlist expandedPlaylist = null;
            if (cancelled)
              {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, originalPlaylist.id);
              return;
              }
            else
              if (originalPlaylist != null)
                {
                Resources res = this.getResources();
                if (res != null)
                  {
                  playlistExpander =
                      new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                  if (playlistExpander != null)
                    {
                    String[] files = res.getStringArray(audioFilesArrayId);
                    String[] titles = res.getStringArray(audioTitlesArrayId);
                    String[] desc = res.getStringArray(audioDescriptionsArrayId);
                    String[] tracks = res.getStringArray(trackTypesArrayId);
                    expandedPlaylist = playlistExpander.setItems(files, titles, desc, tracks)
                        .build();
                    }
                  }
                }
            // A cancellation during the build wins over a built playlist; playlistId was taken
            // from the original, so the error broadcast still names it.
            boolean expanderCancelled = (playlistExpander != null && playlistExpander.isCancelled());
            if (expanderCancelled)
              {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              }
            else
              if (expandedPlaylist != null)
                {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist and runs before the shared slot is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                setCurrentPlaylist(expandedPlaylist);
                Intent expandedIntent = new Intent();
                String broadcastAction = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
                expandedIntent.setAction(broadcastAction);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                String playlistIdKey = "com.renletix.djrmxttdonate.PlaylistManager.extra" + ".PLAYLIST_ID";
                playlistId = expandedPlaylist.id;
                expandedIntent.putExtra(playlistIdKey, playlistId);
                broadcastManager.sendBroadcast(expandedIntent);
                // Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
                // before SAVED or ERROR_SAVING is stored.
                if (saveAfter)
                  savePlaylist(expandedPlaylist, filename);
                }
              else
                {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                }
            }
          }
        else
          if ("com.renletix.djrmxttdonate.Audioplayer_1586188829_0ad584c8ce.PlaylistManager.action.SAVE".equals(action))
            {
            // SAVE writes whatever the shared slot holds; an empty slot ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist originalPlaylist = getCurrentPlaylist();
            String filenameKey = "com.renletix.djrmxttdonate.PlaylistManager.extra.FILENAME";
            String filename = intent.getStringExtra(filenameKey);
            savePlaylist(originalPlaylist, filename);
            }
          else
            if ("com.renletix.djrmxttdonate.Audioplayer_1586188829_0ad584c8ce.PlaylistManager.action.CANCEL".equals(action))
              {
              // cancelling is handled in onStartCommand
              }
      }
    }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    if (intent != null)
      {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before IntentService queues the intent, so CANCEL
      // reaches a running job at once instead of waiting behind it; the volatile fields make the
      // flags visible to the worker.
      if ("com.renletix.djrmxttdonate.Audioplayer_1586188829_0ad584c8ce.PlaylistManager.action.CANCEL".equals(action))
        {
        cancelled = true;
        if (playlistLoader != null)
          playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        // stopSelf asks the system to destroy the service, which leads to onDestroy and its own
        // cancellation of the loader and builder.
        stopSelf();
        }
      }
    // The CANCEL intent is still queued through the superclass, and onHandleIntent treats it as a
    // no-op.
    return super.onStartCommand(intent, flags, startId);
    }
  }
