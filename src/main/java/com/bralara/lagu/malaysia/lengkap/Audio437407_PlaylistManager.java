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
 * IntentService that handles one request at a time on its worker thread. Each step's status is
 * written to shared preferences so callers can poll readStatus without binding. Results are
 * reported as intents with the PLAYLIST_* actions.
 */
public class Audio437407_PlaylistManager extends IntentService
{
    /*
     * This action loads the playlist stored in the file named by
     * EXTRA_FILENAME. A positive EXTRA_MAX_AGE_MILLISECS rejects
     * a playlist file that is older than that age.
     */
    private static final String PREFS_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager";
    private static final String LOAD_ACTION = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.action.LOAD";

    /*
     * This action expands the loaded playlist using the string
     * array resources whose ids are passed as extras.
     */
    private static final String EXPAND_ACTION = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.action.EXPAND";

    /* This action can be used to save the loaded or expanded playlist to a file. */
    private static final String SAVE_ACTION = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.action.SAVE";

    /* This action can be used to cancel loading, expanding or saving. */
    private static final String CANCEL_ACTION = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.action.CANCEL";

    /* Preference names for storing the status of the playlist service. */
    private static final String STATUS_PREF_NAME = "STATUS";

    /* Broadcast constants. Fire when playlists are loaded, expanded or saved, or on errors. */
    private static final String PLAYLIST_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR = "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.ERROR";

    /* Extras of the requests and broadcasts. */
    private static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
    /**
     * Only a value above 0 turns on the age check. If the extra is absent, the load handler uses a
     * one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /* Status fields. Used to communicate the state of the service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing here clears
     * it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    
    /* All interaction with files on storage is performed using the PlaylistLoader class. */
    private volatile Playlist.PlaylistLoader fileStorage;
    
    /* Expanding a playlist from resources is performed using the PlaylistExpander class. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any request reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    
    /* Most recent loaded or expanded playlist. */
    private static Playlist loadedPlaylist;
    
    /**
     * A convenience method to create an <code>Intent</code> that loads a playlist
     * without an age limit.
     * 
     * @return An <code>Intent</code> for the playlist service.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(LOAD_ACTION,
                                    null,
                                    context,
                                    Audio437407_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the age check. Leaving the extra out would apply the one-day
        // default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        
        return intent;
    }

    /**
     * Returns the most recently loaded/expanded playlist.
     * 
     * @return The most recently loaded/expanded playlist or <code>null</code> if a playlist
     * has not been loaded/expanded.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Replaces the most recently loaded/expanded playlist.
     * 
     * @param playlist The playlist to keep.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Use to find out what the playlist service is doing.
     * 
     * @param contextWrapper The <code>ContextWrapper</code> of the caller. Typically an activity.
     * @return A <code>PlaylistStatus</code> value that describes the state of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Stored values come from status.name(). Renaming a PlaylistStatus constant makes valueOf
        // throw IllegalArgumentException on a value stored under the old name.
        if(prefs != null && prefs.contains(STATUS_PREF_NAME))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }

    /**
     * Use this to find out if the playlist service is expanding a playlist. You can listen for
     * broadcast messages sent from the playlist service to be notified when expanding has
     * completed. See {@link #getActionPrefix()}.
     * 
     * @param contextWrapper The <code>ContextWrapper</code> of the caller. Typically the <code>Activity.</code>
     * @return <code>true</code> if the playlist service is expanding a playlist, <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Use this to find out if the playlist service is either loading or expanding a playlist. You can
     * listen for broadcast messages sent from the playlist service to be notified when either of these
     * have completed. See {@link #getActionPrefix()}.
     * 
     * @param contextWrapper The <code>ContextWrapper</code> of the caller. Typically an <code>Activity.</code>
     * @return <code>true</code> if the playlist service is either loading or expanding a playlist, <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Use this to find out if the playlist service is either saving or expanding a playlist. You can listen
     * for broadcast messages sent from the playlist service to be notified when either of these
     * have completed. See {@link #getActionPrefix()}.
     * 
     * @param contextWrapper The <code>ContextWrapper</code> of the caller. Typically the <code>Activity.</code>
     * @return <code>true</code> if the playlist service is either saving or expanding a playlist, <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the prefix of the actions broadcast by the playlist service.
     * 
     * @return The prefix of the actions broadcast by the playlist service.
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast name begins with this prefix. The extras use a different one,
        // so a prefix match finds only actions.
        return PREFS_NAME + ".";
    }

    public Audio437407_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio437407_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if(status != PlaylistStatus.SAVING &&
            fileStorage != null &&
            (fileStorage.isPending() ||
            fileStorage.isRunning()))
        {
            // The state is set directly so that the loader reports isCancelled() afterwards, which
            // onHandleIntent checks.
            fileStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if(expander != null &&
            (expander.isPending() ||
              expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Method called by {@link #onHandleIntent(Intent)} to load a playlist.
     * 
     * @param filename The relative path to the playlist.
     * @param maxAgeMillisecs The maximum age of the playlist to load, in milliseconds.
     * @return The requested unexpanded playlist, or <code>null</code> if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.fileStorage = new Playlist.PlaylistLoader();
        
        if(this.fileStorage != null)
        {
            try
            {
                // The time is taken before open, so time spent opening the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                fileStorage.load(this, filename);

                // A cancelled load returns null without changing the status, and onHandleIntent
                // reports cancellation. A failed load sets ERROR_LOADING for the not-loaded result.
                if(fileStorage.isCancelled())
                    return playlist;
                if(fileStorage.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // With the default limit of 86,400,000 ms, a file written 90,000,000 ms ago is
                // STALE. One written 3,600,000 ms ago is read.
                if(maxAgeMillisecs > 0)
                {
                    /* A timestamp in the future also counts as stale. */
                    final long age = now - fileStorage.timestamp;
                
