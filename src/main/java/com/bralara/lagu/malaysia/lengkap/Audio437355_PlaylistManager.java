/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker thread,
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so static helpers such as
 * isExpanding can check progress from other components. Loading and expanding set the shared
 * static currentPlaylist, which later expand and save requests read as their input. A cancel
 * request sets a flag and stops the active loader or expander from the main thread before the
 * queued work looks at them.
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

/**
 * An {@link IntentService} subclass for managing
 * playlist operations like loading, expanding and saving.
 */
public class Audio437355_PlaylistManager extends IntentService {
    
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this copy, while the
     * static query helpers read the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by load and expand handling; once set, this flag is
     * never cleared on this instance.
     */
    private volatile boolean cancelled;
    
    /** 
     * local broadcast manager to broadcast intents
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * playlist most recently loaded or expanded
     */
    private static Playlist currentPlaylist;
    
    /**
     * Builds an intent that makes this service load the playlist stored in the given file,
     * regardless of its age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // An explicit component intent, so it reaches only this service. A max age of 0 makes
        // loadPlaylist accept the stored copy whatever its timestamp.
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio437355_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        startIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return startIntent;
    }
    
    /**
     * Loads the playlist stored in the given file.
     * 
     * @param filename name of the file the playlist is stored in
     * @param maxAge   maximum age of the playlist that this method will load from the local copy;
     *                 otherwise it will only return null
     * @return the playlist that was read from the local file, or possibly null if some error occurred,
     *         or the file was not found or too old
     */
    
