/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Each step records a status in shared preferences, so
 * other components can query it through the static helpers without holding the service. A load
 * stores its result in the static currentPlaylist. An expand reads that playlist, builds a longer
 * one from four string-array resources and stores it back, optionally saving it. A save writes
 * whatever currentPlaylist then holds. onStartCommand runs on the main thread before an intent is
 * queued, which is how a cancel reaches a loader or expander while the worker is busy.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437312_PlaylistManager extends IntentService {
    static final String ACTION_LOAD = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.action.CANCEL";
    /**
     * Returned by getActionPrefix; the four action constants start with it, but the extra names
     * use a different prefix and do not.
     */
    static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.";
    static final String BROADCAST_PLAYLIST_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file that holds the persisted status, stored under SHARED_PREFS_STATUS as the
     * enum's name.
     */
    static final String SHARED_PREFS = "com.bralara.lagu.malaysia.lengkap.Audio437312.PlaylistManager";
    static final String SHARED_PREFS_STATUS = "STATUS";
    /**
     * 24 hours in milliseconds, used when a load intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; load and expand write it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio437312_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws. Every case
     * but a cancel changes the status here (a failed loader gives ERROR_LOADING); a cancelled
     * loader leaves it as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // Taken before the load, so age is measured against the moment the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default max age of 86400000, a playlist stamped two hours
                    // earlier gives ageMillis 7200000 and is accepted. A timestamp in the future
                    // gives a negative age and is STALE unless the max age is 0 or less.
                    long ageMillis = now - loader.timestamp;
                    if (playlistMaxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= playlistMaxAgeMillis)) {

                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    /**
     * Reads the persisted status, so it reflects the last value any instance wrote. It gives
     * UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException for a name not
     * in PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, 0);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS)) {
                String statusStr = prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty fileName, a null playlist or an IOException all fall through to ERROR_SAVING
     * and an error broadcast. Success broadcasts PLAYLIST_SAVED with the file name. Replacing
     * loader here matters because onDestroy leaves the loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {

                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_SAVED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(msg);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only on invalid input or a failed write, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the in-memory field and the preferences in step. commit writes synchronously on the
     * worker thread, so the static readers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                String statusStr = newStatus.name();
                prefsEdit.putString(SHARED_PREFS_STATUS, statusStr);
                prefsEdit.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so callers set the failure status first;
     * receivers tell causes apart by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this compares against the persisted status, so it answers for the
     * last request of any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    public Audio437312_PlaylistManager() {
        super("Audio437312_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast path finds the manager
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override

    public void onDestroy() {
        // A save in progress is not interrupted. Otherwise a pending or running loader is
        // cancelled by writing its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24-hour limit, while createLoadIntent passes 0 for no
                // limit.
                long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                playlist = loadPlaylist(playlistFilename, playlistMaxAgeMillis);
                // Cancellation is checked after the load and overrides its result. A playlist that
                // did load is discarded and CANCELLED_LOADING is broadcast as an error.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    if (playlist == null) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers learn why nothing loaded.
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(msg);
                    } else if (playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        msg.putExtra(EXTRA_FILENAME, playlistFilename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Uses whatever the last load or expand stored; with none, the request ends in
                // ERROR_EXPANDING with no id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String id = source.id;
                    // Each of the four ids must name a string-array resource, since all of them
                    // are passed to getStringArray; the fallback 0 is not a usable resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A null name keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING after the expand succeeds.
                    boolean saveAfterExpanding = "".equals(saveFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                // The expander takes its category, folder (as storageKey) and
                                // artwork from the source playlist, and receives the four arrays
                                // in parallel order.
                                Playlist.PlaylistExpander exp = expander;
                                exp.category = source.category;
                                exp.storageKey = source.folder;
                                exp.artwork = source.artwork;
                                playlist = exp.expand(files, titles, descs, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // As with loading, a cancel that arrived during expand wins over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later ACTION_SAVE writes the
                            // expanded version.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        if (saveAfterExpanding) {
                            // Runs only after the EXPANDED broadcast, so receivers learn of the
                            // expansion before the save result.
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; if none is set, savePlaylist turns this into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