                    if(age < 0 || age > maxAgeMillisecs)
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                
                // FRESH is set only after the read succeeds. An IOException from read ends in
                // ERROR_LOADING instead.
                playlist = fileStorage.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // ahead of the IOException one to produce NOT_FOUND.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Updates the internal status of the service in shared preferences.
     * 
     * @param status An enum describing the current status of the service.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if(editor != null)
            {
                editor.putString(STATUS_PREF_NAME, status.name());
                // commit() blocks until the value is written. That is acceptable here because
                // updateStatus is only called from the worker thread.
                editor.commit();
            }
        }    
    }

    /**
     * Broadcasts details about a playlist loading/expanding/saving error.
     * 
     * @param filename The name of the playlist.
     * @param id The ID of the playlist.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the status at the moment of failure, so receivers can tell which step failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Method called by {@link #onHandleIntent(Intent)} to save a playlist.
     * Updates the playlist state with the status of the save.
     * 
     * @param playlist The {@link Playlist} to save.
     * @param filename The relative path to the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty name, or no playlist, fails before SAVING is ever set.
        if(playlist == null ||
        filename == null ||
        "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is set before the loader is replaced, so onDestroy does not cancel this write.
        updateStatus(PlaylistStatus.SAVING);
        this.fileStorage = new Playlist.PlaylistLoader(playlist);
        
        if(fileStorage == null)
            return;

        try
        {
            fileStorage.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent == null)
            return super.onStartCommand(intent, flags, startId);
        
        final String action = intent.getAction();
        
        if(CANCEL_ACTION.equals(action))
        {
            // onStartCommand runs on the main thread while onHandleIntent may still be busy.
            // Handling cancel here lets it take effect during the current request instead of
            // waiting in the queue.
            cancelled = true;
            
            if(fileStorage != null)
                fileStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            
            stopSelf();
        }

        // The CANCEL intent is still queued. When onHandleIntent reaches it, it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        
        final String action = intent.getAction();
        
        if(LOAD_ACTION.equals(action))
        {
            // LOADING is set before validation, so a caller polling readStatus sees the request as
            // started.
            updateStatus(PlaylistStatus.LOADING);
            
            /* Get parameters to load a playlist. */
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
            if(filename == null || "".equals(filename))
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation overrides the result even if a playlist was read. loadedPlaylist then
            // keeps its previous value.
            if(cancelled || (fileStorage != null && fileStorage.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if(playlist == null)
            {
                Intent caboose = new Intent();
                caboose.setAction(PLAYLIST_NOT_LOADED);
                caboose.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                caboose.putExtra(EXTRA_STATUS, status.name());
                caboose.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(caboose);
                return;
            }

            if(playlist != null)
            {
                Intent completed = new Intent();
                completed.setAction(PLAYLIST_LOADED);
                completed.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only on a successful, uncancelled load.
                loadedPlaylist = playlist;
                completed.putExtra(EXTRA_FILENAME, filename);
                completed.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(completed);
            }

            return;
        }
        
        if(EXPAND_ACTION.equals(action))
        {
            updateStatus(PlaylistStatus.EXPANDING);
            /*
             * Try to expand the loaded playlist.
             */
            Playlist playlist = null;
            // Works on a local copy of the static field, so a setLoadedPlaylist call during
            // expansion does not change which playlist is expanded.
            Playlist loaded = loadedPlaylist;
            
            if(loaded != null)
            {
                final String loadedId = loaded.id;
                // Each missing id reads as 0. Resources.getStringArray(0) throws
                // Resources.NotFoundException, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // A cancel that arrived before this request started skips expansion entirely.
                if(cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    return;
                }
                else if(loaded != null)
                {
                    final Resources resources = getResources();

                    if(resources != null)
                    {
                        // The expander receives only the id and title. The other playlist fields
                        // are copied over below.
                        expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);

                        if(expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            /*
                             * Transfer the details from loaded to expander
                             * before expanding.
                             */
                            expander.author = loaded.author;
                            expander.description = loaded.description;
                            expander.artwork = loaded.artwork;
                            expander.storageKey = loaded.folder;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Checked after expand returns, so a cancel during expansion discards its result.
                if(expander != null && expander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedId);
                    return;
                }
                
                if(playlist != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedId);
                    return;
                }

                if(playlist != null)
                {
                    Intent completed = new Intent();
                    completed.setAction(PLAYLIST_EXPANDED);
                    completed.addCategory(Intent.CATEGORY_DEFAULT);
                    // A later SAVE request writes this expanded playlist, not the one that was
                    // loaded.
                    loadedPlaylist = playlist;
                    completed.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(completed);
                }
                
                // The save runs after the expanded intent is built, so PLAYLIST_EXPANDED precedes
                // PLAYLIST_SAVED or the save error.
                if(save)
                    savePlaylist(playlist, filename);
            }
            else
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            
            return;
        }
        
        if(SAVE_ACTION.equals(action))
        {
            // If savePlaylist rejects its arguments, this status becomes ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        
        // Cancellation already took effect in onStartCommand, so this queued copy has nothing left
        // to do.
        if(CANCEL_ACTION.equals(action))
            return;
    }
}
