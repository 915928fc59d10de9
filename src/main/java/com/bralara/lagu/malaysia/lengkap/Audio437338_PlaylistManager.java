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
 * An {@link IntentService} subclass for handling asynchronous playlist manager requests in
 * a background thread. See intent actions below for available commands. This service stops itself
 * when done.
 */
public class Audio437338_PlaylistManager extends IntentService {

    /**
     * Playlist manager current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The playlist loader used to load or save a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The playlist expander used to expand playlists dynamically.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The current playlist loaded.
     */
    private static Playlist currentPlaylist;
    /**
     * A cancellation flag set by the CANCEL intent.
     */
    private volatile boolean cancelled;
    /**
     * A local instance of the broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constants
     */
    private static final long ONE_HOUR_MILLISECS = 1000 * 60 * 60;
    /**
     * 86,400,000 ms. LOAD uses this as the maximum age when the intent carries no
     * PARAM_MAX_AGE_MILLISECS extra.
     */
    private static final long ONE_DAY_MILLISECS = 24 * ONE_HOUR_MILLISECS;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public Audio437338_PlaylistManager() {
        // The name labels the single worker thread. Intents are handled on it one at a time, in
        // arrival order.
        super("Audio437338_PlaylistManager");
    }

    /**
     * Create a LOAD intent.
     *
     * @param fileName   The filename to load.
     * @return Returns a LOAD intent you can start the service with.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio437338_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, fileName);
        // This must be set explicitly. If the extra were absent, onHandleIntent would fall back to
        // the one-day limit.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L); // skip the age check
        return intent;
    }

    /**
     * Reads most recent playlist properties from persistent preferences.
     * @param context The current context.
     * @return Returns the most recently used status, or UNKNOWN if not found.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that setStatus writes. This lets other components query
        // the status without binding to the service.
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS_PREF)) {
                final String statusName = prefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a current
                // PlaylistStatus constant. Renaming or removing a constant affects values already
                // saved.
                status = PlaylistStatus.valueOf(statusName);
            }
       }

        return status;
    }

    /**
     * Get current playlist.
     *
     * @return Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance. It is written from the worker
        // thread and read by callers on other threads.
        return currentPlaylist;
    }

    /**
     * Set current playlist.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return Returns the playlist manager id plus a dot suffix, easy to append intent action names to.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ID + ".";
    }

    /**
     * Checks whether an expansion task is currently running.
     *
     * @param context The current context.
     * @return True if the status is EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reports the last persisted status, not whether the service is actually running now.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a loading or expanding task is currently running.
     *
     * @param context The current context.
     * @return True if the status is either LOADING or EXPANDING, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a saving or expanding task is currently running.
     *
     * @param context The current context.
     * @return True if the status is either SAVING or EXPANDING, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overridden service methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel if saving in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            // Only the loader's state is flagged here. The load or save stops when the loader
            // itself checks that state.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

        // This runs on the main thread before the intent is queued. A CANCEL can therefore reach a
        // LOAD or EXPAND that is still running, instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset. After a CANCEL, every later LOAD or EXPAND handled by this instance
            // reports a cancelled status.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // ensures any remaining expansion threads are stopped
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels any busy loader or expander
            // again.
            this.stopSelf();
        }

        // The CANCEL intent is still queued here. onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the intents sent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                // Rejects both null and empty names. Only a non-null name is attached to the error
                // broadcast.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {

                    final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is checked before the result. A cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (newPlaylist != null) {

                        /* Successfully loaded playlist, broadcast notification intent. */
                        if (newPlaylist != null) {
                            // Loaded new playlist
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update current playlist
                            currentPlaylist = newPlaylist;
                            // Put extras in the intent
                            localIntent.putExtra(PARAM_FILENAME, fileName);
                            localIntent.putExtra(PARAM_PLAYLIST_ID, newPlaylist.id);
                            // Broadcasts the Intent to receivers in this application.
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        /*
                         * Couldn't load the playlist, broadcast notification intent.
                         */
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from the status loadPlaylist left, for
                        // example STALE or NOT_FOUND.
                        localIntent.putExtra(PARAM_STATUS, status.name());
                        localIntent.putExtra(PARAM_FILENAME, fileName);
                        // Broadcasts the Intent to receivers in this application.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Handle expand action

                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot, so the whole expansion works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist currentPlaylistRef = getCurrentPlaylist();

                if (currentPlaylistRef == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;
                // The id is captured up front so that error broadcasts can name the playlist even
                // when expansion yields nothing.
                final String playlistId = currentPlaylistRef.id;

                /*
                 * Gets the intent parameters.
                 */
                final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                // An empty name disables the save. A missing (null) name still requests it, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                /*
                 * Executes the expansion task.
                 */
                if (cancelled) {
                    // Checks for a CANCEL that arrived before expansion started, so no expander is
                    // created.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistRef.id);
                    return;
                } else if (currentPlaylistRef != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // new PlaylistExpander instance
                        expander = new Playlist.PlaylistExpander(currentPlaylistRef.id, currentPlaylistRef.name);
                        if (expander != null) {

                            // The four ids default to 0 when absent. getStringArray throws
                            // Resources.NotFoundException for an id that is not a string-array
                            // resource, so every id must be supplied.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Set expander properties
                            expander.storageKey = currentPlaylistRef.folder;
                            // Carries the current playlist's tracks, source, tags and version into
                            // the expander, so the built playlist keeps them alongside the added
                            // sources.
                            // Expand and build playlist
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Check whether service has been cancelled
                if ((expander != null) && expander.isCancelled()) {
                    // Cancellation takes precedence over a built result, matching the LOAD branch.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    // If a save was requested, this status is overwritten by SAVING and then SAVED
                    // or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the AudioService that the playlist has been expanded
                    AudioService.onPlaylistExpanded(newPlaylist);

                    /*
                     * Update current playlist, broadcast notification intent.
                     */
                    if (newPlaylist != null) {
                        // BROADCAST_PLAYLIST_EXPANDED is a custom Intent action
                        Intent localIntent = new Intent();
                        // Receivers are told the new id only after currentPlaylist points to the
                        // expanded playlist.
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update current playlist
                        currentPlaylist = newPlaylist;
                        // Puts the playlist id into the Intent
                        localIntent.putExtra(PARAM_PLAYLIST_ID, newPlaylist.id);
                        // Broadcasts the Intent to receivers in this application.
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // Trigger save if requested
                    if (saveAfterExpanding) {
                        // Saves the expanded playlist, not the snapshot taken before expansion.
                        savePlaylist(newPlaylist, fileName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Handle the save playlist action
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist leads savePlaylist to report ERROR_SAVING.
                final Playlist playlistToSave = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This method carries out the loading of the playlist. Consider this method blocking (synchronous).
     *
     * @param configSrc     The path to the playlist config source.
     * @param maxAgeMillis  Maximum validity time period for the playlist. If the stored playlist is older
     * than the maxAgeMillis value then it's considered stale and not returned. Set to
     * 0 to skip the age check.
     * @return              Returns the loaded playlist, or null in case of error.
     */
    private Playlist loadPlaylist(String configSrc, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so that a CANCEL or onDestroy can flag this loader while load()
        // blocks.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Records the load start time
                long loadStartTimeMillisecs = System.currentTimeMillis();
                loader.load(this, configSrc);
                // Check whether loading has been cancelled
                if (!(loader.isCancelled() || loader.hasFailed())) {

                    // Zero or negative skips the age check.
                    if (maxAgeMillis > 0) {
                        // Check validity time.
                        final long elapsedTimeMillisecs = loadStartTimeMillisecs - loader.timestamp;
                        // Age is measured against the load start time. For example, timestamp
                        // 10:00 and start 10:30 give 1,800,000 ms, which is fresh under the
                        // one-day default. A timestamp in the future gives a negative age and is
                        // also treated as stale.
                        if ((elapsedTimeMillisecs < 0) || (elapsedTimeMillisecs > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            // Returns before building, so neither currentPlaylist nor AudioService
                            // is updated with a stale playlist.
                            return null;
                        }
                    }

                    playlist = loader.toPlaylist(this);
                    // FRESH is set only after build returns, so a failure in build never leaves
                    // FRESH persisted.
                    setStatus(PlaylistStatus.FRESH);
                    /* Keep a global ref to the loaded playlist. */
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before IOException, since FileNotFoundException is a
                // subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Stores a playlist as a file resource.
     * @param playlist  The file to save.
     * @param fileName  The filename to save the playlist as.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null or empty name is rejected before a loader is created.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later CANCEL or onDestroy acts on this save rather than on
            // an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    /*
                     * Playlist saved, broadcast notification intent.
                     */
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(PARAM_FILENAME, fileName);
                    // Broadcasts the Intent to receivers in this application.
                    broadcastManager.sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Sets the current playlist status and stores it in persistent storage.
     * @param status The new playlist status.
     */
    private void setStatus(PlaylistStatus status) {

        // The field is updated first because broadcastError reads it right after setStatus
        // returns.
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_STATUS_PREF, status.name());
                // commit writes synchronously. A getStatus call from another component sees the
                // new value as soon as this returns.
                edit.commit();
            }
        }
    }

    /**
     * Broadcast an error received.
     * @param fileName     The playlist filename in case of error.
     * @param playlistId   The playlist id in case of error.
     */
    private void broadcastError(String fileName, String playlistId) {

        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, so receivers get the reason for the error.
        localIntent.putExtra(PARAM_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(PARAM_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    // ------------------------------------------------------------------
    // Companion classes and constants
    // ------------------------------------------------------------------

    // Name prefixes
    private static final String PACKAGE_NAME = "com.bralara.lagu.malaysia.lengkap";
    /**
     * Action, broadcast and preference names all derive from this id. getActionPrefix returns it
     * with a trailing dot.
     */
    private static final String PLAYLIST_MANAGER_ID = PACKAGE_NAME + ".Audio437338.PlaylistManager";

    // Custom actions
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_ID + ".action.LOAD";
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ID + ".action.EXPAND";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_ID + ".action.SAVE";
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ID + ".action.CANCEL";

    // Custom broadcasts
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ID + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_SAVED";

    // Defines a custom Intent parameter name.
    public static final String PARAM_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String PARAM_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String PARAM_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PARAM_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    // Local prefs
    public static final String PLAYLIST_MANAGER = PLAYLIST_MANAGER_ID;
    /**
     * The key under which setStatus stores, and getStatus reads, the enum name.
     */
    public static final String PLAYLIST_STATUS_PREF = "STATUS";

}
