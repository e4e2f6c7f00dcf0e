/*
 * Starts a MediaPlayer for each PLAY intent and replaces any earlier one, so only one track sounds
 * at a time. Playback begins asynchronously once the player is prepared, and the service stays in
 * the foreground under a low-importance notification. The playlist is a static field that other
 * code sets through the two static hooks. play reads it only to fill the notification text.
 * Stopping the service releases the player in onDestroy.
 */
package com.renletix.djrmxttdonate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time with a MediaPlayer, in the foreground, from a file path or a URL.
 * The playlist that the playlist manager last loaded or expanded names the playback.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.renletix.djrmxttdonate.AudioService.action.PLAY";
    static final String EXTRA_SOURCE = "com.renletix.djrmxttdonate.extra.SOURCE";
    static final String EXTRA_TITLE = "com.renletix.djrmxttdonate.extra.TITLE";

    /**
     * Static, so it can be set while no instance is running. Volatile, so play on the main thread
     * sees the latest value.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_SOURCE), intent.getStringExtra(EXTRA_TITLE));
        } else {
            // A null intent or any other action stops the service.
            stopSelf();
        }
        // The service is not restarted after being killed, because a restart would bring no PLAY
        // intent.
        return START_NOT_STICKY;
    }

    private void play(String source, String title) {
        // Frees the previous player first, so that a new track replaces the old one.
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
        } catch (IOException e) {
            e.printStackTrace();
            release();
            stopSelf();
            return;
        }
        // prepareAsync returns at once, and the listener starts playback when preparation
        // finishes.
        player.setOnPreparedListener(MediaPlayer::start);
        player.prepareAsync();
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O on. Creating one that already exists is allowed, so this
        // runs on every play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The field is read once into a local, so the null check and the use see the same value.
        Playlist current = playlist;
        // Each play posts under the same notification id, which replaces the previous title.
        startForeground(R.id.audio_playback_notification,
                new NotificationCompat.Builder(this, "audio_player")
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle(title)
                        .setContentText(current != null ? current.name : "")
                        .setOngoing(true)
                        .build());
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
