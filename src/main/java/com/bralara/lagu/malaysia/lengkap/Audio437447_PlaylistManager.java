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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * Progress is persisted as a {@link PlaylistStatus} in shared preferences and
 * reported to interested receivers through local broadcasts.
 */
public class Audio437447_PlaylistManager extends IntentService {
    /**
     * This is static so the playlist outlives each service instance, which stops once its queue is
     * empty. The next EXPAND or SAVE can then use it.
     */
    private static Playlist loadedPlaylist;

    /** The current playlist loader, or null if none. */
    private volatile Playlist.PlaylistLoader loader;

    /** The current playlist expander, or null if none. */
    private volatile Playlist.PlaylistExpander expander;

    /** If cancel requested variable for cancelling loading/expanding. */
    private volatile boolean cancelRequested;

    /** Broadcast manager for sending broadcast messages to interested receivers. */
    private LocalBroadcastManager broadcastManager;

    /** Current status of loading/saving/expanding playlists. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns an Intent to load the specified filename.
     *
     * @param context Context of caller
     * @param filename Name of file to load.  If filename null or empty, a
     *                  {@link PlaylistStatus#ERROR_LOADING} result
     *                  will occur in
     *                  {@link #onHandleIntent(Intent)}.
     *
     * @return Intent suitable to start {@code PlaylistManager} service for loading.
     *          The max age is set to 0, so a cached playlist is never considered stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // This action string must match the literal checked in onHandleIntent, or the intent is
        // ignored.
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.action.LOAD", null, context,
                Audio437447_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        // The cast makes this a long extra, which getLongExtra can read. An int extra would be
        // ignored by getLongExtra, and the 86400000 ms default would apply instead of 0.
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Reads and returns the current status of playlist manager operations,
     * from SharedPreferences.
     *
     * @param contextWrapper Context wrapper from the caller
     *
     * @return Current playlist status. If playlist status cannot be determined,
     *          returns {@code PlaylistStatus.UNKNOWN}.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match setStatus. Otherwise readStatus
        // always returns UNKNOWN.
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException on a name that matches no constant. Renaming
            // or removing a PlaylistStatus constant breaks reading a value saved earlier.
            status = PlaylistStatus.valueOf(
                    sp.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /** Constructor for the PlaylistManager. */
    public Audio437447_PlaylistManager() {
        super("Audio437447_PlaylistManager");
    }

    /**
     * Loads the playlist in the specified file.
     *
     * @param filename The name of playlist file to load
     * @param maxAgeMillis Max age of the saved playlist before being considered stale, in
     *                      milliseconds.  If 0 or less, the playlist is never considered stale.
     *
     * @return The playlist, if loading successful and within max age, if any. Otherwise,
     *          returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        try {
            // The time is taken before opening, so time spent in open does not add to the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // only continue if not cancelled and not failed
            if (!(loader.isCancelled() || loader.hasFailed())) {
                long age = now - loader.timestamp;
                // A negative age means the saved timestamp is later than now, and it counts as
                // stale only when a max age is in force. Example: with a max of 86400000, a file
                // saved 25 hours ago gives an age of 90000000, so it is STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Replaces the {@code PlaylistManager}-level loaded playlist with the given one.
     *
     * @param playlistDeluxe The new loaded playlist. May be null.
     */
    static void setLoadedPlaylist(Playlist playlistDeluxe) {
        Audio437447_PlaylistManager.loadedPlaylist = playlistDeluxe;
    }

