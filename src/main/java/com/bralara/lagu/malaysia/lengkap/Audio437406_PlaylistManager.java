/*
 * Runs playlist load, expand and save jobs on the background worker thread of an IntentService,
 * chosen by the action of each queued Intent. Each step writes a PlaylistStatus to the in-memory
 * status field and to a private SharedPreferences store. The static query methods read that store,
 * so other components can ask what the service is doing. Results go out as local broadcasts that
 * carry the file name, playlist id or status. A successful load or expand replaces the static
 * currentPlaylist, which a later expand or save then works on. A CANCEL intent is caught in
 * onStartCommand on the calling thread, not in the queue.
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

public class Audio437406_PlaylistManager extends IntentService {
    /**
     * ACTION_ and BROADCAST_ constants all begin with getActionPrefix(); the EXTRA_ keys use a
     * shorter prefix without the Audio437406 segment, so they cannot be built from that prefix.
     */
    public static final String ACTION_LOAD = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
    /**
     * Key under which updateStatus stores the status name and readStatus reads it back.
     */
    protected static final String PARAM_STATUS = "STATUS";
    private static final String PARAM_STORE = "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager";
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives the service instance between queued intents; EXPAND and SAVE read it
     * and get nothing to work on if no LOAD has succeeded before.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and cancellation writes them from one thread while
     * the other reads them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio437406_PlaylistManager() {
        super("Audio437406_PlaylistManager");
    }

    /**
     * The literal strings match ACTION_LOAD, EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. A max age
     * of 0 turns off the staleness check in loadPlaylist, so a file of any age is accepted; an
     * intent without the extra gets 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.action.LOAD", null, context, Audio437406_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an IO error. The
     * cancel exit sets no status, so the LOADING status set by the caller remains; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // The clock is read before load runs, so time spent loading does not count toward
                // the playlist's age.
                long now;
                long age;
                now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(this.loader.isCancelled() || this.loader.hasFailed()) {
                    // A cancelled loader falls through with no status change, leaving LOADING;
                    // onHandleIntent then sees isCancelled and records CANCELLED_LOADING.
                    if(this.loader.hasFailed()) {
                        this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // A playlist older than maxAgeMillis, or dated in the future, is stale
                age = now - this.loader.timestamp;
                // Example with the 24 hour default, 86,400,000 ms: a file stamped 25 hours ago has
                // age 90,000,000 and is STALE; one stamped 1 hour ahead has a negative age and is
                // STALE too; with maxAgeMillis 0 neither case is checked.
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist loaded = this.loader.toPlaylist(this);
                this.updateStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist as current and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(loaded);
                playlist = loaded;
                return playlist;
            } catch (FileNotFoundException e) {
                this.updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs no running service instance: it reads only the preferences store, so it returns
     * UNKNOWN until the service has written a status once. A stored name is turned back into the
     * enum by valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PARAM_STORE, 0);
        return sharedPreferences != null && sharedPreferences.contains(PARAM_STATUS)?PlaylistStatus.valueOf(sharedPreferences.getString(PARAM_STATUS, PlaylistStatus.UNKNOWN.name())):playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the input before SAVING is written, so a bad call goes straight to ERROR_SAVING
        // and an error broadcast that has no file name if filename was null.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Saving goes through a PlaylistLoader built around the playlist; holding it in
        // this.loader lets onStartCommand mark it cancelled. onDestroy skips it while the status
        // is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
    }

    /**
     * Writes the field first, since broadcastError and the NOT_LOADED broadcast read this.status
     * right after. commit writes synchronously, so a readStatus call made after this returns sees
     * the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PARAM_STORE, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PARAM_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Receivers learn what failed only from EXTRA_STATUS, so callers must call updateStatus with
     * the error state before calling this. Null file names or ids are left out rather than sent as
     * null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the persisted status, not the in-memory field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because the broadcaster needs a Context and every broadcast path in
        // onHandleIntent uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when it is pending or running and the status is not
        // SAVING, so a save still in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isPending() || this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only if it is pending or running.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Playlist newPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so even a rejected request
                // first shows as loading and then as ERROR_LOADING.
                this.updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than 24 hours counts as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * DateUtils.HOUR_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, (String)null);
                    return;
                }
                newPlaylist = this.loadPlaylist(filename, maxAge);
                // Checked after loading returns, so a cancel that arrives mid-load wins over the
                // result and is reported as CANCELLED_LOADING with an error broadcast, even if a
                // playlist was produced.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, (String)null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = newPlaylist;
                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcaster.sendBroadcast(intent);
                    }
                    return;
                }
                // Reached for STALE, NOT_FOUND and ERROR_LOADING results; the status extra carries
                // which one.
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_STATUS, this.status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so the error broadcasts name the playlist that was being expanded.
                    String oldId = playlist.id;
                    // Each resource id defaults to 0 when absent and is passed unchanged to
                    // getStringArray.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int describeArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty file name turns off saving after the expand, whatever
                    // EXTRA_SAVE_AFTER_EXPANDING says.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    newPlaylist = null;
                    // A cancel seen before any resources are read stops the expand at once.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String)null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // handled in onStartCommand can reach it while it works.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] filesArray = resources.getStringArray(filesArrayId);
                                String[] titlesArray = resources.getStringArray(titlesArrayId);
                                String[] describeArray = resources.getStringArray(describeArrayId);
                                String[] typesArray = resources.getStringArray(typesArrayId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps its description, artwork, author and category; the
                                // playlist's folder becomes the expander's storageKey.
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.storageKey = playlist.folder;
                                newPlaylist = this.expander.expand(filesArray, titlesArray, describeArray, typesArray).build();
                            }
                        } else {
                            newPlaylist = null;
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String)null, oldId);
                        return;
                    } else if (newPlaylist != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast carries the new id.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcaster.sendBroadcast(intent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers first get the
                        // expanded playlist and then either PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                        return;
                    }

                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, oldId);
                    return;
                }
                // Reached when no LOAD has set currentPlaylist; the error broadcast has neither a
                // file name nor an id.
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError((String)null, (String)null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                this.updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so it can interrupt a job the worker
        // thread is still running; waiting in the IntentService queue would let it act only after
        // that job ended. The cancelled flag stays set for this service instance, so later LOAD or
        // EXPAND intents it handles are also reported as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop and leads to onDestroy, which also cancels any
            // pending loader or expander.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
