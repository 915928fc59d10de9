/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, driven by action intents, while a cancel request is handled immediately in
 * onStartCommand. Each step records its progress through setStatus, which writes to a private
 * SharedPreferences file so other components can poll it through the static getStatus helpers.
 * Results and failures go out as local broadcasts whose actions begin with ACTION_PREFIX plus
 * "broadcast.". The static currentPlaylist links the steps: a load sets it, expand reads and
 * replaces it, and save writes it out.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio437354_PlaylistManager extends IntentService {
    /**
     * Also names the status preferences file, with its trailing dot removed.
     */
    private static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance and is reachable from the static
     * accessors; a load or expand replaces it on the worker thread.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a CANCEL request; onHandleIntent checks it between steps.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status so broadcasts can include its name without reading preferences.
     */
    private volatile PlaylistStatus status;

    public Audio437354_PlaylistManager() {
        super("Audio437354_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check, so this intent loads a stored playlist however
     * old it is; without the extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context appContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, appContext, Audio437354_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the storage is cancelled or has failed, or when the file is stale, missing
     * or unreadable. Status becomes STALE, NOT_FOUND or ERROR_LOADING, or FRESH on success. A
     * cancelled load leaves the status the caller set; a failed one gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist rc = null;
        PlaylistStatus error = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // Example: with maxAgeMillis 86400000 and a timestamp two days old, age is
                // 172800000, which exceeds the limit, so the result is STALE; a negative age, from
                // a timestamp in the future, also counts as stale.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                rc = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent sends the PLAYLIST_LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(rc);
            } catch (java.io.FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (java.io.IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            // Status from a caught exception is applied here, after the try, and rc stays null.
            if (error != null)
                setStatus(error);
        }
        return rc;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        // The file name is ACTION_PREFIX without its final dot, the same name setStatus writes to,
        // so both sides see one value.
        SharedPreferences pref = contextWrapper
            .getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                                  MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name;
            // setStatus only ever stores constant names.
            statusValue = PlaylistStatus
                .valueOf(pref.getString(PREFS_KEY_STATUS, statusValue.name()));
        }
        return statusValue;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus rc = getStatus(contextWrapper);
        return rc == PlaylistStatus.LOADING || rc == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = getStatus(contextWrapper);
        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlistObj, String filename) {
        boolean done = false;
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING path below.
        if (playlistObj != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader with one wrapping the playlist to write, so a later
            // cancel or onDestroy acts on this save.
            loader = new Playlist.PlaylistLoader(playlistObj);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                done = true;
                Intent i = new Intent();
                i.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for an IOException from save; in either case
        // status becomes ERROR_SAVING and an ERROR broadcast carries the filename.
        if (!done) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus statusValue) {
        status = statusValue;
        // The value is kept in memory and persisted; commit writes synchronously, so getStatus in
        // another component sees the new value once this returns.
        SharedPreferences pref = getSharedPreferences(ACTION_PREFIX.substring(0,
                                                                              ACTION_PREFIX
                                                                                  .length() - 1),
                                                      MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast." + "ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the cause of an error from this status name, because every failure shares
        // one action.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so destroying the service does not mark a save
        // as cancelled; a pending or running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent) Runs on a
     * separate thread from UI thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent also arrives here after onStartCommand queues it, but it matches no
        // branch and is ignored.
        if (intent == null)
            return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Applies only when the intent carries no max-age extra at all; createLoadIntent
            // always sets 0.
            long maxAgeDefault = 24 * 60 * 60 * 1000; // one day in milliseconds; too short ?
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, maxAgeDefault); // 0 = doesn't
            // matter how old the stored playlist is, load it

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlistObj = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading and overrides any status loadPlaylist set, so
            // receivers see CANCELLED_LOADING rather than STALE or an error.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
                .isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlistObj != null) {
                Intent i = new Intent();
                i.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlistObj;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlistObj.id);
                broadcastManager.sendBroadcast(i);
            } else {
                // A null result without cancellation means STALE, NOT_FOUND or ERROR_LOADING; that
                // status goes in the broadcast so receivers can tell which.
                Intent i = new Intent();
                i.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist from an earlier load or set through
            // setCurrentPlaylist; without one it fails straight away.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = playlistToExpand.id;

            // All four extras must name string-array resources, because each is passed to
            // getStringArray below; 0 is the fallback when an extra is absent.
            int fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs both the flag and a non-empty filename; with saving,
            // the final status becomes SAVED or ERROR_SAVING instead of staying EXPANDED.
            boolean toBeSaved = !("".equals(filename))
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                              playlistToExpand.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(fileIds);
                        String[] titles = resources.getStringArray(titleIds);
                        String[] descs = resources.getStringArray(descIds);
                        String[] types = resources.getStringArray(typeIds);

                        // The expander takes its storage key and description from the playlist
                        // being expanded, so the result keeps the original folder and description.
                        expander.storageKey = playlistToExpand.folder;
                        expander.description = playlistToExpand.description;

                        expandedPlaylist = expander.expand(files, titles, descs, types).build();
                    }
                }
            }
            // Checked after expanding because a CANCEL can arrive on the main thread while expand
            // runs.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist; currentPlaylist switches to the
                // same one a few lines below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent i = new Intent();
                i.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(i);
                // The save runs only after the PLAYLIST_EXPANDED broadcast, so receivers learn of
                // the expansion first and of the save through a later broadcast.
                if (toBeSaved)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its inputs are valid; setting it here first
            // marks the request as in progress before the inputs are checked.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     * Intent will be handled on a separate worker thread after this call returns. But
     * that thread is IntentService's own worker thread, and not the UI thread
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a load or expansion already
        // running on the worker thread can see the flag and loader or expander state and stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stops the service once the current work returns, so intents queued behind it are not
            // handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
