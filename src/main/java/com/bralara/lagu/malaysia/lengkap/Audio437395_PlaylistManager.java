/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService and reports
 * each outcome to the app through local broadcasts. onHandleIntent dispatches by action on the
 * worker thread: LOAD reads a file through loadPlaylist, EXPAND rebuilds the last playlist from
 * four string-array resources, and SAVE writes the last playlist through savePlaylist, while
 * CANCEL is acted on earlier in onStartCommand. Each step records a PlaylistStatus through
 * saveStatus, in a volatile field and in private shared preferences, so static helpers such as
 * isLoading can query progress without a service instance. The static lastPlaylist carries a load
 * or expansion result to later requests, and both results are also handed to AudioService.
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

public class Audio437395_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so the action names can be built under it; PLAYLIST_MANAGER_SHARED_PREFS
     * strips that trailing dot to name the preferences file.
     */
    private static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.";

    private static final String ACTION_LOAD = "com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.action.CANCEL";

    /**
     * Same key string as EXTRA_FILENAME_ARG, so a request and the broadcast answering it carry the
     * filename under one key.
     */
    private static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Prefix for every outgoing broadcast action; receivers tell outcomes apart by the suffix
     * appended below.
     */
    private static final String broadcastAction = "com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.";

    private static final String broadcastMessageAction_Error = broadcastAction + "ERROR";

    private static final String broadcastMessageAction_PlaylistLoaded = broadcastAction + "PLAYLIST_LOADED";

    private static final String broadcastMessageAction_PlaylistExpanded = broadcastAction + "PLAYLIST_EXPANDED";

    private static final String broadcastMessageAction_PlaylistSaved = broadcastAction + "PLAYLIST_SAVED";

    private static final String broadcastMessageAction_PlaylistNotLoaded = broadcastAction + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME_ARG = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";

    /**
     * lastIndexOf('.') finds the trailing dot of ACTION_PREFIX, so the name is the prefix with
     * only that final dot removed.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));

    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Default maximum playlist age, 86400000 ms = 24 × 60 × 60 × 1000, one day; used only when a
     * LOAD intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with getLastPlaylist and
     * setLastPlaylist; LOAD, EXPAND and setLastPlaylist replace it, and SAVE writes whatever it
     * holds.
     */
    private static Playlist lastPlaylist;

    /**
     * Flag indicating whether the user cancelled this service
     */
    private volatile boolean cancelled;

    /**
     * Playlist file loader
     */
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander expanderTask;

    /**
     * Per-app broadcast manager to send feedback to the UI as to how the work of this service is coming along
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Stores a max age of 0, which makes loadPlaylist skip its age check entirely, so a file
     * loaded through this intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio437395_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Load a playlist file stored in the app's private files directory.
     * @param filename name of the file to read from the private files dir
     * @param maxAgeMs maximum age in milliseconds of the file if it was a previously loaded playlist
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Stays null on every failure path, so callers treat null as "not loaded" and read status
        // for the reason.
        Playlist result = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // capture current time so we can compute the age of the playlist
                long currentTime = System.currentTimeMillis();
                // load the playlist from the file in the private files dir
                fileTask.load(this, filename);
                // return if the loader was cancelled or failed; a failure is saved as ERROR_LOADING
                if (fileTask.hasFailed())
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled loader returns null without changing status; onHandleIntent then
                // sees the cancelled state and records CANCELLED_LOADING.
                if (fileTask.isCancelled() || fileTask.hasFailed())
                    return result;
                // Age is measured from the time captured before loading, against the timestamp the
                // loader read from the file.
                long age = currentTime - fileTask.timestamp;
                // Only checked when maxAgeMs is positive; a negative age means a timestamp in the
                // future. Example: maxAgeMs 86400000 and a file stamped 25 hours earlier gives age
                // 90000000, which exceeds the limit, so STALE is saved and null returned.
                if (maxAgeMs > 0 && (0 > age || age > maxAgeMs)) {
                    // age of the playlist is suspect or too old
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is saved only after the age check passes.
                result = fileTask.toPlaylist(this);
                saveStatus(PlaylistStatus.FRESH);
                // make this playlist available as the current one for AudioService
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error, so the
                // UI can tell the two apart.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context even
     * when the service is not running; an absent key yields UNKNOWN. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code install the playlist that a later SAVE or EXPAND request works on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename up front with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a PlaylistLoader, whose save writes it;
     * SAVED and a PLAYLIST_SAVED broadcast carrying the filename follow only if save returns
     * without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filenameToSave) {
        if (playlist == null || filenameToSave == null || "".equals(filenameToSave)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
            return;
        }
        saveStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistLoader(playlist);
        try {
            if (null != fileTask) {
                fileTask.save(this, filenameToSave);
                saveStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcastMessageAction_PlaylistSaved);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME_ARG, filenameToSave);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }
    }

    /**
     * Updates the volatile field first, then writes the same value with commit, which writes
     * synchronously, so the static readers see it as soon as this returns.
     */
    private void saveStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(SHARED_PREF_STATUS, value.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the error reason, so callers must call saveStatus before
     * this; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filenameToSave, String playlistIdFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastMessageAction_Error);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filenameToSave != null)
            broadcastIntent.putExtra(EXTRA_FILENAME_ARG, filenameToSave);
        if (playlistIdFilename != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the last successfully loaded playlist (regardless of whether expanded)
     * @return the last successfully loaded playlist
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * True only while an EXPAND request is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, since expansion produces the playlist that AudioService
     * will play.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus loadingStatus = readStatus(context);
        return (loadingStatus == PlaylistStatus.LOADING || loadingStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand request may end by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus savingStatus = readStatus(context);
        return (savingStatus == PlaylistStatus.SAVING || savingStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio437395_PlaylistManager() {
        super("Audio437395_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // The broadcast manager must be set here before any request is handled, because every
        // result path sends through it.
        super.onCreate();
        // get the broadcast manager, used to send messages to the UI
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // ensure playlist file loading and expander doesn't keep running
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING so that a save in progress is not marked cancelled when the
            // service is torn down.
            if (fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expanderTask != null && (expanderTask.isRunning() || expanderTask.isPending()))
            expanderTask.cancel();
        super.onDestroy();
    }

    /**
     * Called on a worker thread with the Intent passed to {@link Context#startService}.
     * This will include the name of the file to load, or re-expand the last loaded playlist, or save the current playlist to a file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests arrive one at a time on the worker thread, so only one of load, expand or save
        // runs at once within this instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default; createLoadIntent supplies 0,
                // which disables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    // cannot load
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checks the flag set by onStartCommand as well as both task states, since a
                // cancel can arrive before, during or after the loader runs.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expanderTask != null && expanderTask.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastMessageAction_PlaylistLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before broadcasting, so a receiver calling
                        // getLastPlaylist sees the new playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME_ARG, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastMessageAction_PlaylistNotLoaded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME_ARG, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from lastPlaylist, so a LOAD (or setLastPlaylist) must
                // have supplied one first; otherwise ERROR_EXPANDING is broadcast with no id.
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = lastPlaylist;
                if (originalPlaylist != null) {
                    // The original id is kept so cancel and error broadcasts name the playlist
                    // being expanded, not a partial result.
                    String pid = originalPlaylist.id;
                    // All four resource ids must be supplied; a missing one defaults to 0 and is
                    // then passed to getStringArray.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilenameArg = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than empty; a null filename
                    // passes this test but savePlaylist then rejects it with ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(playlistFilenameArg) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel received before expansion begins aborts with CANCELLED_EXPANDING
                    // and the original id.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlist = null;
                            // The expander gets the original id and name, and below its
                            // shuffleMode and folder, so these are copied over before
                            // expand(...).build() runs on the resource arrays.
                            expanderTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expanderTask != null) {
                                String[] fileArray = resources.getStringArray(filesArrayResId);
                                String[] titlesArray = resources.getStringArray(titlesArrayResId);
                                String[] descriptionArray = resources.getStringArray(descriptionsArrayResId);
                                String[] isStreamArray = resources.getStringArray(trackTypesArrayResId);
                                expanderTask.shuffleMode = originalPlaylist.shuffleMode;
                                expanderTask.storageKey = originalPlaylist.folder;
                                playlist = expanderTask.expand(fileArray, titlesArray, descriptionArray, isStreamArray).build();
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is still discarded.
                    if (expanderTask != null && (expanderTask.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (playlist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // give our expanded playlist to AudioService
                        AudioService.onPlaylistExpanded(playlist);
                        // now that it's been expanded, notify the UI
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastMessageAction_PlaylistExpanded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist with the expanded playlist means a later SAVE
                            // or EXPAND works on the expanded version.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            savePlaylist(playlist, playlistFilenameArg);
                            // no need to send a broadcast here, savePlaylist does it
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; savePlaylist sets ERROR_SAVING and broadcasts
                // an error if it is null or the filename is missing.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread at each startService call, before the intent is queued for the
     * worker, so a cancel takes effect while a load or expansion is still in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle the cancel action here so it gets processed ASAP instead of
        // waiting for onHandleIntent to get called from a startId queue
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so every request this service instance still handles
                // afterwards is treated as cancelled.
                cancelled = true;
                // cancel file loading if its currently running
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // cancel playlist expansion if its currently running
                if (expanderTask != null) {
                    expanderTask.cancel();
                }
                // The cancel intent is still passed to super below and queued; onHandleIntent
                // ignores it when it reaches ACTION_CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
