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

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread and
 * reports each result by local broadcast. Status is held in a volatile field and also stored in a
 * shared preferences file, so other components can read it through readStatus. The current
 * playlist is a static field shared within the process.
 */
public class Audio437390_PlaylistManager extends IntentService {

    /**
     * An intent action constant to tell a PlaylistManager group to load a playlist.
     */
    public static final String ACTION_LOAD = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.action.LOAD";

    /**
     * An intent action constant to tell a PlaylistManager group to expand a playlist.
     */
    public static final String ACTION_EXPAND = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.action.EXPAND";

    /**
     * An intent action constant to tell a PlaylistManager group to save a playlist.
     */
    public static final String ACTION_SAVE = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.action.SAVE";

    /**
     * An intent action constant to tell a PlaylistManager group to cancel the current
     * activity, if any.
     */
    public static final String ACTION_CANCEL = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.action.CANCEL";

    /**
     * An intent action constant to indicate a playlist was loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * An intent action constant to indicate a playlist was not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An intent action constant to indicate a playlist was expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * An intent action constant to indicate a playlist was saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * An intent action constant to indicate a playlist manager error.
     */
    public static final String BROADCAST_ERROR = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.ERROR";

    /**
     * An extra constant for the playlist file name, used with load and save intents and
     * their broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";

    /**
     * An extra constant for the maximum age of a playlist file in milliseconds, used with
     * an intent to load a playlist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An extra constant for the resource id of the files array to use with an intent to
     * expand a playlist.
     */
    public static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An extra constant for the resource id of the titles list to use with an intent to
     * expand a playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An extra constant for the resource id of the descriptions list to use with an intent to
     * expand a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An extra constant for the resource id of the track types list to use with an intent to
     * expand a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An extra constant used with an intent to expand a playlist to tell whether to save the
     * playlist after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An extra constant used with a broadcasted Intent to identify the playlist that was
     * loaded or expanded, or that an error refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An extra constant used with a broadcasted Intent to indicate the current PlaylistManager
     * status.
     */
    public static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";

    /**
     * The name of a SharedPreferences file to store PlaylistManager status.
     */
    public static final String PLAYLIST_MANAGER_PREFS_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager";

    /**
     * The name of a field in a SharedPreferences file to store PlaylistManager status.
     */
    public static final String PLAYLIST_MANAGER_STATUS_PREF = "STATUS";

    /**
     * Get the prefix shared by the intent actions of a PlaylistManager group.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        // This must stay the common prefix of the ACTION_ and BROADCAST_ constants above; the
        // EXTRA_ constants do not use it.
        return "com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.";
    }

    /**
     * Read the status of a PlaylistManager group.
     *
     * @param context The current context.
     * @return The current manager status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored value, UNKNOWN is returned.
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_PREF)) {
            String statusStr = prefs.getString(PLAYLIST_MANAGER_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name, so renaming an enum constant breaks reading a value written earlier.
            retVal = PlaylistStatus.valueOf(statusStr);
        }
        return retVal;
    }

    /**
     * Determine whether a PlaylistManager group is currently expanding a playlist.
     *
     * @param context The current context.
     * @return Whether the group is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether a PlaylistManager group is currently loading or expanding a playlist.
     *
     * @param context The current context.
     * @return Whether the group is currently loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts, so callers see a load in progress while an expansion runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether a PlaylistManager group is currently saving or expanding a playlist.
     *
     * @param context The current context.
     * @return Whether the group is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The currently loaded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Get the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaced by the worker after a successful load or expansion.
        currentPlaylist = playlist;
    }

    /**
     * The current status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist file object currently used to load or save a playlist.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * The playlist expansion object currently used to expand a loaded playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether the current operation was cancelled by a call to onStartCommand()
     */
    private volatile boolean cancelled;

