/*
 * Runs playlist work one intent at a time on IntentService's worker thread. LOAD reads a stored
 * playlist, EXPAND builds a fuller playlist from string-array resources and can then save it, and
 * SAVE writes the current playlist. Each step's status is kept in a field and also persisted to
 * shared preferences, which the static queries read from any component; outcomes go out as local
 * broadcasts whose status extra comes from that field. The static current playlist links the
 * actions: a successful LOAD sets it and EXPAND and SAVE read it, so EXPAND needs a prior load or
 * a call to setCurrentPlaylist.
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

public class Audio437287_PlaylistManager extends IntentService
{

    /**
     * Only CANCEL and SAVE have constants. LOAD, EXPAND and the broadcast names are written inline
     * with the prefix that getActionPrefix returns, while extra keys use a shorter prefix without
     * the Audio437287 segment.
     */
    private static final String ACTION_CANCEL = "com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.action.SAVE";
    /**
     * Set in onCreate. Every broadcast goes through it, so none can be sent before the service is
     * created.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Shared across instances and actions: a successful LOAD or EXPAND or setCurrentPlaylist sets
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
    /**
     * 86,400,000 ms, one day; this is the max age a LOAD intent gets when it carries no age extra.
     */
    private static final long ONE_DAY = 0x5265c00L;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread. Once set it is
     * never cleared, so every later LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the job in progress so that onStartCommand and onDestroy, on the main thread, can
     * cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set. Broadcasts read this copy, while the static queries
     * read the persisted one.
     */
    private volatile PlaylistStatus status;

    private volatile Playlist.PlaylistLoader loader;

    public Audio437287_PlaylistManager()
    {
        super("Audio437287_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 accepts the stored playlist whatever its age, unlike an intent without
        // the extra, which gets ONE_DAY.
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.action.LOAD", null, context, Audio437287_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data, a missing file or an IO error. On cancel
     * the status is left as the caller set it; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist;
        // Stored in the field before loading so that a CANCEL arriving mid-load can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        playlist = null;
        if(loader == null) return playlist;
        PlaylistStatus currentStatus;
        try
        {
            // The time is taken before the load, so age is counted from when loading started.
            // Example: with ONE_DAY, a timestamp 25 hours old is STALE, and so is one dated in the
            // future.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.hasFailed()) return playlist;
            // A non-positive max age accepts a stored playlist of any age
            if(maxAgeMillis > 0L)
            {
                long currentAge = currentTime - loader.timestamp;
                if(currentAge < 0L || currentAge > maxAgeMillis)
                {
                    currentStatus = PlaylistStatus.STALE;
                    setStatus(currentStatus);
                    return playlist;
                }
            }
            playlist = loader.toPlaylist(this);
            currentStatus = PlaylistStatus.FRESH;
            setStatus(currentStatus);
            // The audio service is told here; onHandleIntent then sets currentPlaylist and sends
            // the broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException e)
        {
            currentStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            currentStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(currentStatus);
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        // Same preferences file and key as setStatus; mode 0 is private.
        SharedPreferences preferences = context.getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS"))
        {
            // valueOf throws if the stored string names no constant.
            storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    public static String getActionPrefix()
    {
        return "com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.";
    }

    /**
     * Lets another component supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename
    ) {
        final PlaylistStatus errorSaving = PlaylistStatus.ERROR_SAVING;
        // A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
        // broadcast that carries the name.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, and onDestroy does not cancel the loader while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // The status is set before the broadcast, so a receiver that calls getStatus
                    // sees SAVED.
                    this.setStatus(PlaylistStatus.SAVED);
                    final LocalBroadcastManager broadcaster = this.broadcaster;
                    final Intent intent = new Intent();
                    intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(errorSaving);
                    this.broadcastError(filename, null);
                }
            }
            else {
                return;
            }
        }
        else {
            this.setStatus(errorSaving);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first and stays updated even when preferences are unavailable. commit
     * writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences.Editor editor;
        SharedPreferences preferences = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager", 0);
        if (preferences == null)
			return;
        editor = preferences.edit();
        if (editor == null) return;
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * The STATUS extra is taken from the field, so callers must set the status first. A null name
     * or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String currentPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        if (currentPlaylistId!= null)
        	intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for LOADING or EXPANDING: LOADING is mapped to EXPANDING before the single comparison.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
         PlaylistStatus currentStatus = getStatus(context);
         boolean loading;
        if (currentStatus == PlaylistStatus.LOADING)
			loading = true;
        else
			loading = false;
        
        if (loading)
        	currentStatus = PlaylistStatus.EXPANDING;
        if (currentStatus == PlaylistStatus.EXPANDING)
			return true;
        return false;
    }

    /**
     * True for SAVING or EXPANDING, using the same mapping trick with SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
         PlaylistStatus currentStatus = getStatus(context);
         boolean saving;
        if (currentStatus == PlaylistStatus.SAVING)
			saving = true;
        else
			saving = false;
        
        if (saving)
        	currentStatus = PlaylistStatus.EXPANDING;
        if (currentStatus == PlaylistStatus.EXPANDING)
			return true;
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still running or pending is cancelled, except while saving. The expander is
        // cancelled in the same cases whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            boolean cancel = false;
            if (loader.isRunning())
			cancel = true;
            
            if (cancel || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
        }
        if (expander != null)
        {
            boolean cancel = false;
            if (expander.isRunning())
            	cancel = true;
            
            if (cancel || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, handling intents one at a time in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so status queries see the load as started
                // even if the name turns out to be empty.
                setStatus(PlaylistStatus.LOADING);
                String playlistName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY);
                if (playlistName == null || "".equals(playlistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                    return;
                }
                Playlist loaded = this.loadPlaylist(playlistName, maxAge);
                // A cancel during the load wins over the result, even when a playlist was loaded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistName, null);
                    return;
                }
                // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                if (loaded == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", playlistName);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.setAction("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced before the broadcast, so a receiver calling
                // getCurrentPlaylist gets the new one.
                currentPlaylist = loaded;
                broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", playlistName);
                broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                broadcaster.sendBroadcast(broadcast);
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist left. Without one it fails
                // with ERROR_EXPANDING and a broadcast that has neither name nor id.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String playlistId = playlist.id;
                // Each of the four array resource ids defaults to 0 when missing, and
                // getStringArray throws for an id it cannot find, so callers must pass all four.
                int filesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off. A null name still reads the flag, and
                // savePlaylist then fails with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expanded;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander archiveExpander = this.expander;
                            // The expander carries over the source's id, name, folder, author,
                            // category and artwork; only the tracks come from the arrays.
                            archiveExpander.storageKey = playlist.folder;
                            archiveExpander.author = playlist.author;
                            archiveExpander.category = playlist.category;
                            archiveExpander.artwork = playlist.artwork;
                            expanded = archiveExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // A cancelled expander discards the result and reports CANCELLED_EXPANDING;
                // otherwise a null result means ERROR_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist before it replaces the
                        // static one and is broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast on the same worker thread, so a
                        // SAVED or save-error status follows EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // The status becomes SAVING even when savePlaylist then rejects a null playlist or
                // name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do! Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, ahead of the worker's queue, so a
        // CANCEL reaches a job that is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop; the CANCEL intent is still handed to
            // super.onStartCommand below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