    private Playlist loadPlaylist(String filename, long maxAge) {
    	// Returns null when the load is cancelled, fails, or the file is stale or missing. When
    	// cancelled, the status stays LOADING; a failure without an exception sets ERROR_LOADING.
    	Playlist loadedPlaylist = null;
        // A fresh loader replaces any earlier one, so a cancel from onStartCommand or onDestroy
        // acts on the load now running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The current time is taken before reading, so the file's own read time does not
            	// add to the computed age.
            	long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                	if (loader.hasFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return loadedPlaylist;
                }
                long age = now - loader.timestamp; 
                // With maxAge 86400000 and a file timestamp two hours old, age is 7200000 and the
                // playlist is FRESH. A timestamp in the future gives a negative age, which is
                // STALE unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                	loadedPlaylist = loader.toPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                	// AudioService receives the playlist here, before onHandleIntent stores it in
                	// currentPlaylist or sends the loaded broadcast.
                	AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                	setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * Reads the persisted status, so callers outside the service see progress without a reference
     * to it. The result is UNKNOWN until setStatus has first written a value.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences savedState = 
    		contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (savedState != null && savedState.contains(PLAYLIST_STATE_SP_KEY)) {
    		// Stored values come only from setStatus as enum names, so valueOf maps them back to
    		// the same constant.
    		status = PlaylistStatus.valueOf(savedState.getString(PLAYLIST_STATE_SP_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    /**
     * All actions and broadcast actions share this prefix; getActionPrefix exposes it so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX =
        "com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.";
    
    private static final String EXTRA_PREFIX =
        "com.bralara.lagu.malaysia.lengkap.PlaylistManager.";
    
    /**
     * Name of the private preferences file that holds the status under the STATUS key.
     */
    private static final String PREFS_NAME =
        "com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager";
    
    private static final String PLAYLIST_STATE_SP_KEY = "STATUS";
    
    private static final String ACTION_LOAD = 
        ACTION_PREFIX + "action.LOAD";    
    
    private static final String ACTION_EXPAND = 
        ACTION_PREFIX + "action.EXPAND";
        
    private static final String ACTION_SAVE = 
        ACTION_PREFIX + "action.SAVE";
    
    private static final String ACTION_CANCEL =
    	ACTION_PREFIX + "action.CANCEL";
    
    private static final String EXTRA_FILENAME = 
        EXTRA_PREFIX + "extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE =
    	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID = 
        EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = 
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; 

    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_STATUS =
    	EXTRA_PREFIX + "extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID =
    	EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    // Broadcast actions
    
    public static final String BROADCAST_ACTION_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_ACTION_EXPANDED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        
    private static final String BROADCAST_ACTION_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_ACTION_NOT_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_ACTION_ERROR =
    	ACTION_PREFIX + "broadcast.ERROR";
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio437355_PlaylistManager() {
        super("Audio437355_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio437355_PlaylistManager.currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, skips the save and goes straight to
        // ERROR_SAVING and an error broadcast carrying the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built from the playlist is stored in the shared field, so onDestroy sees
            // it; onDestroy leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This line is reached both for invalid arguments and after an IOException; a successful
        // save has already returned.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// commit() writes synchronously, so the new status is on disk before the next step or
    	// broadcast. Another component calling readStatus then sees it.
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(PLAYLIST_STATE_SP_KEY, status.name());
    			prefsEditor.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure or cancellation this error reports, for
        // example CANCELLED_LOADING or ERROR_SAVING.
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
     * These checks all use the persisted status, so they reflect the last step recorded even after
     * the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set here, before any intent reaches onHandleIntent, because every result path
    	// sends through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is not marked cancelled, so a playlist being written is allowed to
    	// finish. Loads and expansions still pending or running are stopped.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING stays persisted if the load is cancelled; the check below then replaces
            	// it with CANCELLED_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // default max age = 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins even if loadPlaylist returned a playlist, so a cancelled
                    // load never becomes currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (playlist != null) {
                        // notify playlist was loaded
                    	if (playlist != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_ACTION_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
                    	}
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                	// A missing or empty filename is reported as ERROR_LOADING without trying to
                	// read anything.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes a local snapshot of the static field, so a later setCurrentPlaylist call
            	// cannot change the source partway through the expansion.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
	            	final String playlistId = sourcePlaylist.id;
	            	// These extras must hold real string-array resource ids; getStringArray throws
	            	// Resources.NotFoundException for an id it cannot find, and a missing extra
	            	// gives 0.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, so the flag alone enables the save.
	            	// savePlaylist then rejects the null filename with ERROR_SAVING.
	            	final boolean saveAfterExpanding = 
	            		!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist playlist = null;
	            	// A cancel that arrived before this point stops the work before any resources
	            	// are read.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, sourcePlaylist.id);
	            		return;
	            	} else if (sourcePlaylist != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
		            		// The expander takes the source's id and name, and the lines below
		            		// copy its remaining metadata. The folder becomes the expander's
		            		// storageKey.
		            		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		            		if (expander != null) {
			            		String[] files = resources.getStringArray(filesResId);
			            		String[] titles = resources.getStringArray(titlesResId);
			            		String[] descriptions = resources.getStringArray(descriptionsResId);
			            		String[] trackTypes = resources.getStringArray(trackTypesResId);
			            		expander.description = sourcePlaylist.description;
			            		expander.artwork = sourcePlaylist.artwork;
			            		expander.author = sourcePlaylist.author;
			            		expander.category = sourcePlaylist.category;
			            		expander.storageKey = sourcePlaylist.folder;
			            		playlist = expander.
			            			expand(files, titles, descriptions, trackTypes).build();
		            		}
	            		}
	            	}
	                // Checked after build because a cancel from onStartCommand can stop the
	                // expander while expand is running.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	return;
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is given the expanded playlist before currentPlaylist
	                	// switches to it.
	                	AudioService.onPlaylistExpanded(playlist);
	                    if (playlist != null) {
		            		Intent broadcast = new Intent();
		                    broadcast.setAction(BROADCAST_ACTION_EXPANDED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcast);
	                    }
		                // Saving runs on the same worker thread after the expanded broadcast, so
		                // receivers learn of the expansion before the save finishes.
		                if (saveAfterExpanding) {
		                	savePlaylist(playlist, filename);
		                }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	} else {
            		// ERROR_EXPANDING is also used when no playlist has been loaded or set yet;
            		// the error broadcast then carries neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again on valid input; setting it here also covers the
            	// invalid-input path before ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it can stop work already in
		// progress instead of waiting in the queue behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service once the current onHandleIntent call returns, which ends
			// onDestroy's cancellation of any remaining work.
			stopSelf();
		}
		// The cancel intent is still queued by the superclass; onHandleIntent then treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
