/*
 * Runs the app end to end under Robolectric. The sound is served through the Host, the cache
 * broadcasts are recorded, and AudioCacheService is started and switched to "sounds.cache". The
 * service is then asked to download the sound with an autoplay PendingIntent aimed at
 * SoundboardService. After one host.run(), it prints the recorded broadcasts, the cache file's
 * text, and the player's state and notification text.
 */
package com.solrifen.ahmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the app as Android would, in Robolectric: serves a sound (-Dsound=FILE, a WAV, AU or
 * AIFF file, else a generated tone) on loopback, has AudioCacheService download it with autoplay
 * on SoundboardService, and prints what the app does. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static final String EXTRA = "com.example.audioapp.extra.";

    @Test
    public void start() throws Exception {
        // With no -Dsound property, a generated tone file is used.
        File sound = (System.getProperty("sound") != null) ? new File(System.getProperty("sound")) : tone();
        AudioFileFormat format = AudioSystem.getAudioFileFormat(sound);
        // Length in ms is frames times 1000 over frames per second; for the tone, 4000 frames at
        // 8000 per second gives 500 ms.
        int millis = (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        // The provider gives every source the same info, so the served URL and any cached path
        // open without registering each one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));

        try (Host host = new Host()) {
            String url = host.serve("/" + sound.getName(),
                    URLConnection.guessContentTypeFromName(sound.getName()), Files.readAllBytes(sound.toPath()));
            // Recording starts before any service is started, so broadcasts sent during host.run()
            // are captured.
            List<Intent> seen = host.record(AudioCacheService.STATUS_CHANGE, AudioCacheService.DOWNLOADED,
                    AudioCacheService.SAVED, AudioCacheService.ERROR, AudioCacheService.ALREADY_IN_CACHE,
                    AudioCacheService.LOADED, AudioCacheService.DELETED, AudioCacheService.CANCELLED);
            host.app.startService(new Intent("com.example.audioapp.AudioCache.action.START", null,
                    host.app, AudioCacheService.class));
            // This cache name matches the AUDIO_CACHE_FILENAME extra on the play intent, so
            // SoundboardService looks the sound up in the cache the download fills.
            host.bind(AudioCacheService.class).switchCache("sounds.cache", false);

            Intent play = new Intent("com.example.player.soundboard.action.PLAY", Uri.parse(url),
                    host.app, SoundboardService.class).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "sounds.cache");
            host.app.startService(new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                    host.app, AudioCacheService.class)
                    .putExtra(EXTRA + "FROM_URI", url)
                    .putExtra(EXTRA + "AUTOPLAY", true)
                    .putExtra(EXTRA + "AUTOPLAY_INTENT",
                            PendingIntent.getService(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
            host.run();

            System.out.println("Serving " + sound + " (" + millis + " ms) at " + url);
            for (Intent intent : seen) {
                // The action is printed without BASE_BROADCAST and the one separator after it.
                // Each extra key is printed with the EXTRA prefix removed, in sorted order.
                System.out.println("broadcast " + intent.getAction().substring(AudioCacheService.BASE_BROADCAST.length() + 1)
                        + " " + intent.getExtras().keySet().stream().sorted()
                        .map(key -> key.substring(EXTRA.length()) + "=" + intent.getExtras().get(key)).toList());
            }
            // getFileStreamPath resolves the name in the app's private files directory, and the
            // file is printed as UTF-8 text.
            System.out.println("cache file sounds.cache:\n" + new String(Files.readAllBytes(
                    host.app.getFileStreamPath("sounds.cache").toPath()), StandardCharsets.UTF_8));
            SoundboardService player = host.service(SoundboardService.class);
            Notification notification = shadowOf(player).getLastForegroundNotification();
            System.out.println("player " + player.state + ", notification: "
                    + ((notification != null) ? shadowOf(notification).getContentText() : "none"));
        }
    }

    /**
     * Half a second of a 440 Hz tone, as a WAV file.
     */
    private static File tone() throws Exception {
        // 4000 samples at the 8000 Hz rate below last half a second.
        byte[] samples = new byte[4000];
        for (int i = 0; i < samples.length; i++) {
            // The sine has 440 cycles per second and an amplitude of 100, within the signed byte
            // range of -128 to 127.
            samples[i] = (byte) (100 * Math.sin(2 * Math.PI * 440 * i / 8000));
        }
        File file = File.createTempFile("tone", ".wav");
        // 8000 Hz, 8-bit, mono, signed, little-endian: one byte per frame, matching the samples
        // array.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        // The stream length is in frames, which equals samples.length because each frame is one
        // byte.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }
}
