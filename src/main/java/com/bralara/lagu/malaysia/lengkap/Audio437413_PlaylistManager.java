/*
 * Runs playlist work one queued intent at a time on a worker thread: it loads a playlist from a
 * file, expands the current playlist from string-array resources, and saves a playlist to a file.
 * Each step records a status in a volatile field and in shared preferences, so other components
 * can poll it through readStatus and its helpers. Outcomes go out as local broadcasts carrying a
 * filename, a playlist id or a status name. The loaded or expanded playlist is kept in a static
 * field that callers share, and AudioService is told about it. Cancel intents are caught in
 * onStartCommand, which flags the loader and expander that the worker checks after each step.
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

public class Audio437413_PlaylistManager extends IntentService {
	
	/**
	 * onHandleIntent dispatches on these actions, but ACTION_CANCEL does its work in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_ERROR = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * These extra keys lack the Audio437413 segment, so they do not start with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The status is stored under PREF_STATUS as the enum constant's name.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Mirrors the persisted status; broadcastError reads it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * the worker thread reads them.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
	

	public Audio437413_PlaylistManager() {
		// Names the worker thread.
		super("Audio437413_PlaylistManager");

	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Audio437413_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would use a default of 86400000 ms, which is one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on stale, missing, failed or cancelled loads; the status says which, except a
	 * cancelled loader, which leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in the field before load starts, so a cancel arriving mid-load reaches this loader.
		storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (storage != null)  {
			try {
				// The time is taken before loading. For example, with maxAge 86400000 and a
				// timestamp 90000000 ms older than now, the playlist is STALE; a timestamp later
				// than now (age < 0) is STALE too.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Check age and turn into playlist
					long age = now - storage.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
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
	 * Reads the persisted value, so any context can check progress while the service is not
	 * running. It gives UNKNOWN when nothing was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;		
	}
	
	/**
	 * Matches the ACTION_ and BROADCAST_ constants up to their last segments; for example, the
	 * prefix plus "broadcast.ERROR" equals BROADCAST_ERROR.
	 */
	public static String getActionPrefix() {
		return "com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// A later ACTION_SAVE or ACTION_EXPAND works on whatever is set here.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast without any playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;	
    	}
		// Set here as well for the expand-then-save path. While the status is SAVING, onDestroy
		// does not cancel the loader.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a cancel now targets this save's loader.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage != null) {
			try {
				storage.save(this, filename);
		        // SAVED is set before the broadcast so receivers calling readStatus already see
		        // it.
		        setStatus(PlaylistStatus.SAVED);
		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
		
	/**
	 * commit() writes synchronously, so the persisted status is updated before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so callers must call setStatus first. The filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);	
        
        return;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers check the persisted status, not an instance field.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);		
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);		
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any intent is handled; every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While a save is running, the loader is left alone so the write is not marked cancelled.
        // A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
        		storage != null && (storage.isPending() || storage.isRunning())) {
	    	storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
	    	expander.cancel();
	    }
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is missing; createLoadIntent
                // always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;	
                }
                // Cancellation wins even if a playlist was loaded. An expander left cancelled by
                // an earlier expand intent also counts here.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Check if both storage and expander aren't cancelled
                if (cancelled
                	|| (storage != null && storage.isCancelled())
                	|| (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else if (playlist == null) {
        			Intent intentPlaylistNotLoaded = new Intent();
        			intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why nothing
        			// loaded.
        			intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
        			intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                } else  if (playlist != null) {
                	if (playlist != null) {
                		Intent intentPlaylistLoaded = new Intent();
                		intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                		intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                		// Set before the broadcast so receivers calling getCurrentPlaylist get the
                		// new playlist.
                		currentPlaylist = playlist;
                		intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                		intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(intentPlaylistLoaded);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        String[] files, titles, descriptions, trackTypes;
		        Resources resources;
		        // Read once, so a concurrent setCurrentPlaylist cannot swap the playlist partway
		        // through expanding.
		        final Playlist playlist = currentPlaylist;
		        if (playlist == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
		        }
		        final String playlistID = playlist.id;
		        // All four resource-ID extras are needed; a missing one reads as 0, for which
		        // getStringArray throws Resources.NotFoundException.
		        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        final String filenameToBeSavedTo = intent.getStringExtra(EXTRA_FILENAME);
		        // A null filename passes the empty check. With the flag true, savePlaylist then
		        // rejects it with ERROR_SAVING, after the expanded broadcast has gone out.
		        final boolean shouldBeSaved = !"".equals(filenameToBeSavedTo)
		        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	Playlist expanded = null;
	        if (cancelled) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlist.id);
	            return;
            } else if (playlist != null
	        		&& (resources = getResources()) != null) {
	        	// Kept in the field so onStartCommand and onDestroy can cancel it.
	        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	        	if (expander != null) {
	        		files = resources.getStringArray(filesResID);
	        		titles = resources.getStringArray(titlesResID);
	        		descriptions = resources.getStringArray(descriptionsResID);
	        		trackTypes = resources.getStringArray(trackTypesResID);
	        		// Only these fields get copied over to the expanded version
	        		expander.description = playlist.description;
	        		expander.author = playlist.author;
	        		expander.category = playlist.category;
	        		expander.storageKey = playlist.folder;
	        		expanded = expander.expand(files, titles, descriptions, trackTypes).build();
	        	}
	        }
	        // A cancelled expander takes precedence over any result it returned.
	        if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistID);	
            } else if (expanded != null) {
		        // The order is status, then AudioService, then currentPlaylist, then the
		        // broadcast, then the optional save; a save then overwrites EXPANDED with its own
		        // status.
		        setStatus(PlaylistStatus.EXPANDED);
		        
		        // Inform AudioService that the playlist has been expanded
				AudioService.onPlaylistExpanded(expanded);
		        
		        if (expanded != null) {
			        Intent intentPlaylistExpanded = new Intent();
			        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = expanded;
			        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			        broadcastManager.sendBroadcast(intentPlaylistExpanded);
		        }
		        if (shouldBeSaved) {
		            savePlaylist(expanded, filenameToBeSavedTo);
		        }
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistID);	
            }
        } else if (ACTION_SAVE.equals(action)) {        
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
	    	// Cancelling is handled in onStartCommand()
		}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	// Runs on the main thread as soon as the intent arrives, so it takes effect while the
        	// worker is busy. stopSelf() ends the service, so onDestroy runs and queued intents
        	// are dropped.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
		        if (storage != null) {
		        	storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (expander != null) {
		        	expander.cancel();
		        }
		        stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
