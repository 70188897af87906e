/*
 * Runs PlaylistManager as a started service under Robolectric through Host, sending SAVE, LOAD,
 * EXPAND and CANCEL intents. It reads back the local broadcasts the manager sends, the status it
 * stores by name in its shared preferences, its static current playlist and the files written to
 * the app's private storage. Because the current playlist is static, each test sets it before its
 * first request.
 */
package com.solrifen.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<PlaylistManager> MANAGER =
            PlaylistManager.class;
    /**
     * Action and broadcast names are this prefix, then action. or broadcast., then a name.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.solrifen.ahmad.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Registered when the test object is built, so every broadcast of the five recorded kinds is
     * captured.
     */
    private final List<Intent> seen = host.record(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * A one-track playlist with a distinct value in every field, so a round trip shows each one
     * survived.
     */
    private static Playlist party() {
        Playlist.Expander expander = new Playlist.Expander("p1", "Party");
        expander.attributes = 1;
        expander.flags = 2;
        expander.options = 3;
        expander.extras = "loud";
        return expander.addTracks(new String[] {"a.wav"}, new String[] {"A"},
                new String[] {"first"}, new String[] {"effect"}).build();
    }

    /**
     * An explicit intent for the manager with a FILENAME extra; a null filename leaves that extra
     * null.
     */
    private Intent request(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, host.app, MANAGER)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Runs the request and tells its broadcasts, each as its name and STATUS or PLAYLIST_ID.
     */
    private List<String> send(Intent... requests) {
        // Clears old broadcasts, then queues every request before running, so they reach the
        // service in the given order within one run.
        seen.clear();
        for (Intent request : requests) {
            host.app.startService(request);
        }
        host.run();
        List<String> names = new ArrayList<>();
        for (Intent intent : seen) {
            String detail = intent.getStringExtra(EXTRA + "STATUS");
            // Strips the prefix and broadcast., then appends STATUS if present, else PLAYLIST_ID;
            // a broadcast with neither, as PLAYLIST_SAVED, shows null.
            names.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + " "
                    + ((detail != null) ? detail : intent.getStringExtra(EXTRA + "PLAYLIST_ID")));
        }
        return names;
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(host.app);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        PlaylistManager.setCurrentPlaylist(party());
        // Saving the current playlist stores SAVED as the status and creates the file.
        assertEquals(List.of("PLAYLIST_SAVED null"), send(request("SAVE", "party.list")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath("party.list").exists());

        // An empty filename and, next, a null current playlist both fail with ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_SAVING"), send(request("SAVE", "")));
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR ERROR_SAVING"), send(request("SAVE", "party.list")));
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() {
        PlaylistManager.setCurrentPlaylist(party());
        send(request("SAVE", "load.list"));
        PlaylistManager.setCurrentPlaylist(null);

        // createLoadIntent builds a working load request; success reports the playlist id and
        // leaves the status FRESH.
        assertEquals(List.of("PLAYLIST_LOADED p1"), send(
                PlaylistManager.createLoadIntent(host.app, "load.list")));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Party", loaded.name);
        // Every field of party comes back from the file.
        assertEquals(List.of(1, 2, 3), List.of(loaded.attributes, loaded.flags, loaded.options));
        assertEquals("loud", loaded.extras);
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(List.of("a.wav", "A", "first", "effect"),
                List.of(track.file, track.title, track.description, track.trackType));
    }

    @Test
    public void loadRefusesStaleMissingBrokenAndUnnamedFiles() throws Exception {
        PlaylistManager.setCurrentPlaylist(party());
        send(request("SAVE", "old.list"));
        PlaylistManager.setCurrentPlaylist(null);
        // The 20 ms pause makes the file older than the 10 ms MAX_AGE_MILLISECS sent with the
        // request, so the load is refused as STALE.
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
                send(request("LOAD", "old.list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(request("LOAD", "none.list")));
        // Three bytes cannot hold even the 8-byte timestamp, so reading fails and the manager
        // reports ERROR_LOADING in a PLAYLIST_NOT_LOADED broadcast.
        try (FileOutputStream out = host.app.openFileOutput("broken.list", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(request("LOAD", "broken.list")));
        // An empty filename fails with a plain ERROR broadcast instead.
        assertEquals(List.of("ERROR ERROR_LOADING"), send(request("LOAD", "")));
        // None of the refused loads set a current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandReplacesTheTracksKeepsTheFieldsAndSaves() {
        PlaylistManager.setCurrentPlaylist(party());
        // Track fields come from four string-array resources, and SAVE_AFTER_EXPANDING makes the
        // manager also save under FILENAME.
        Intent expand = request("EXPAND", "expanded.list")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The expanded broadcast comes before the saved one.
        assertEquals(List.of("PLAYLIST_EXPANDED p1", "PLAYLIST_SAVED null"), send(expand));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // Name and extras come from the current playlist, while the three tracks come from the
        // arrays, replacing party's single track.
        assertEquals("Party", expanded.name);
        assertEquals("loud", expanded.extras);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Drum roll", expanded.tracks.get(1).title);
        assertTrue(host.app.getFileStreamPath("expanded.list").exists());

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, the same request fails with ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), send(expand));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        PlaylistManager.setCurrentPlaylist(party());
        send(request("SAVE", "cancel.list"));
        // CANCEL is queued ahead of LOAD, so the load reports CANCELLED_LOADING.
        assertEquals(List.of("ERROR CANCELLED_LOADING"),
                send(request("CANCEL", null), request("LOAD", "cancel.list")));
        // No CANCEL goes with this EXPAND, yet it first reports CANCELLED_EXPANDING after the
        // cancel sent in the previous step.
        assertEquals("ERROR CANCELLED_EXPANDING", send(request("EXPAND", null)).get(0));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        for (PlaylistStatus stored : new PlaylistStatus[] {PlaylistStatus.LOADING,
                PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
            // Writes the status straight into the manager's preferences; commit stores it before
            // returning, so the static queries below read it at once.
            host.app.getSharedPreferences("com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            // Expected: isLoadingOrExpanding for LOADING and EXPANDING, isExpanding for EXPANDING
            // alone, isSavingOrExpanding for SAVING and EXPANDING.
            assertEquals(stored != PlaylistStatus.SAVING && stored != PlaylistStatus.FRESH,
                    PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(stored == PlaylistStatus.EXPANDING,
                    PlaylistManager.isExpanding(host.app));
            assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING,
                    PlaylistManager.isSavingOrExpanding(host.app));
        }
        // The loop leaves FRESH stored, so getStatus does not report UNKNOWN.
        assertFalse(status() == PlaylistStatus.UNKNOWN);
    }
}
