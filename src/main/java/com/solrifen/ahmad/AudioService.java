/*
 * Drives one AudioPlayer through opening, asynchronous preparing, starting, pausing and stopping.
 * It keeps a foreground notification with media actions while sound plays. Subclasses supply focus
 * handling, action names and foreground flags, and get a callback for each playback event. The
 * prepared listener marks the player ready and passes it to onPrepared, which subclasses implement
 * from MediaPlayer.OnPreparedListener. Skip walks the shared playlist set by the static loaded and
 * expanded hooks. Stop resets the player, drops the notification and ends the service.
 */
package com.solrifen.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * A service that plays one sound at a time, in the foreground while it plays, and walks the
 * playlist that the playlist manager hands over.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist loaded or expanded last; skip() plays its tracks in turn.
     */
    private static volatile Playlist playlist;

    PlayerState state = PlayerState.Stopped;
    AudioPlayer player;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper;
    private NotificationManager notificationManager;
    /**
     * The source now open. Stop sets it to null, so playing the same name again reopens it instead
     * of restarting a reset player.
     */
    private String source;
    private String title = "";
    /**
     * Starting at -1 makes the first skip play track 0.
     */
    private int trackIndex = -1;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    void setState(PlayerState state) {
        this.state = state;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    abstract void requestAudioFocus();

    abstract void releaseAudioFocus();

    abstract AudioFocusRequest getAudioFocusRequest();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /**
     * The foreground service type passed to startForeground.
     */
    abstract int getServiceType();

    /**
     * The flags passed to stopForeground on pause.
     */
    abstract int getStopType();

    protected abstract void onSourceChanged(String source);

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackPaused();

    protected abstract void onPositionChanged(String source, long position);

    String getTitle() {
        return title;
    }

    /**
     * Opens source and prepares it asynchronously; onPrepared then starts it.
     */
    private void open(String source, String title) {
        // Resetting clears prepared through AudioPlayer, so no command is accepted until the new
        // source is ready.
        player.reset();
        this.source = source;
        this.title = title;
        onSourceChanged(source);
        try {
            player.setDataSource(source);
            // Preparing is set only once setDataSource has succeeded; any failure stops the whole
            // service.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Plays the sound the intent's data names: a path, a URL, or the key of a sound cached in
     * the cache AUDIO_CACHE_FILENAME. Without one, or with the sound already open, the current
     * sound is started.
     */
    void play(Intent intent) {
        String named = intent.getDataString();
        String source = named;
        AudioCacheMap cache = AudioCacheService.getCacheMap(
                intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME"));
        // isCached needs the item downloaded with a non-empty path. Otherwise the name is opened
        // as given, for example as a URL.
        if ((cache != null) && cache.isCached(named)) {
            source = cache.getPath(named);
        }
        // A null name, or the one already open, restarts the current sound only if it is prepared;
        // otherwise the call does nothing.
        if ((source == null) || source.equals(this.source)) {
            if (player.supports(MediaCommands.Command.START)) {
                onPrepared(player);
            }
        } else {
            // The title comes from the name's last segment even when a cached local path is what
            // gets opened.
            open(source, Uri.parse(named).getLastPathSegment());
        }
    }

    /**
     * Takes audio focus and starts the prepared player.
     */
    void startPlayback() {
        // Focus is asked for first, but the result is not checked, because requestAudioFocus
        // returns nothing.
        requestAudioFocus();
        player.start();
        onPlaybackStarted();
    }

    /**
     * Pauses playback, leaving the notification in place with the title alone.
     */
    void pause(boolean releaseFocus) {
        if (player.supports(MediaCommands.Command.PAUSE)) {
            player.pause();
        }
        // Only Playing or Preparing move to Paused; from Paused or Stopped the call can only
        // release focus.
        if ((state == PlayerState.Playing) || (state == PlayerState.Preparing)) {
            setState(PlayerState.Paused);
            // The service leaves the foreground with the subclass's flags, and the notification is
            // reposted under the same id so it stays visible.
            stopForeground(getStopType());
            notificationManager.notify(NOTIFICATION_ID, buildNotification(getTitle()));
            onPlaybackPaused();
        }
        if (releaseFocus) {
            releaseAudioFocus();
        }
    }

    void stop() {
        player.reset();
        source = null;
        setState(PlayerState.Stopped);
        releaseAudioFocus();
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        onPlaybackStopped();
        stopSelf();
    }

    /**
     * Plays the next track of the playlist, from the first after the last.
     */
    void skip() {
        Playlist current = playlist;
        if ((current != null) && !current.tracks.isEmpty()) {
            // With three tracks the index goes 0, 1, 2, 0. It survives a playlist change, so an
            // index of 4 on a new list of 3 gives (4+1)%3 = 2.
            trackIndex = (trackIndex + 1) % current.tracks.size();
            Playlist.Track track = current.tracks.get(trackIndex);
            open(track.file, track.title);
        }
    }

    void rewind() {
        // Only a prepared player seeks; listeners are then told the position is 0 for the current
        // source.
        if (player.supports(MediaCommands.Command.SEEK_TO)) {
            player.seekTo(0);
            onPositionChanged(source, 0);
        }
    }

    /**
     * Plays the URL the intent's data carries.
     */
    void openUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            open(url, Uri.parse(url).getLastPathSegment());
        }
    }

    void pauseIfPlaying() {
        if (state == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlayerState.Paused) {
            // Resuming goes through play, so the intent may still name a different sound to open.
            play(intent);
        }
    }

    private Notification buildNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // The three arrays are read in parallel by index and must keep the same length and order.
        // The index also serves as each PendingIntent's request code, which keeps the five intents
        // distinct.
        String[] actions = {getRewindAction(), getPlayAction(), getPauseAction(),
                getSkipAction(), getStopAction()};
        int[] icons = {android.R.drawable.ic_media_rew, android.R.drawable.ic_media_play,
                android.R.drawable.ic_media_pause, android.R.drawable.ic_media_next,
                android.R.drawable.ic_menu_close_clear_cancel};
        int[] labels = {R.string.action_rewind, R.string.action_play, R.string.action_pause,
                R.string.action_skip, R.string.action_stop};
        for (int i = 0; i < actions.length; i++) {
            // Each action is sent back to this same service class, with no data.
            Intent intent = new Intent(actions[i], null, this, getClass());
            builder.addAction(icons[i], getString(labels[i]),
                    PendingIntent.getService(this, i, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /**
     * Shows the foreground notification with the title and text.
     */
    void updateNotification(String text) {
        Notification notification = buildNotification(text);
        // From Android Q on, the subclass's service type is passed too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, getServiceType());
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and this one must exist before anything
        // is posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        focusHelper = new AudioFocusHelper(this);
        player = new AudioPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(mp -> {
            // The flag is set before onPrepared so the subclass sees a player that accepts
            // commands.
            player.prepared = true;
            onPrepared(mp);
        });
        player.setOnCompletionListener(mp -> {
            // On completion the notification goes with the foreground. The service keeps running,
            // and the player and source stay as they are.
            setState(PlayerState.Stopped);
            releaseAudioFocus();
            stopForeground(true);
            onPlaybackCompleted();
        });
    }

    @Override
    public void onDestroy() {
        // Focus is released before the player is freed.
        releaseAudioFocus();
        player.release();
        stopForeground(true);
        super.onDestroy();
    }
}
