/*
 * Background service that loads, expands and saves playlists one request at a time on an
 * IntentService worker thread, reporting each outcome through local broadcasts. Every state change
 * goes through setStatus, which updates the instance field used in broadcast extras and also
 * persists the status to private shared preferences. Those stored values let the static query
 * methods read the status from other components without binding to the service. A loaded or
 * expanded playlist is published in a static field just before its broadcast. Cancellation arrives
 * through onStartCommand on the main thread, where it flips volatile flags that the worker checks
 * after loading or expanding.
 */
package com.solrifen.ahmad;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Most recent file handler, used for both loading and saving. It is kept so onStartCommand and
     * onDestroy can mark an in-flight load as cancelled.
     */
    private volatile Playlist.FileHandler playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private static final String LOAD_ACTION = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager.action.LOAD";
    private static final String CANCEL_ACTION = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager.action.CANCEL";
    private static final String EXPAND_ACTION = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOADED_ACTION = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_ACTION = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.solrifen.ahmad.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.solrifen.ahmad.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.solrifen.ahmad.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solrifen.ahmad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solrifen.ahmad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrifen.ahmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrifen.ahmad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrifen.ahmad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrifen.ahmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String TAG = PlaylistManager.class.getSimpleName();
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String STATUS_PREF = "STATUS";
    private static final String SHARED_PREFERENCES_NAME = "com.solrifen.ahmad.Audioplayer_1594907274_3f97e3126f.PlaylistManager";
    /**
     * Shared across the process. It is replaced when a load or expand succeeds or through
     * setCurrentPlaylist, and it is the source for expand and save requests.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super(TAG);
    }

    /**
     * Returns an intent to load the playlist with the specified filename.
     * The caller should pass this intent to {@link android.content.Context#startService(android.content.Intent)}
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A zero maximum age makes loadPlaylist accept the file regardless of its timestamp. An
        // intent lacking this extra gets the one-day default in onHandleIntent instead.
        Intent serviceIntent = new Intent(LOAD_ACTION, null, context,
                PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Load a playlist from the specified filename, but only if it is not more than maxAgeMillis old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null whenever no fresh playlist was produced. On cancellation or a FAILED load
        // the status is left as the caller set it; a missing file gives NOT_FOUND, other I/O
        // errors give ERROR_LOADING, and an old file gives STALE.
        Playlist playlist = null;

        playlistLoader = new Playlist.FileHandler();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // towards the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.FileHandler.State.FAILED)) {
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAgeMillis 86400000 with a timestamp two hours old gives an age
                    // of 7200000, accepted as FRESH. A timestamp later than now gives a negative
                    // age and counts as STALE.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The player is handed the playlist here, before the caller broadcasts it
                        // and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // file too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the persisted value rather than an instance field, so callers outside the service
        // see the last status any instance wrote. Returns UNKNOWN when nothing has been stored
        // yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Keeps everything before the first "action" in the load action string. That prefix ends
        // with a dot and is shared by all the action and broadcast names here.
        return LOAD_ACTION.substring(0, LOAD_ACTION.indexOf("action"));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty arguments fail at once with ERROR_SAVING and an error broadcast carrying
        // whatever filename was given.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field, which is why onDestroy checks for SAVING before
            // cancelling it.
            playlistLoader = new Playlist.FileHandler(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds EXTRA_STATUS in broadcasts from this instance, while the preference is
        // what the static queries read.
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String valueString = value.name();
                editor.putString(key, valueString);
                // commit writes synchronously, so the stored status is current by the time the
                // following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     *
     * @param errorFilename   filename of the playlist that caused the error (if applicable).
     * @param errorPlaylistId id of the playlist instance that caused the error (if applicable).
     */
    private void broadcastError(String errorFilename, String errorPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which operation failed, for example ERROR_LOADING
        // versus CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (errorFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, errorFilename);
        }
        if (errorPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this being set. IntentService runs onCreate before any
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked CANCELLED when the service is destroyed, except while
        // saving, because the same handler field then belongs to a save.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                ((playlistLoader.state == Playlist.FileHandler.State.PENDING)
                        || (playlistLoader.state == Playlist.FileHandler.State.RUNNING))) {
            playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
        }
        // An expansion that is still pending or running is stopped through its own cancel method
        // rather than by setting its state.
        if ((playlistExpander != null) &&
                ((playlistExpander.state == Playlist.Expander.State.PENDING)
                        || (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays null throughout the load branch, so load errors carry only the filename.
        String errorPlaylistId = null;

        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, errorPlaylistId);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the result. If the service flag, the loader
                    // or a leftover expander reports it, CANCELLED_LOADING is broadcast and no
                    // loaded broadcast is sent, even if a playlist was read.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, errorPlaylistId);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // Sent with the status loadPlaylist left behind, such as NOT_FOUND or
                            // STALE, so receivers can tell why nothing was loaded.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist made current by an earlier load or expand.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = oldPlaylist.id;
                    // Four parallel string-array resource ids describe the tracks to add; an id
                    // absent from the intent reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set it reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The new playlist inherits the old one's id, name,
                                    // attributes, flags, options and extras; only the tracks come
                                    // from the resources.
                                    playlistExpander.attributes = oldPlaylist.attributes;
                                    playlistExpander.flags = oldPlaylist.flags;
                                    playlistExpander.options = oldPlaylist.options;
                                    playlistExpander.extras = oldPlaylist.extras;
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after building because a cancel from onStartCommand may arrive while
                    // the tracks are being added or built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The player gets the expanded playlist, which the broadcast below
                            // makes current.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            // Saving comes after the expanded broadcast, so receivers hear
                            // EXPANDED first and a separate saved or error broadcast afterwards.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this request is handled, not when it was
                // queued.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, so a receiver that calls getCurrentPlaylist gets this
        // playlist.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the playlist becomes current before receivers are notified.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent processes intents one at a
            // time. It would otherwise reach the cancel only after the work it is meant to stop.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed on below and queued, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
