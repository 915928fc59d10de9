/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. onHandleIntent reads the action and extras of each intent and
 * sends it to loadPlaylist, to the resource-driven expander or to savePlaylist. These share the
 * loader and expander fields, so onStartCommand and onDestroy can cancel whatever is running. A
 * loaded or expanded playlist is kept in a static field that other classes read through
 * getCurrentPlaylist. Each step writes its PlaylistStatus both to a field and to shared
 * preferences, so the static is* helpers can check progress from any component without a reference
 * to the service.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves our playlists, and uses PlaylistExpander to
 * build the expanded playlist from the track resources.
 */
public class Audio437334_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It changes only after a successful load or
     * expand, or through a direct call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Also used as the name of the shared preferences file that holds the stored status, so
     * getStatus and setStatus must both use this same value.
     */
    static final String PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437334.PlaylistManager.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Unlike the action and broadcast names, the extra keys are literal strings and are not built
     * from PREFIX, so senders and receivers must use these constants rather than building keys
     * themselves.
     */
    public static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing here clears it, so once it is set it applies to every later request handled by this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The last status set. broadcastError and the NOT_LOADED broadcast send its name, so it must
     * be set before either one runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each expand request and kept in a field so a cancel or onDestroy can reach the
     * expansion that is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load and by each save, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Audio437334_PlaylistManager() {
        super("Audio437334_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a stored file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio437334_PlaylistManager.ACTION_LOAD, null, context, Audio437334_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Results stay within this app's process, and every broadcast below is sent through this
        // instance.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Broadcast actions:
     * 
     * BROADCAST_PLAYLIST_LOADED - the specified playlist file has been successfully loaded
     *   extras: EXTRA_FILENAME (path to the file that was loaded)
     *           EXTRA_PLAYLIST_ID (the ID of the loaded playlist)
     * 
     * BROADCAST_PLAYLIST_NOT_LOADED - failed to load the specified playlist file
     *   extras: EXTRA_FILENAME, EXTRA_STATUS
     *   
     * BROADCAST_PLAYLIST_EXPANDED - the specified playlist has been expanded
     *   extras: EXTRA_PLAYLIST_ID(the ID of the expanded playlist)
     * 
     * BROADCAST_PLAYLIST_SAVED - the specified playlist has been successfully saved
     *   extras: EXTRA_FILENAME
     *   
     * BROADCAST_ERROR - a load, expand or save operation on the specified playlist failed or was cancelled
     *   extras: EXTRA_STATUS, EXTRA_FILENAME, EXTRA_PLAYLIST_ID
     */
    
    /**
     * Handles load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored with no status change and no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If this extra is missing, the max age is one day; createLoadIntent passes 0
                // instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name counts as a load error and is reported with
                // BROADCAST_ERROR, not PLAYLIST_NOT_LOADED.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns, so a cancel that arrived during the load
                    // wins even if a playlist came back. That playlist is then dropped and the
                    // current playlist stays as it was.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio437334_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver that calls getCurrentPlaylist when
                            // the broadcast arrives already sees the new playlist.
                            Audio437334_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist is null without a cancel, so status holds why: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist, normally one set by an
                // earlier load. If there is none, the final else reports ERROR_EXPANDING with
                // neither a filename nor an id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist newPlaylist = null;

                    // Captured up front so the error broadcasts below can name the source
                    // playlist.
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing, and
                    // Resources.getStringArray throws NotFoundException for an id it cannot
                    // resolve, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The empty-string test lets a null filename through. In that case
                    // savePlaylist rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(outFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A cancel that came in before this request started ends it here, before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // A new expander for each request, keyed by the source playlist's id
                            // and name. The fields copied next carry its description, artwork,
                            // author, category and folder over to the expanded playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                // The four arrays come from the resource ids sent with the
                                // request; PlaylistExpander.expand decides how their entries are
                                // paired.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                // The source playlist's folder becomes the expander's storageKey.
                                this.expander.storageKey = playlist.folder;
                                newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel of the expander takes priority over a result, so a playlist built
                    // just before the cancel is not published.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This is passed the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio437334_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers learn of
                        // the expansion even if the save then fails. savePlaylist moves the status
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, outFilename);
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
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current playlist. If there is none, or no filename is given,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status stored by setStatus, so it works from any component even when the service
     * is not running. It returns UNKNOWN until a status has been stored. The stored name must
     * match a PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFIX, 0);
        if ((settings != null) && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio437334_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * For example, a stored LOADING or EXPANDING gives true, while FRESH, STALE or SAVING give
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio437334_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True for a stored SAVING or EXPANDING; any other stored value, including SAVED, gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio437334_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error.
     * Each case except cancel sets its own status. The load time is compared with the
     * loader's timestamp: with a max age of 86,400,000 ms (one day), a file saved 25 h earlier is
     * 90,000,000 ms old, so it is STALE and not used.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel from onStartCommand or onDestroy
        // can mark it cancelled while the load is running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return playlist;
        PlaylistStatus errorStatus = null;
        try {            
            // Taken before the load, so the file's age is measured from when the request started
            // and does not include the time spent reading.
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A failed load sets ERROR_LOADING here. A cancelled one leaves the status as it was.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                // need to return null playlist
                if (!this.loader.isCancelled()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } else {
                final long loadTime = now - this.loader.timestamp;
                // A max age of 0 or less skips this test entirely. A negative loadTime means the
                // stored timestamp is later than now, and that also counts as STALE.
                if ((maxAgeMillisecs > 0) && ((loadTime < 0) || (loadTime > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a file that is fresh, or was not checked, is turned into a playlist. A
                    // STALE file returns null, and the caller then sends PLAYLIST_NOT_LOADED with
                    // status STALE.
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the caller makes it current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // no stored playlist
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            // Any other I/O failure is reported as ERROR_LOADING. FileNotFoundException has to be
            // caught first because it is a subclass of IOException.
            ioe.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // The error is applied once here, so each failing case ends with exactly one final status.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and a BROADCAST_ERROR carrying the filename. Only a successful save returns
     * early, with SAVED and BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the given playlist and stored in the shared field.
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
            try {            
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    // useful setter functions to keep track of the manager's status
    private void setStatus(PlaylistStatus status) {
        // The field serves the broadcasts of this instance, and the stored preference serves
        // getStatus in other components.
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(PREFIX, 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes on this thread before returning, so a getStatus call made after
                // this sees the new value.
                editor.commit();
            }              
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio437334_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller must set the status first. Filename and playlist id are added only when they
        // are non-null, so receivers must allow for either one to be missing.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);        
    }
    
    /**
     * Package-level and static, so other classes can also replace the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio437334_PlaylistManager.currentPlaylist = playlist;
    }
    
    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled, so the write can finish.
        if (status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, as long as it is running or pending.
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This literal is the same string as ACTION_CANCEL. onStartCommand runs on the main
            // thread as soon as the intent arrives, while onHandleIntent may still be busy with an
            // earlier request, so the cancel flags are set here instead of waiting in the queue.
            if ("com.bralara.lagu.malaysia.lengkap.Audio437334.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stops the service, which leads to onDestroy, where any loader or expander that
                // is still running or pending is cancelled again.
                this.stopSelf();
            }
        }
        // The superclass still queues every intent, including a cancel, which then reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
