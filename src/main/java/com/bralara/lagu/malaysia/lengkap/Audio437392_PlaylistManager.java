/*
 * Runs playlist work on an IntentService worker thread: a LOAD reads a playlist file, an EXPAND
 * builds a fuller playlist from string-array resources, and a SAVE writes a playlist to a file. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE
 * requests read, so EXPAND needs an earlier LOAD or a call to setCurrentPlaylist. Each step
 * records its status in a field and in shared preferences, so the static helpers can check
 * progress from any context. Results go out as local broadcasts, and errors carry the status name.
 * A CANCEL is caught in onStartCommand, so it acts at once instead of waiting in the queue behind
 * the running request.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.AlarmManager;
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
 * Background service that loads, expands and saves the playlist.
 * Results are reported through local broadcasts and the current status
 * is kept in shared preferences.
 */
public class Audio437392_PlaylistManager extends IntentService {
    /**
     * Play list object which already loaded and ready to use.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate and used by every broadcast, so broadcasts rely on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; savePlaylist also reuses this field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true only by a CANCEL in onStartCommand and never reset here, so every later LOAD or
     * EXPAND in the same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
     * this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio437392_PlaylistManager() {
        super("Audio437392_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which tests maxAgeMillis > 0; an
     * intent without this extra gets one day instead (see onHandleIntent).
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.action.LOAD", null,
                context, Audio437392_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load is neither cancelled nor failed and the file is
     * fresh enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, path);
                // A cancelled load sets no status here. The caller's LOADING stays, and null is
                // returned. A failed load without an exception sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // The age is measured from the time taken before the load. Example: now 10,000
                    // ms and timestamp 4,000 ms give an age of 6,000; with a max age of 5,000 the
                    // result is STALE. A negative age, meaning a timestamp in the future, also
                    // counts as stale.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // too old to use
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it, and a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
        currentPlaylist = theCurrentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status, so callers without a service
     * instance can tell what the worker is doing.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf expects a stored enum name, and
     * only setStatus writes that key, using name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes the field and the preferences together. commit() writes synchronously, and this runs
     * on the worker thread or in lifecycle code.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // end any loading or expanding task if it is OK to do so
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests which
     * have been queued to this IntentService.
     *
     * @param intent Description of the task to be performed.
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests arrive one at a time in queue order, so a LOAD queued before an EXPAND has set
        // currentPlaylist before the EXPAND reads it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // returns true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                // One day is used only when the extra is missing; intents built by newLoadIntent
                // always supply 0.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist came back. A cancelled expander left over from an earlier EXPAND
                    // also makes this load report as cancelled.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
                            localIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; status then
                        // holds NOT_FOUND, STALE or ERROR_LOADING, and that name is sent along.
                        final Intent localIntent = new Intent();
                        localIntent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int contentsResId = 0;
                Playlist expandedPlaylist = null;
                // A local copy, so a setCurrentPlaylist call from another thread can't swap the
                // playlist in the middle of the expansion.
                final Playlist currentPlaylist = Audio437392_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // leaves 0, which names no resource.
                    filesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    contentsResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // An earlier CANCEL stops the request before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander =
                                        new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] contents = resources.getStringArray(contentsResId);
                                    // The expander takes the current playlist's metadata, and its
                                    // storage key comes from the playlist's folder.
                                    playlistExpander.name = currentPlaylist.name;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.artwork = currentPlaylist.artwork;
                                    playlistExpander.storageKey = currentPlaylist.folder;
                                    expandedPlaylist = playlistExpander.expand(
                                            files, titles, descriptions, contents)
                                            .build();
                                }
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while expand runs, so
                    // this is checked before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The order of steps is: EXPANDED is set, then AudioService is told, then
                        // currentPlaylist is replaced and the broadcast is sent, then the optional
                        // save runs.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // request writes the expanded version.
                            Audio437392_PlaylistManager.currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs on the same worker thread, so status goes from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static currentPlaylist; if no playlist has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME"));
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the flag and the
        // cancel calls reach a load or expand that is already running.
        if (intent != null && "com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Checks its inputs first: a null playlist or a null or empty file name gives ERROR_SAVING and
     * an error broadcast without writing anything.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with one that wraps the playlist to save, which is
            // why onDestroy skips cancelling it while SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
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
     * Sends the current status name, so callers must set the error status before calling this. The
     * file name and id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String id) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            localIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            localIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
