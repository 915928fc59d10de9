/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a saved playlist file, may reject it
 * as stale, and hands the result to AudioService. An expand builds a larger playlist from four
 * string-array resources around the current playlist and can then save it. Status is kept in a
 * field and also persisted in shared preferences, so the static status queries work from any
 * context. The static currentPlaylist carries the playlist between requests, and a cancel request
 * takes effect at once in onStartCommand.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio437314_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the single "STATUS" key written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager";
    /**
     * Obtained in onCreate, which runs before any intent is handled; every broadcast in this class
     * goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Actions accepted by this service; CANCEL is acted on only in onStartCommand, and
     * onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a prefix without the Audio437314 part, unlike the action and broadcast names.
     */
    private static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through the local broadcast manager; each carries CATEGORY_DEFAULT
     * and some of the extras above.
     */
    private static final String BROADCAST_ERROR = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int.
     */
    private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * Default maximum age for a load intent without EXTRA_MAX_AGE_MILLISECS; with it, a saved
     * playlist older than one day is reported STALE.
     */
    private static final int MILLISECS_OLD = MILLISECS_PER_DAY;

    /**
     * Static, so it outlives each service instance; it is the playlist that EXPAND and SAVE work
     * on and that a successful LOAD or EXPAND replaces.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status set by this instance; code outside the service uses the persisted copy through
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist,
     * so a saved playlist of any age is accepted.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio437314_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio437314_PlaylistManager() {
        super("Audio437314_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable or cancelled;
     * each case except cancellation sets its own status, and cancellation leaves LOADING in place.
     */
    private Playlist loadPlaylist(String saveFilename, long oldMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the request began rather
                // than from when the file was read.
                long timestamp = System.currentTimeMillis();

                playlistLoader.load(this, saveFilename);


                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Age of the saved data. With oldMillisecs 86,400,000, data saved two days ago
                    // gives 172,800,000 and STALE, and data saved an hour ago gives 3,600,000 and
                    // FRESH. A saved timestamp in the future gives a negative age and also STALE.
                    long maxAge = timestamp - playlistLoader.timestamp;
                    if ((oldMillisecs > 0) &&
                            ((maxAge < 0) || (maxAge > oldMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sets
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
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
     * Returns UNKNOWN when nothing has been stored yet; stored values come from name() in
     * setStatus, so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if ((settings != null) &&
                settings.contains("STATUS")) {
            readStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ names, but not the EXTRA_ names.
     */
    public static String getPrefix() {
        return "com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file and broadcasts PLAYLIST_SAVED with the filename; a null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if ((playlist != null) &&
                (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist has been saved.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }

        // setStatus must run before broadcastError, because the error broadcast reports the
        // current status.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value. Mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;


        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("STATUS", newStatus.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name; the filename and playlist id are added only when non-null, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These checks read the persisted status, so they work without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader, which also performs saves, is left alone;
        // otherwise a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Cancel either loading or saving.
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel expanding.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // CANCEL queued behind other work would arrive too late; for that reason cancelling is
        // done in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist, asynchronously.
                setStatus(PlaylistStatus.LOADING);


                // Get the file name of the playlist.
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; buildLoadIntent passes 0 to turn the
                // check off.
                long oldMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_OLD);

                if ((saveFilename != null) &&
                        !"".equals(saveFilename)) {
                    Playlist playlist = loadPlaylist(saveFilename, oldMillisecs);

                    // The request counts as cancelled if the service-wide flag is set or either
                    // helper reports cancellation, including an expander left over from an earlier
                    // request.
                    if (!cancelled &&
                            ((playlistLoader == null) ||
                                    !playlistLoader.isCancelled()) &&
                            ((playlistExpander == null) ||
                                    !playlistExpander.isCancelled())) {
                        // Playlist not cancelled loading or expanding.
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast result.
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load, so a failed
                                // or cancelled load keeps the previous playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, saveFilename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // No playlist loaded. Broadcast that we have not loaded a playlist!
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point status is whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, saveFilename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Playlist cancelled loading or expanding.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(saveFilename, null);
                    }
                } else {
                    // Playlist error loading.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(saveFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist, asynchronously. Playlist MUST exist!
                setStatus(PlaylistStatus.EXPANDING);

                // playlistID stays null when there is no current playlist, so the error broadcast
                // then carries no id.
                String playlistID = null;
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Get the resource ID's.
                    playlistID = playlist.id;
                    // A missing extra yields 0, which is not a valid resource ID;
                    // Resources.getStringArray then throws Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();


                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // The expanded playlist keeps the current playlist's storage
                                // folder.
                                playlistExpander.storageKey = playlist.folder;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a playlist that was built while a
                    // cancel arrived is dropped with CANCELLED_EXPANDING.
                    if ((playlistExpander != null) &&
                            playlistExpander.isCancelled()) {
                        // Playlist cancelled expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {

                        // Order on success: EXPANDED, hand-off to AudioService, replacement of
                        // currentPlaylist with a broadcast, then the optional save, which moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the playlist to the audio service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast result.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        // Error expanding.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // Playlist error expanding.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist, asynchronously. Playlist MUST exist!
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever playlist a load, an expand or setCurrentPlaylist last stored; a
                // null playlist ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel either loading or saving.
                if (playlistLoader != null) {
                    // Marks the loader cancelled in any state, including during a save, unlike
                    // onDestroy.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Cancel self.
                stopSelf();
            }
        }

        // The super call still queues the intent for onHandleIntent, a CANCEL included, where it
        // does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
