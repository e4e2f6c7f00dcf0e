/*
 * Shows the current playlist's tracks in a RecyclerView, and each row plays, downloads, cancels,
 * deletes or describes its track. onCreate asks the playlist manager to load the saved playlist
 * and binds AudioCacheService. A NOT_LOADED broadcast makes the screen expand and save the sample
 * playlist instead, and LOADED or EXPANDED refill the rows. Cache broadcasts and the service
 * connection only redraw the rows, which read their status from the bound service at bind time.
 * For mp3 tracks, the info button downloads the track on a Downloader, reads its tags with
 * MediaMetadataRetriever and returns the result to the UI thread.
 */
package com.renletix.djrmxttdonate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player's screen: lists the playlist's tracks, plays them, downloads them for offline
 * use through AudioCacheService, and shows a track's info.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1586188830_28fdd2588b extends Activity {

    private static final String TAG = "Audioplayer";
    static final String PLAYLIST_ID = "sample";
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    /**
     * Every info request downloads to this one path in the app's cache folder.
     */
    static final String TRACK_INFO_FILE = "track_info";
    /** Setting: the base URL that the playlist's track files are resolved against. */
    static final String TRACK_SERVER = "track_server";
    /**
     * STATUS_CHANGE and LOADED are appended to this prefix to form the actions this screen listens
     * for.
     */
    private static final String CACHE_BROADCAST = "com.renletix.djrmxttdonate.AudioCache.broadcast.";

    /**
     * These fields feed updateTrackInfo, and infoTitle becomes dialog 2's title.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Cleared at the start of each request. Dialog 2 shows an empty message while this is false.
     */
    volatile boolean trackInfoReady;
    /**
     * Cleared for each request and logged when a download fails.
     */
    volatile String downloadMessage;
    private String trackInfoText;
    /**
     * At most one request at a time. It is cancelled before a new one starts, when dialog 3 is
     * cancelled, and in onDestroy.
     */
    private Downloader trackInfoRequest;

    /**
     * Backing list for the adapter; showPlaylist replaces its contents.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Null until the service connects and again after it disconnects. Every user checks for null
     * first.
     */
    AudioCacheService cacheService;
    private TrackAdapter adapter;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leads to expanding the sample playlist, and any other action shows the
            // manager's current playlist.
            if (Audioplayer_1586188830_28fdd2588b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1586188830_28fdd2588b_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Row status is read only when a row is bound, so every row is redrawn.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder, so the service object is taken from it directly.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // The cache file is selected before the redraw so that the rows read their status from
            // this cache.
            cacheService.selectFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.track_list);
        // The column count comes from an integer resource.
        list.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.track_columns)));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);
        // Stopping AudioService makes its onDestroy release the player.
        findViewById(R.id.stop).setOnClickListener(
                v -> stopService(new Intent(this, AudioService.class)));

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(
                Audioplayer_1586188830_28fdd2588b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(
                Audioplayer_1586188830_28fdd2588b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        playlistFilter.addAction(
                Audioplayer_1586188830_28fdd2588b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // An intent matches only if the filter lists every category the intent carries. The
        // broadcasts add CATEGORY_DEFAULT, so the filter must list it too.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST + "STATUS_CHANGE");
        cacheFilter.addAction(CACHE_BROADCAST + "LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Both requests are asynchronous. Either the playlist or the service may arrive first,
        // because each one redraws on arrival.
        startService(Audioplayer_1586188830_28fdd2588b_PlaylistManager.createLoadIntent(
                this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes each step of onCreate and cancels any info download still running.
        stopTrackInfoRequest();
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the sample playlist is set as the current one and expanded from the
     * resource arrays, then saved.
     */
    private void expandPlaylist() {
        Audioplayer_1586188830_28fdd2588b_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.playlist_name)));
        Intent intent = new Intent(
                Audioplayer_1586188830_28fdd2588b_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1586188830_28fdd2588b_PlaylistManager.class);
        intent.putExtra(Audioplayer_1586188830_28fdd2588b_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.playlist_files);
        intent.putExtra(Audioplayer_1586188830_28fdd2588b_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.playlist_titles);
        intent.putExtra(Audioplayer_1586188830_28fdd2588b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1586188830_28fdd2588b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1586188830_28fdd2588b_PlaylistManager.EXTRA_FILENAME,
                PLAYLIST_FILE);
        intent.putExtra(
                Audioplayer_1586188830_28fdd2588b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Replaces the list rather than adding to it, so a repeat broadcast does not duplicate
        // tracks.
        setTitle(playlist.name);
        tracks.clear();
        tracks.addAll(playlist.items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Resolved as a relative URI: a server ending in /audio/ plus a.mp3 gives /audio/a.mp3, but
     * without the final slash a.mp3 replaces audio. A full URL in file overrides the server, and a
     * malformed setting makes URI.create throw.
     */
    String trackUrl(AudioItem item) {
        String server = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(TRACK_SERVER, getString(R.string.track_server));
        return URI.create(server).resolve(item.file).toString();
    }

    /**
     * Plays the cached file when the cache holds the track, else its URL.
     */
    private void play(AudioItem item) {
        String url = trackUrl(item);
        // The cache is keyed by the same URL that trackUrl builds, so rows and cache entries line
        // up.
        String source = cacheService != null && cacheService.isStored(url)
                ? cacheService.getFilePath(url) : url;
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_SOURCE, source)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * Dialog 3 while the track is fetched for its tags; a track type without tags shows its own
     * title and description at once.
     */
    private void showTrackInfo(AudioItem item) {
        // A new request first cancels any running one.
        stopTrackInfoRequest();
        trackInfoReady = false;
        downloadMessage = null;
        // Only the track type "mp3" is downloaded for tags. Any other type is handled at once on
        // this thread without dialog 3.
        if (!"mp3".equals(item.trackType)) {
            new ApplyTrackInfoRunnable(this, item).run();
            return;
        }
        // Cancelling dialog 3 cancels this request through its cancel listener.
        showDialog(3);
        trackInfoRequest = new Downloader(trackUrl(item),
                new File(getCacheDir(), TRACK_INFO_FILE).getPath(),
                new TrackDownloadCallback(this, item));
        trackInfoRequest.start();
    }

    /**
     * Runs on the fetching thread: reads the downloaded track's tags and hands them to the UI
     * thread.
     */
    void onTrackDownloaded(AudioItem item, DownloadResult result) {
        // A cancelled request makes no UI call, because its cancel came from a new request, from
        // dialog 3 or from onDestroy.
        if (result.status == Downloader.CANCELLED)
            return;
        if (result.status != Downloader.OK) {
            Log.w(TAG, "Track info: " + downloadMessage);
            runOnUiThread(new TrackInfoErrorRunnable(this));
            return;
        }
        TrackInfo info = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A file the retriever cannot read throws a RuntimeException, and the callback then
            // gets a null info.
            retriever.setDataSource(result.path);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            info = null;
        } finally {
            // Runs whether or not the tags were read, so the retriever is always released.
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
        // The lambda needs an effectively final copy of info.
        final TrackInfo trackInfo = info;
        runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfo(trackInfo));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // Returns an empty string for a missing tag, so the formatted text does not show null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    void stopTrackInfoRequest() {
        if (trackInfoRequest != null) {
            // Clearing the field makes a second call do nothing.
            trackInfoRequest.cancel();
            trackInfoRequest = null;
        }
    }

    /**
     * Drops the last dialog 2, so that the next showDialog(2) builds it from the current info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    void updateTrackInfo() {
        // The five values fill the placeholders of R.string.track_info in this order.
        trackInfoText = getString(R.string.track_info,
                infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Cancelling the loading dialog, for example with Back, stops the download.
        if (id == 3) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.loading_track_info)
                    .setOnCancelListener(dialog -> stopTrackInfoRequest())
                    .create();
        }
        // Title and message are fixed when the dialog is created, which is why
        // prepareTrackInfoDialog removes it first.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoReady ? trackInfoText : "")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * A row: tapping it plays the track; its buttons download, cancel, delete and show info.
     */
    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final TextView title;
        private final TextView status;
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
            view.setOnClickListener(this);
            // The row and all four buttons share one listener, which tells them apart in onClick.
            for (int id : new int[] {R.id.download, R.id.cancel, R.id.delete, R.id.info})
                view.findViewById(id).setOnClickListener(this);
        }

        void bind(AudioItem track) {
            item = track;
            title.setText(track.title);
            // Shows the status name of this track's cache entry, or stays blank until the service
            // connects.
            status.setText(cacheService != null
                    ? cacheService.getItem(trackUrl(track)).status.name() : "");
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // A tap on the row itself plays the track; the other cases are the buttons.
            if (view == itemView) {
                play(item);
            } else if (id == R.id.info) {
                showTrackInfo(item);
            } else if (cacheService != null) {
                String url = trackUrl(item);
                if (id == R.id.download)
                    cacheService.downloadFile(url);
                else if (id == R.id.cancel)
                    cacheService.cancelDownload(url);
                else
                    cacheService.deleteCachedFile(url);
            }
        }
    }
}
