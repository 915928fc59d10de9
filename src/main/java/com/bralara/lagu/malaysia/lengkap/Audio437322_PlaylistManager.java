/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can report progress to
 * callers that hold only a Context. A successful load or expansion replaces the static current
 * playlist. A later EXPAND or SAVE works on that playlist, so one of those must have succeeded
 * first unless setCurrentPlaylist was called directly. CANCEL is acted on at once in
 * onStartCommand on the main thread, by raising flags that the worker checks after loading or
 * expanding.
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

public class Audio437322_PlaylistManager extends IntentService
{
    /**
     * Created in onCreate. Every result and error goes out through it, so broadcasts reach only
     * receivers registered in this app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Shared by every instance and by callers through the static accessors. It stays null until a
     * load or expansion succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile. The loader is replaced by every load and every save, so after
     * a save it holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never reset here, so any LOAD or EXPAND this instance handles
     * afterwards ends in a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by storeStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, and onDestroy uses it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcast actions are this prefix plus a "broadcast." suffix, so receivers can build the
     * same strings. The request actions handled below spell the same prefix out in full.
     */
    public static String getActionPrefix() {
        return "com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.";
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without a reference to a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the stored name with
     * valueOf, which throws IllegalArgumentException for text that is not a PlaylistStatus
     * constant name; storeStatus only ever writes names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
                ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ps;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio437322_PlaylistManager()
    {
        super(Audio437322_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not cut short; a load
        // still running or pending is marked cancelled instead.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before IntentService queues the intent, so CANCEL takes
        // effect while a LOAD or EXPAND is still running on the worker. The CANCEL intent is still
        // queued afterwards, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf with no start id asks the service to stop regardless of queued
                // requests; onDestroy then cancels any loader or expander still pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets status to LOADING, then loadPlaylist sets STALE, FRESH, NOT_FOUND or
            // ERROR_LOADING, and this branch broadcasts the outcome.
            if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.action.LOAD".equals(action))
            {
                storeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 24*60*60*1000 = 86,400,000 ms, one day.
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMilliSecs = intent.getLongExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading, on the flag from onStartCommand and
                    // on both workers, so a load cancelled midway reports CANCELLED_LOADING rather
                    // than PLAYLIST_NOT_LOADED.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist becomes current before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get it.
                                setCurrentPlaylist(playlist);

                                statusIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                                statusIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(statusIntent);
                            }
                        } else {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND.
                            statusIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
                            statusIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(statusIntent);
                        }
                    } else {
                        storeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.action.EXPAND".equals(action)) {
                storeStatus(PlaylistStatus.EXPANDING);

                Playlist pl = getCurrentPlaylist();

                if (pl != null) {
                    String plId = pl.id;
                    // Each id defaults to 0 when missing and must name a string-array resource,
                    // since getStringArray throws Resources.NotFoundException for an id it cannot
                    // find.
                    int files_res_id = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING extra set and a
                    // non-empty filename; savePlaylist also rejects a null name with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;

                    // A cancel that arrived before this request started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its description, artwork, author and folder, so the expanded
                            // playlist keeps them; the folder becomes the storage key.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                String [] files = res.getStringArray(files_res_id);
                                String [] titles = res.getStringArray(titles_res_id);
                                String [] descriptions = res.getStringArray(descriptions_res_id);
                                String [] trackTypes = res.getStringArray(track_types_res_id);

                                expander.description = pl.description;
                                expander.artwork = pl.artwork;
                                expander.author = pl.author;
                                expander.storageKey = pl.folder;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked before the result, so a cancelled expansion never replaces
                    // the current playlist, even if build returned one.
                    if (expander != null && expander.isCancelled()) {
                        storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (newPlaylist != null) {
                        storeStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the playlist becomes current and before the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(newPlaylist);

                            statusIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(statusIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        storeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                storeStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else
            if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.action.CANCEL".equals(action)) {
                ;//already handled
            }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 means a loaded playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.action.LOAD", null, context, Audio437322_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    //||--------------------------------------||
    //|| Returns null if can't load playlist. ||
    //||--------------------------------------||
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // The new loader is kept in the field so onStartCommand and onDestroy can cancel it while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from when the request started,
                // not from when reading finished.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a limit of 86,400,000 ms and a timestamp 25 hours old, age is
                    // 90,000,000 ms, which is over the limit, so the status is STALE and null is
                    // returned. A negative age, from a timestamp later than now, is also STALE.
                    long ageInMillisecs = now - loader.timestamp;

                    if (maxAgeMilliSecs > 0l && (ageInMillisecs < 0l || ageInMillisecs > maxAgeMilliSecs)) {
                        storeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        storeStatus(PlaylistStatus.FRESH);

                        // AudioService hears of a fresh playlist here, before onHandleIntent makes
                        // it current.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    }
                } else if (loader.hasFailed()) {
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                storeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                storeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a PlaylistLoader and writes it to filename. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            storeStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field while the status is SAVING, which keeps onDestroy
            // from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    storeStatus(PlaylistStatus.SAVED);

                    Intent statusIntent = new Intent();
                    statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(statusIntent);

                    // Returning here skips the shared failure path below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        storeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first and then commits the preference synchronously, so readStatus in other
     * components sees the new value once this returns. broadcastError reads the field, so callers
     * store the status before broadcasting.
     */
    private void storeStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences
                ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure goes out under the single broadcast.ERROR action. The STATUS extra tells which
     * failure it was, and the filename and playlist id extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            statusIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(statusIntent);
    }
}
