/*
 * Tests SoundboardService under Robolectric by sending it action intents and checking four things:
 * its own state and focus fields, its foreground notification, and the shadow of its MediaPlayer.
 * Each command goes through startService and is followed by host.run(), so the assertions see the
 * command's effect. Any source the player opens first gets fake media info registered through
 * ShadowMediaPlayer, because the shadow needs that info to open it. The cache, playlist and URL
 * tests register their own sources. The Host is closed after every test.
 */
package com.solrifen.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Command prefix; a command name is appended to it, so ACTION + "PLAY" is the play action.
     */
    private static final String ACTION = "com.example.player.soundboard.action.";
    private static final String SOUND = "/data/cache/audio_cache/bell.wav";

    /**
     * JUnit 4 builds a new instance for every test, so each test gets its own Host and service.
     */
    private final Host host = new Host();
    /**
     * The tests read this instance's fields (state, focusState, player) directly; binding returns
     * this same object.
     */
    private final SoundboardService service = host.service(SoundboardService.class);

    @After
    public void tearDown() {
        host.close();
    }

    private void send(String action, String data) {
        // Commands with no sound, such as PAUSE or STOP, get a null data Uri instead of a parsed
        // one.
        host.app.startService(new Intent(ACTION + action, (data != null) ? Uri.parse(data) : null,
                host.app, SoundboardService.class));
        // Without this run the service would not yet have handled the intent when the caller
        // asserts.
        host.run();
    }

    private void play(String source) {
        // MediaInfo(5000, 0) gives the sound a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        send("PLAY", source);
    }

    private ShadowMediaPlayer.State device() {
        // This is the MediaPlayer's own lifecycle state, checked apart from the service's
        // PlayerState.
        return shadowOf(service.player).getState();
    }

    @Test
    public void playStartsTheSoundInTheForegroundWithFocus() {
        play(SOUND);
        assertEquals(PlayerState.Playing, service.state);
        assertEquals(ShadowMediaPlayer.State.STARTED, device());
        assertEquals(FocusState.Focused, service.focusState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The title is the last path segment of the source, so "/data/cache/audio_cache/bell.wav"
        // gives "bell.wav".
        assertEquals("bell.wav", shadowOf(notification).getContentTitle().toString());
        assertEquals("bell.wav (playing)", shadowOf(notification).getContentText().toString());
        assertEquals(5, notification.actions.length);
    }

    @Test
    public void playByCacheKeyPlaysTheCachedFile() {
        String key = "http://sounds/bell.wav";
        AudioCacheMap cache = new AudioCacheMap(4, null);
        // The URL key maps to a local path and is marked downloaded, then the map is published
        // under "player.cache". The intent names that same string in its extra.
        cache.setPath(key, SOUND + ".cached");
        cache.setDownloaded(key, true);
        AudioCacheService.putCacheMap("player.cache", cache);
        // Media info is registered only for the cached path, not the key, so playback can succeed
        // only from the cached file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND + ".cached"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        host.app.startService(new Intent(ACTION + "PLAY", Uri.parse(key), host.app, SoundboardService.class)
                .putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", "player.cache"));
        host.run();
        assertEquals(DataSource.toDataSource(SOUND + ".cached"), shadowOf(service.player).getDataSource());
        // The cached path ends in ".cached", so the "bell.wav" title comes from the key's last
        // segment.
        assertEquals("bell.wav", service.getTitle());
        assertEquals(PlayerState.Playing, service.state);
    }

    @Test
    public void playAgainWhilePlayingStartsOver() {
        play(SOUND);
        // Playback is moved to 1500 ms so that the second PLAY can be seen returning to 0.
        shadowOf(service.player).setCurrentPosition(1500);
        play(SOUND);
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(ShadowMediaPlayer.State.STARTED, device());
    }

    @Test
    public void pauseAndResume() {
        play(SOUND);
        send("PAUSE", null);
        assertEquals(PlayerState.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, device());
        assertEquals(FocusState.NoFocus, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // PAUSE_IF_PLAYING on an already paused sound leaves it paused.
        send("PAUSE_IF_PLAYING", null);
        assertEquals(PlayerState.Paused, service.state);
        send("PLAY_IF_PAUSED", null);
        assertEquals(PlayerState.Playing, service.state);
        assertEquals(ShadowMediaPlayer.State.STARTED, device());
        // While already playing, PLAY_IF_PAUSED with a different Uri keeps the player started.
        send("PLAY_IF_PAUSED", SOUND + ".other");
        assertEquals(ShadowMediaPlayer.State.STARTED, device());
        send("PAUSE_IF_PLAYING", null);
        assertEquals(ShadowMediaPlayer.State.PAUSED, device());
    }

    @Test
    public void stopAndCompletionEndPlayback() {
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        play(SOUND);
        send("STOP", null);
        assertEquals(PlayerState.Stopped, service.state);
        assertEquals(FocusState.NoFocus, service.focusState);
        // STOP removes every notification and the service stops itself.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service).isStoppedBySelf());

        play(SOUND);
        // Firing the completion listener simulates the sound ending, which must leave the same
        // state and focus as STOP.
        shadowOf(service.player).invokeCompletionListener();
        assertEquals(PlayerState.Stopped, service.state);
        assertEquals(FocusState.NoFocus, service.focusState);
    }

    @Test
    public void skipPlaysTheExpandedPlaylistAndRewindGoesBack() {
        String prefix = PlaylistManager.getActionPrefix();
        String extra = "com.solrifen.ahmad.PlaylistManager.extra.";
        // The current playlist starts from an expander and is filled by the EXPAND intent from
        // four resource arrays.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("p", "Sounds").build());
        host.app.startService(new Intent(prefix + "action.EXPAND", null, host.app,
                PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        host.run();
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        for (String file : files) {
            // Every playlist file gets 3000 ms media info so that any track the skips reach can be
            // opened.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // Two skips from a fresh service end on files[1], whose title in the resource arrays is
        // "Drum roll".
        send("SKIP", null);
        send("SKIP", null);
        assertEquals(DataSource.toDataSource(files[1]), shadowOf(service.player).getDataSource());
        assertEquals("Drum roll", service.getTitle());
        assertEquals(PlayerState.Playing, service.state);
        shadowOf(service.player).setCurrentPosition(1200);
        // REWIND at 1200 ms puts the position back to 0.
        send("REWIND", null);
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void urlPlaysTheUrl() {
        String url = "https://example.com/sounds/horn.ogg";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(800, 0));
        send("URL", url);
        assertEquals(DataSource.toDataSource(url), shadowOf(service.player).getDataSource());
        assertEquals(PlayerState.Playing, service.state);
    }

    @Test
    public void soundThatCannotBeOpenedLeavesThePlayerStopped() {
        // The shadow throws this IOException when the source is opened, so playback never starts
        // and no foreground notification is posted.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SOUND), new IOException("no such file"));
        send("PLAY", SOUND);
        assertEquals(PlayerState.Stopped, service.state);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void headphonesUnpluggedOrFocusLostPause() {
        play(SOUND);
        // An ACTION_AUDIO_BECOMING_NOISY broadcast, sent when headphones are unplugged, must pause
        // playback.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();
        assertEquals(PlayerState.Paused, service.state);

        // PLAY with no Uri resumes the paused sound.
        send("PLAY", null);
        assertEquals(PlayerState.Playing, service.state);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the service's latest focus request, registered when it resumed, is
        // told focus is lost for good.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayerState.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, device());
        assertEquals(FocusState.NoFocus, service.focusState);
    }

    @Test
    public void bindingReturnsTheService() {
        assertSame(service, host.bind(SoundboardService.class));
    }
}
