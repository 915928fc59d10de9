/*
 * Runs playlist work one intent at a time on the IntentService worker thread: it loads a playlist
 * from a named file, expands the current playlist from string-array resources, and saves a
 * playlist to a file. Each step records its status both in the volatile field and in
 * SharedPreferences under "STATUS", so the static helpers can report progress to other components
 * without a bound service. Results go out as local broadcasts whose actions start with
 * BROADCAST_PREFIX. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND reads and SAVE writes out, so expanding needs an earlier load or a setCurrentPlaylist
 * call.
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

public class Audio437446_PlaylistManager extends IntentService {
	/**
	 * The EXPAND, SAVE and CANCEL strings written out further down equal this prefix plus
	 * "action.EXPAND", "action.SAVE" and "action.CANCEL".
	 */
	public static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String EXTRA_PREFIX = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
    
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before widening to long; it
     * is the default maximum age when a load intent has no age extra.
     */
    private static final long DAY_MILLISECONDS = 1000 * 60 * 60 * 24;
    
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Shared by loading and saving; onStartCommand and onDestroy cancel it from the main thread by
	 * setting its state.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	
	/**
	 * Set only while an EXPAND intent runs, so a CANCEL can reach the expansion that is in
	 * progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcaster;
   
    /**
     * Static, so it outlives each service instance and is visible through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Reads the same preferences file that setStatus writes and returns UNKNOWN when nothing is
     * stored; valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager", 0);
    	if (sp != null && sp.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper context) {    	
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as both loading and saving, so for example isLoading and isSaving both
     * return true during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }
    
    /**
     * Sets the max age to 0, so a file with any timestamp is accepted as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio437446_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    public Audio437446_PlaylistManager() {
        super("Audio437446_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL take effect while
     * onHandleIntent is blocked on a load or expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
        	if ("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.action.CANCEL".equals(action)) {
        		// stop loading/expanding
        		cancelled = true;
        		if (fileHandler != null) {
        			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		// Stopping the service leads to onDestroy, which cancels any pending or running
        		// loader and expander again.
        		stopSelf();
    		}    		
    	}
    	
    	// The CANCEL intent is still queued, but onHandleIntent matches no branch for it and does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    public void onDestroy() {
    	// The loader is left alone while SAVING, so a write that is in progress is not cut short
    	// by the service stopping.
    	if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
    		fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
        SharedPreferences sp = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager", 0);
        if (sp != null) {
        	SharedPreferences.Editor editor = sp.edit();
        	if (editor != null) {
        		editor.putString("STATUS", value.name());
                editor.commit();	        		
        	}
        }
    }

    /**
     * Sends the current status field, so each caller sets the failure status first; for example,
     * an empty filename sets ERROR_LOADING, and receivers get that status on the ERROR broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
    	// broadcast error
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PREFIX + "ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(msg);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent == null) return;
    	
    	String action = intent.getAction();
    	
    	/*** LOAD PLAYLIST ***/
    	
    	if (ACTION_LOAD.equals(action)) {

    		// set status
    		setStatus(PlaylistStatus.LOADING);
    		
    		// parse input parameters
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Without the extra the default is one day; intents from createLoadIntent carry 0
    		// instead.
    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECONDS);
    		
    		// a filename is required
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		// load playlist
    		Playlist loadPlaylist = loadPlaylist(filename, maxAgeMillis);
    		
    		// if cancelled, return
    		if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
    			// loadPlaylist returns null on cancel without changing status, so cancellation is
    			// checked here first, before the null case.
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		// if not loaded, broadcast error
    		if (loadPlaylist == null) {
    			// broadcast fail
    			Intent msg = new Intent();
    	        msg.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    	        msg.addCategory(Intent.CATEGORY_DEFAULT);
    	        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
    	        msg.putExtra(EXTRA_STATUS, status.name());
    	        msg.putExtra(EXTRA_FILENAME, filename);
    	        broadcaster.sendBroadcast(msg);
    			return;
    		}
    		
    		// broadcast success
            if (loadPlaylist != null) {
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = loadPlaylist;
                msg.putExtra(EXTRA_FILENAME, filename);
                msg.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                broadcaster.sendBroadcast(msg);
            }
            
    		return;
    	}
    	
    	/*** EXPAND PLAYLIST ***/
    	
    	if(("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.action.EXPAND").equals(action)) {
    		
    		// set status
    		setStatus(PlaylistStatus.EXPANDING);
    		
    		// Copied into a local so the expansion works on one playlist even if
    		// setCurrentPlaylist is called meanwhile.
    		Playlist playlist = currentPlaylist;
    		
    		// nothing to expand
    		if (playlist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		
    		String basePlaylistId = playlist.id;

    	    // Callers pass all four ids; a missing extra gives 0, which names no resource, and
    	    // getStringArray would throw.
    	    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		
    		// get output filename
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		
    		// get save after expanding parameter
    		boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
    		
    		Playlist expandedPlaylist = null;
    		
    		Resources res = null;
    		
    		// A cancel that arrived before expansion starts is reported without reading any
    		// resources.
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlist.id);
    			return;
    		} else if (playlist != null) {
    			// parse resource
    			res = getResources();
    			
    			if (res != null) {
    			
	    			String[] files = null, titles = null, descriptions = null, trackTypes = null;;
	    			
    				// create Expander
	    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    			
	    			// expand resource
	    			if (expander != null) {
		    			
	    				// read lists
	    				files = res.getStringArray(filesResId);
	    				titles = res.getStringArray(titlesResId);
	    				descriptions = res.getStringArray(descriptionsResId);
	    				trackTypes = res.getStringArray(trackTypesResId);
	    				
		    			// set properties
		    			expander.author = playlist.author;
		    			expander.category = playlist.category;
		    			expander.description = playlist.description;
		    			expander.storageKey = playlist.folder;
		    			
		    			// expand
		    			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	    			}
    			}
    		}
    		
    		// if cancelled, return
    		if (expander != null && expander.isCancelled()) {
    			// Checked before the null result, so a cancelled expansion reports
    			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, basePlaylistId);
    			return;
    		}
    		
    		// if expanded was not completed,
    		// broadcast error,
    		// return
    		if (expandedPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, basePlaylistId);
    			return;
    		}
    		
    		// set status
    		setStatus(PlaylistStatus.EXPANDED);
    		
    		// hand the expanded playlist to AudioService
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
    		// broadcast expanded playlist
            if (expandedPlaylist != null) {
                // Replacing currentPlaylist means a later SAVE writes the expanded playlist, not
                // the base one.
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(msg);
            }

    		// if save, save playlist
    		if (saveAfterExpanding) {
    			// savePlaylist overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING, so
    			// the stored status reflects the save.
    			savePlaylist(expandedPlaylist, filename);
    		}
    		
    		return;
    	}

    	/*** SAVE PLAYLIST ***/
    	
    	if(("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.action.SAVE").equals(action)) {
    		// A missing filename or an empty currentPlaylist ends in ERROR_SAVING through
    		// savePlaylist.
    		String filename = intent.getStringExtra(EXTRA_FILENAME);	
        	setStatus(PlaylistStatus.SAVING);		
        	savePlaylist(currentPlaylist, filename);
    		return;
    	}
    }
    
    /**
     * Returns a playlist only when the file loads and is fresh; it returns null on cancel (status
     * stays LOADING), failure (ERROR_LOADING), staleness (STALE) or a missing file (NOT_FOUND).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
		Playlist playlist = null;
		
		fileHandler = new Playlist.PlaylistLoader();
		
		if (fileHandler != null) {

			try {
				
				// The time is taken before the file is read, so the time spent loading does not
				// count toward the file's age.
				long msecs = System.currentTimeMillis();
				
				// read into playlist
				fileHandler.load(this, filename);

				if (fileHandler.isCancelled()) {
					return playlist;
				}
				
				if (fileHandler.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
								
				// With the one-day default, a file saved 25 hours earlier gives an age of
				// 90,000,000 ms, which is above 86,400,000 and so STALE; a timestamp in the future
				// gives a negative age and is also stale.
				long age = msecs - fileHandler.timestamp;
				
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Conversion happens only after the cancel, failure and age checks have passed.
				playlist = fileHandler.toPlaylist(this);
				
				// FRESH is recorded before AudioService is handed the playlist and before the
				// caller broadcasts PLAYLIST_LOADED.
				setStatus(PlaylistStatus.FRESH);
				
				// load tracks into AudioService
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
		
    }
    
    /**
     * Success returns early after the PLAYLIST_SAVED broadcast; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if (playlist != null && filename != null && !"".equals(filename)) {
		    		
		    setStatus(PlaylistStatus.SAVING);
		    		
		    // save
		    fileHandler = new Playlist.PlaylistLoader(playlist);
		        	
		    if (fileHandler == null) {
		        return;
		    }
		        	
		    try {
		        fileHandler.save(this, filename);
		        		
		        // SAVED is recorded before the broadcast, so receivers that call readStatus see
		        // the final state.
		        setStatus(PlaylistStatus.SAVED);
		        		
		        // broadcast playlist saved
		        Intent msg = new Intent();
		        msg.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		        msg.addCategory(Intent.CATEGORY_DEFAULT);
		        msg.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(msg);
		                
		        return;
		    } catch (IOException ioe) {
		    	ioe.printStackTrace();
		    }
		}
    	
    	// Reached both when the input is invalid and when the write throws, and the filename is
    	// passed on whenever one was given.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    	
	}
	
}
