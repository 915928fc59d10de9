/*
 * An IntentService that loads a playlist file, expands it with tracks from resource string arrays,
 * and saves it, handling one queued intent at a time on its worker thread. Progress and outcome
 * are written to SharedPreferences, so other components can poll them through the static status
 * helpers without binding to the service. Results are sent as local broadcasts. The static
 * loadedPlaylist links the steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it
 * out. A CANCEL intent is acted on in onStartCommand, on the main thread, rather than waiting in
 * the queue.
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

public class Audio437293_PlaylistManager extends IntentService  {

    /**
     * Volatile because loadPlaylist and savePlaylist write it on the worker thread, while
     * onStartCommand and onDestroy read it on the main thread to cancel it. Each load or save
     * replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Created fresh on each expand and read from the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The file name shared by setStatus and the static readers, so a status written inside the
     * service is visible to callers holding only a ContextWrapper.
     */
    static final String PREFERENCES_NAME = "com.bralara.lagu.malaysia.lengkap."+"Audio437293"+".PlaylistManager";
    static private final String STATUS_KEY = "STATUS";

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing here clears it. LOAD checks it after loading, and
     * EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap."+"Audio437293"+".PlaylistManager.";
    /**
     * Lacks the "Audio437293" segment that ACTION_PREFIX has, so extra keys never equal action
     * names; senders and readers must use these constants.
     */
    private static final String EXTRA_PREFIX = "com.bralara.lagu.malaysia.lengkap."+"PlaylistManager.";

    // Loading
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * LOADED carries the filename and playlist id. NOT_LOADED carries the status name and the
     * filename.
     */
    static public final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Saving
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Carries the filename that was written.
     */
    static public final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Expanding
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Carries only the playlist id, because the playlist itself is read through getLoadedPlaylist.
     */
    static public final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Intercepted in onStartCommand; onHandleIntent does nothing for it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Carries the current status name, plus the filename or playlist id when the failing step
     * knows them.
     */
    static public final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static private final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Read only by the EXPAND branch; an absent resource id extra reads as 0.
     */
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    // The current loaded playlist is stored here
    private static Playlist loadedPlaylist;

    /**
     * Lets receivers build or match the broadcast action strings defined here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio437293_PlaylistManager() {
        // IntentService uses this name for its worker thread, where intents are handled one by one
        // in arrival order.
        super("Audio437293_PlaylistManager");
    }

    // Load playlist, whatever the age of its file.
    static Intent createLoadIntent(Context context, String priorityExternalFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio437293_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, priorityExternalFilename);
        // 0 accepts a file of any age; without this extra, onHandleIntent would apply its one-day
        // default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist file, unless it is older than maxAge (a maxAge of 0 or less accepts any age).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist originalPlaylist = null;

        // Assigning the field before load lets onStartCommand mark this particular loader
        // CANCELLED while load runs.
        store = new Playlist.PlaylistLoader();
        try {
            // Load playlist from the storage
            if (store != null) {
                // Taken before load, so the time spent reading is not counted in the file's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.hasFailed()) {
                    // Nothing to take after cancelling or failing
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Else, playlist file available
                    long fileAge = now - store.timestamp;
                    // Example: with maxAge 86400000 and a file stamped two days before now,
                    // fileAge is 172800000, which exceeds maxAge, so the status becomes STALE and
                    // null is returned. A negative fileAge, meaning a future timestamp, is also
                    // STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        originalPlaylist = store.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in the static field and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(originalPlaylist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Returns null when the file is cancelled, failed, stale, missing or unreadable. Cancel
        // leaves the status at LOADING; failure without an exception sets ERROR_LOADING.
        return originalPlaylist;
    }

    /** Expand playlist data with the tracks from the given resource arrays. */
    private Playlist expandPlaylist(Playlist originalPlaylist, int tracksResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;

        Resources resources = getResources();
        if (originalPlaylist != null && resources != null) {
            // Seeded with the original's id and name; the extra tracks come from the four resource
            // arrays below.
            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            if (expander != null) {
                // The ids come straight from the EXPAND intent, where a missing extra gives 0.
                String[] trackFiles = resources.getStringArray(tracksResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Carries the original's folder, shuffle mode and repeat mode over into the
                // expanded playlist being built.
                expander.storageKey = originalPlaylist.folder;
                expander.shuffleMode = originalPlaylist.shuffleMode;
                expander.repeatMode = originalPlaylist.repeatMode;
                expandedPlaylist = expander.expand(trackFiles, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /** Save playlist data to the given file. */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        // Example: EXPAND with save requested but no filename extra reaches here with filename
        // null, ending in ERROR_SAVING and an error broadcast that has no filename.
        if (expandedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy skips cancelling this loader while status is SAVING, so a running save is
            // not marked CANCELLED.
            store = new Playlist.PlaylistLoader(expandedPlaylist);
            try {
                if (store != null) {
                    store.save(this, filename);
                    // Reached only when save returns without an IOException, so SAVED and its
                    // broadcast mean the write finished.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Get current status (read the status in android shared preferences).
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the key was never written by setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusKeyString = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf needs the exact constant name, which setStatus always stores through name().
            status = PlaylistStatus.valueOf(statusKeyString);
        }
        return status;
    }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too, so callers see the whole load-then-expand sequence as
        // busy.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static Playlist getLoadedPlaylist() {
        return Audio437293_PlaylistManager.loadedPlaylist;
    }
    /**
     * Lets other code supply the playlist that EXPAND and SAVE will act on, without a prior LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio437293_PlaylistManager.loadedPlaylist = playlist;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Write current status (store status to android shared preferences).
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reports this field, so it must match the
        // persisted value.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so the value is stored before the worker thread
                // moves to its next step.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Report current status
        intent.putExtra(EXTRA_STATUS, status.name());
        // Report filename if available
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        // Report playlist id, if any
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed by every handler branch; onCreate runs before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Change loader state if loading
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning()||store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Change expander state if expanding
        if (expander != null && (expander.isPending()||expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                long maxAge;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is detected through any of three signals: the flag, the
                    // loader's state, or an expander left over from an earlier EXPAND in this
                    // instance.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so receivers
                                // calling getLoadedPlaylist get this playlist.
                                Audio437293_PlaylistManager.loadedPlaylist = loadedPlaylist;
                                messageIntent.putExtra(EXTRA_FILENAME, filename);
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(messageIntent);
                            }
                        } else {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from this: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            messageIntent.putExtra(EXTRA_STATUS, status.name());
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist left by an earlier LOAD or by setLoadedPlaylist.
                // When none exists, the else branch reports ERROR_EXPANDING with no id.
                Playlist originalPlaylist = loadedPlaylist;

                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    int fallbackTracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int fallbackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int fallbackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int fallbackTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion stops here without reading any
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null) {
                        expandedPlaylist = expandPlaylist(originalPlaylist, fallbackTracksResId, fallbackTitlesResId, fallbackDescriptionsResId, fallbackTrackTypesResId);

                    }

                    // Cancellation during expand wins over any result, so a partly built playlist
                    // is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist, which also replaces
                        // loadedPlaylist below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(Audio437293_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers read the expanded
                            // playlist through getLoadedPlaylist.
                            loadedPlaylist = expandedPlaylist;
                            messageIntent.putExtra(Audio437293_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        // Runs on the same thread after the EXPANDED broadcast, so receivers get
                        // EXPANDED before SAVED or ERROR.
                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, filename);

                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; if none is loaded, savePlaylist sets ERROR_SAVING and
                // broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
        // reaches a load or expand that is already running on the worker thread instead of waiting
        // behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // CANCEL still passes to IntentService like any other intent; onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