    /**
     * The broadcast manager, initialized in onCreate().
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructs a PlaylistManager, setting the worker thread name to "Audio437390_PlaylistManager".
     */
    public Audio437390_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio437390_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist.
     *
     * @param context The calling context.
     * @param filename The file name of the playlist to load.
     * @return The intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retVal = new Intent(Audio437390_PlaylistManager.ACTION_LOAD, null, context, Audio437390_PlaylistManager.class);
        retVal.putExtra(Audio437390_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off; without this extra, onHandleIntent would apply a
        // one-day limit.
        retVal.putExtra(Audio437390_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return retVal;
    }

    /**
     * Load a playlist file.
     *
     * @param filename The file name of the playlist to load.
     * @param maxAgeMillis The maximum age of the file in milliseconds, or 0 or less for no limit.
     * @return The loaded playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is stale, missing or unreadable, and when the open is
        // cancelled or fails. A cancel leaves the status as the caller set it.
        Playlist retVal = null;

        // Create a new Playlist.PlaylistLoader and save a reference.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            PlaylistStatus errStatus = null;
            try {
                // Now is taken before open, so time spent opening does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Determine playlist age.
                    long age = now-playlistFile.timestamp;

                    // Check maximum age before trying to load.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // Nothing is broadcast here; onHandleIntent sends PLAYLIST_NOT_LOADED with
                        // status STALE.
                        return null;
                    }

                    // Load the playlist.
                    retVal = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Notify the audio service of the loaded playlist.
                    AudioService.onPlaylistLoaded(retVal);
                } else if (playlistFile.hasFailed()) {
                    errStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or a missing file would be reported as ERROR_LOADING.
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errStatus != null) {
                setStatus(errStatus);
            }
        }

        return retVal;
    }

    /**
     * Save the passed playlist to file.
     *
     * @param playlist The playlist to be saved.
     * @param filename The filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename writes nothing and is reported as
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // This is set before the write begins, so onDestroy, which skips cancelling while the
        // status is SAVING, leaves the save alone.
        setStatus(PlaylistStatus.SAVING);

        // Create a new Playlist.PlaylistLoader and save a reference.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            // The status is stored as SAVED before the broadcast goes out, so receivers that read
            // the status see SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Create an intent to indicate that this playlist was saved.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set a new status in shared preferences.
     *
     * @param newStatus The new status value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so broadcastError, which reads the field, reports this value
        // even if preferences cannot be written.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_PREF, newStatus.name());
                // commit writes synchronously and blocks the calling thread; once it returns,
                // readStatus elsewhere sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status and, where given, the file name and
     * playlist id.
     *
     * @param filename The playlist file name, or null.
     * @param playlistId The playlist id, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Create an intent to indicate an error.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so the error carries the last status set.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Depends on broadcastManager having been set in onCreate.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Create the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(Audio437390_PlaylistManager.this);
    }

    /**
     * Clean up as gracefully as possible.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled; in any other state, a
        // reading or writing loader is.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     *
     * @param intent The intent that called this method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, in arrival
        // order. A null intent or any other action, including ACTION_CANCEL passed on by
        // onStartCommand, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load the new playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day: 1000 × 3600 × 24 = 86,400,000 ms.
                // createLoadIntent always sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*3600L*24L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    
                    // Either cancel or broadcast appropriately, depending on how cancel flags are set
                    // at the time when control returns here.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation wins even if the load succeeded; currentPlaylist is then
                        // left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        
                        // If a playlist was loaded, save it somewhere useful.
                        if (playlist != null) {
                            // Create an intent to indicate that a playlist was loaded.
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is set before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        // Create an intent to indicate a playlist was not loaded.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    // The filename was null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist.
                final Playlist current = currentPlaylist;
                // Expansion works on the current playlist; without one, ERROR_EXPANDING is
                // broadcast with no id.
                if (current != null) {
                    final String playlistId = current.id;

                    // Parse resources from arguments.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing resource-id extra gives 0, which is not a valid id; getStringArray
                    // then throws Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Load the new playlist.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // The flag is checked only before starting; a later cancel is seen through
                    // expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it from another thread.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.author = current.author;
                                expander.artwork = current.artwork;
                                expander.description = current.description;
                                expander.storageKey = current.folder;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Either cancel or broadcast appropriately, depending on how cancel flags are set
                    // at the time when control returns here.
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation wins over a finished expansion; currentPlaylist is then
                        // left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service with the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Create an intent to indicate that a playlist was expanded.
                        if (playlist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService above was given the expanded playlist. It replaces
                            // the current one here, before the broadcast, so receivers see it.
                            currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast; the status then moves to
                            // SAVING, and on to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The static current playlist is read when this request is handled; if it is null
                // the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist and save it.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * We override onStartCommand so a cancel request takes effect at once instead of
     * waiting in the queue.  Otherwise execution is passed through to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel reaches work in progress instead of waiting
        // behind it in the queue; the fields it sets are volatile for that reason.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                // loadPlaylist and onHandleIntent see this through isCancelled().
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which also cancels an active expander.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