    /**
     * Returns the action prefix used by the {@code PlaylistManager} service.
     *
     * @return Action prefix used by {@code PlaylistManager} service.
     */
    public static String getActionPrefix() {
        // This prefix must stay equal to the start of every action string used in this class.
        return "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading if we can
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop expanding if we can
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Persists current playlist status to shared preferences,
     * so we can check status outside this instance if we need to.
     *
     * @param status Current playlist status, to persist to shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                e.commit();
            }
        }
    }

    /**
     * Broadcasts the error via broadcast action message.
     *
     * @param filename The name of the file in progress when error occurred, if known.
     * @param id The ID of the playlist in progress when error occurred, if known.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when this is sent, so callers must call setStatus before
        // broadcastError.
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist last loaded into memory, if any.
     *
     * @return Loaded playlist, or null if none.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                // Intents without this extra get 86400000 ms, which is 24 hours. createLoadIntent
                // always sets 0, so its loads are never judged stale.
                long maxAgeMillisec = intent.getLongExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is checked before the result. A playlist read before the cancel
                    // landed is then never broadcast as loaded.
                    if (cancelRequested || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // we or expander cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            // Got loaded and not cancelled, and expander not running, so send loaded broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers calling
                            // getLoadedPlaylist get the new playlist.
                            Audio437447_PlaylistManager.loadedPlaylist = loaded;
                            broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Did not load (stale, not found or error)
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the playlist held statically from an earlier LOAD or
                // setLoadedPlaylist. With none, the result is ERROR_EXPANDING with no ID.
                Playlist playlist = loadedPlaylist, expanded = null;
                String id;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String[] files, titles, descriptions, trackTypes;
                Resources resources;
                boolean saveAfterExpanding;
                String filename; // empty means don't save
                if (playlist != null) {
                    id = playlist.id;
                    // All four resource IDs default to 0, which getStringArray cannot resolve, so
                    // callers must supply every one.
                    filesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still lets saving be
                    // requested, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null &&
                            (resources = getResources()) != null &&
                            (expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name)
                            ) != null
                            ) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.storageKey = playlist.folder;
                        expanded = expander.expand(
                                files, titles, descriptions, trackTypes).build();
                    }
                    // Check if expander cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    // Check if expanded set or not
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            // Got expanded and not cancelled, so send expanded broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getLoadedPlaylist see the
                            // expanded playlist, not the one it came from.
                            Audio437447_PlaylistManager.loadedPlaylist = expanded;
                            broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save if option is toggled and filename not empty
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    // It wasn't cancelled and expanded set is null, due to error
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                // Didn't perform expansion
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist when the arguments are valid.
                // For invalid arguments it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread, not queued behind the running job. This
            // lets it reach the loader or expander while onHandleIntent is still working on the
            // worker thread. The volatile fields make these writes visible there.
            if ("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                // if loading, cancel loading using loader
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // if expanding, cancel expanding using expander
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued. onHandleIntent has no branch for CANCEL,
        // so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the given playlist to the given filename,
     * if the playlist is nonnull and the filename is nonnull and
     * nonempty.
     *
     * @param playlistDeluxe The playlist to save.
     * @param filename The filename to save to, if any.
     */
    private void savePlaylist(Playlist playlistDeluxe, String filename) {
        boolean success = false;
        // A null playlist or a null or empty filename skips saving. It ends in ERROR_SAVING and an
        // error broadcast.
        if (playlistDeluxe != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a LOAD. A CANCEL during the save marks this save
            // loader instead.
            loader = new Playlist.PlaylistLoader(playlistDeluxe);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            // Broadcast no longer saving due to success so listeners can update ui accordingly
            Intent broadcast = new Intent();
            broadcast.setAction("com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast no longer saving due to error so listeners can update ui accordingly
            broadcastError(filename, null);
        }
    }

    /**
     * Returns true if playlist manager is expanding a playlist.
     *
     * @param contextWrapper The ContextWrapper from caller.
     *
     * @return True if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reflects the last persisted status, which stays in preferences after the service
        // has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if playlist manager is loading or expanding a playlist.
     *
     * @param contextWrapper The ContextWrapper from caller.
     *
     * @return True if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if playlist manager is saving or expanding.
     *
     * @param contextWrapper The ContextWrapper from caller.
     *
     * @return True if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
