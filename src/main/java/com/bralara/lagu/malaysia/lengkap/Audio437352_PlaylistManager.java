/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Callers send ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents. A load reads a file through Playlist.PlaylistLoader and keeps the result in
 * the static loadedPlaylist. An expand builds a larger playlist on top of it from string-array
 * resources, and a save writes loadedPlaylist to a file. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so other components can query progress
 * through readStatus and the is... helpers. ACTION_CANCEL is caught in onStartCommand on the main
 * thread, which flags the running loader or expander so the worker reports a cancellation.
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

public class Audio437352_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		// Broadcast actions are this prefix plus a BROADCAST_ constant, for example the prefix
		// followed by "broadcast.PLAYLIST_LOADED", so receivers must register for the joined
		// string.
		return "com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.";
	}

	// Broadcast actions, appended to the action prefix
	static final String BROADCAST_ERROR = "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Unlike the BROADCAST_ constants, the ACTION_ strings are complete actions and are matched as
	 * they stand in onHandleIntent and onStartCommand.
	 */
	static final String ACTION_LOAD = "com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * 3,600,000 ms per hour times 24 gives 86,400,000 ms; this default applies only when a load
	 * intent carries no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 3600000L * 24L;  // 24 hours
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio437352_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness test in loadPlaylist, so loads started with
		// this intent never end as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	/**
    * Loads track information from a file.
    * 
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
   	// Each load replaces playlistStore with a new loader, so onStartCommand and onDestroy act on
   	// the loader that is currently working.
   	playlistStore = new Playlist.PlaylistLoader();
   	Playlist  playlist = null;
   	
   	if (playlistStore == null)
   		return playlist;
   		
       try {
       	// The time is taken before loading, so a file's age is measured from the start of the
       	// request rather than from when reading finished.
       	long startTime = System.currentTimeMillis();

           playlistStore.load(this, filename);
           
           // Returns null; a failure is stored as ERROR_LOADING, and onHandleIntent then reports the
           // cancellation or failure.
           if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
           	if (playlistStore.hasFailed())
           		setStatus(PlaylistStatus.ERROR_LOADING);
           	return playlist;
           }

           // Check for stale playlist or maximum age = 0 ("don't care")
           long fileAge = (startTime - playlistStore.timestamp);
           if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
           	setStatus(PlaylistStatus.STALE);
           	return playlist;
           }

           // The status becomes FRESH and AudioService is told about the playlist before
           // onHandleIntent sends the PLAYLIST_LOADED broadcast.
           playlist = playlistStore.toPlaylist(this);
           setStatus(PlaylistStatus.FRESH);
           AudioService.onPlaylistLoaded(playlist);
       	
       	
       } catch (FileNotFoundException e) {
       	// FileNotFoundException is caught ahead of its superclass IOException, so a missing file
       	// is reported as NOT_FOUND rather than ERROR_LOADING.
       	setStatus(PlaylistStatus.NOT_FOUND);
       	return playlist;
       } catch (IOException e) {
       	e.printStackTrace();
       	setStatus(PlaylistStatus.ERROR_LOADING);
       	return playlist;
       }

       return playlist;
   }

   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
    * broadcastError and the NOT_LOADED reply copy its name into EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * commit writes synchronously, so a readStatus call made after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
   	this.status = status;
   	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
   	if (preferences == null)
   		return;
   	SharedPreferences.Editor editor = preferences.edit();
   	if (editor == null)
   		return;
   	editor.putString(PREFERENCE_STATUS, status.name());
   	editor.commit();
   }
   
   /**
    * Works from any ContextWrapper, including other components, and gives UNKNOWN when no status
    * has been stored yet; setStatus stores enum names, which valueOf maps back.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
   	PlaylistStatus status = PlaylistStatus.UNKNOWN;
   	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
   	if (preferences == null || !preferences.contains(PREFERENCE_STATUS))
   		return status;
   	return PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
   }

   /**
    * These fields are shared between the worker thread and the main thread's onStartCommand and
    * onDestroy, hence volatile.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile boolean cancelled;
   /**
    * Static, so the playlist outlives the service instance; successful loads and expands set it,
    * and expand and save read it.
    */
   private static Playlist loadedPlaylist;
   static Playlist getLoadedPlaylist() {
   	return loadedPlaylist;
   }

   /**
    * Lets other code provide the playlist that a later ACTION_EXPAND or ACTION_SAVE will work on.
    */
   static void setLoadedPlaylist(Playlist playlist) {
   	loadedPlaylist = playlist;
   }

    //**************************************************************************
   /**
     * Returns true if context wrapper shows playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	 //**************************************************************************
   /**
     * Returns true if context wrapper shows playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		 return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
	 //**************************************************************************
    /**
     * Returns true if context wrapper shows playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		 return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
 	//**************************************************************************
   /**
    * Writes track information to a file.
    * 
    */
  private void savePlaylist(Playlist playlist, String filename) {
  	// A null playlist or a null or empty filename ends as ERROR_SAVING plus an error broadcast,
  	// and nothing is written.
  	if (playlist == null || filename == null || "".equals(filename)) {
       	setStatus(PlaylistStatus.ERROR_SAVING);
       	broadcastError(filename, null);
  		return;
  	}

  	// While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is not
  	// marked cancelled.
  	setStatus(PlaylistStatus.SAVING);
  	playlistStore = new Playlist.PlaylistLoader(playlist);
  	
  	if (playlistStore == null) {
  		return;
  	}
      try {
      	playlistStore.save(this, filename);
          
    		// On success the early return skips the error tail below, which is reached only when
    		// save throws an IOException.
    		setStatus(PlaylistStatus.SAVED);
    		Intent reply = new Intent();
    		reply.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
    		reply.addCategory(Intent.CATEGORY_DEFAULT);
    		reply.putExtra(EXTRA_FILENAME, filename);
    		broadcaster.sendBroadcast(reply);
    		return;
      	
      } catch (IOException e) {
      	e.printStackTrace();
      }
		setStatus(PlaylistStatus.ERROR_SAVING);
  	broadcastError(filename, null);
  }

  /**
   * The reply carries the current status, so every caller sets the error status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(getActionPrefix() + BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			reply.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(reply);  	
  }
  
  public Audio437352_PlaylistManager() {
      super("Audio437352_PlaylistManager");
  }

  private LocalBroadcastManager broadcaster;

  @Override
  public void onCreate() {
      super.onCreate();
      // The broadcaster must exist before any reply is sent; IntentService calls onCreate before
      // any intent reaches onHandleIntent.
      broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
  	// The loader is cancelled by setting its state directly, while the expander is cancelled
  	// through its own cancel method.
  	if (status != PlaylistStatus.SAVING && playlistStore != null
      && (playlistStore.isPending() || playlistStore.isRunning()))
 		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

  	if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning()))
 		playlistExpander.cancel();
 		
      super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  	if (intent == null)
  		return;
  	
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
      	setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A load intent without this extra falls back to 24 hours, whereas createLoadIntent
			// sends 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

      	if (filename == null || "".equals(filename)) {
         	setStatus(PlaylistStatus.ERROR_LOADING);
         	broadcastError(filename, null);
          	return;
      	}
      	
      	final Playlist  playlist = loadPlaylist(filename, maxAgeMillisecs);
      	// Cancellation is checked after loading returns, so a cancel that arrives mid-load is
      	// reported as CANCELLED_LOADING even if a playlist was produced.
      	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
            || (playlistExpander != null && playlistExpander.isCancelled()) )  {
         	setStatus(PlaylistStatus.CANCELLED_LOADING);
         	broadcastError(filename, null);
          	return;
      	}

      	boolean failed = false;
      	if (playlist != null) {
  	        Intent reply = null;
    	    if (playlist != null) {
            reply = new Intent();
            reply.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is updated before the broadcast, so receivers can read it through
            // getLoadedPlaylist straight away.
            loadedPlaylist = playlist;
            reply.putExtra(EXTRA_FILENAME, filename);
            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
  
            
            broadcaster.sendBroadcast(reply);
    	    }
      	} else {
      		failed = true;
      	}
      	if (!failed)
      		return;

        // Report the status left by loadPlaylist
        Intent reply = new Intent();
        reply.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status comes from loadPlaylist, for example STALE, NOT_FOUND or ERROR_LOADING, which
        // lets receivers tell an outdated file from a missing or unreadable one.
        reply.putExtra(EXTRA_STATUS, status.name());
        reply.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(reply);
      } else if (ACTION_EXPAND.equals(action)) {
      	setStatus(PlaylistStatus.EXPANDING);
      	// Expanding needs a playlist from an earlier load or from setLoadedPlaylist; without one
      	// it ends as ERROR_EXPANDING.
      	Playlist playlist = loadedPlaylist;
      	if (playlist == null) {
         	setStatus(PlaylistStatus.ERROR_EXPANDING);
         	broadcastError(null, null);
          	return;
      	}
      	String playlistId = playlist.id;
      	
			// Each of the four resource ids is passed unchanged to getStringArray, so a caller
			// must supply all of them.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

         Playlist expandedPlaylist = null;
         // A cancel that arrived before this job started stops it before any resources are read.
         if (cancelled) {
         	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         	broadcastError(null, playlist.id);
         	return;
         } else if (playlist == null) {
         	expandedPlaylist = null;
         } else {
            final Resources resources = getResources();
            if (resources == null) {
            	expandedPlaylist = null;
            } else {
            	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            	if (playlistExpander == null) {
            		expandedPlaylist = null;
            	} else {
              	final String[] fileNames = resources.getStringArray(filesResId);
              	final String[] titles = resources.getStringArray(titlesResId);
              	final String[] descriptions = resources.getStringArray(descriptionsResId);
              	final String[] trackTypes = resources.getStringArray(trackTypesResId);
          			
              	// The new playlist takes its name, author and description from the loaded one, and
              	// its storage key from the loaded playlist's folder.
              	playlistExpander.name = playlist.name;
              	playlistExpander.author = playlist.author;
              	playlistExpander.description = playlist.description;
              	playlistExpander.storageKey = playlist.folder;
              	
              	expandedPlaylist = playlistExpander
              		.expand(fileNames, titles, descriptions, trackTypes).build();
            	}
            }
         }
         // Cancellation during expansion wins over a built result: the result is dropped and
         // CANCELLED_EXPANDING is reported.
         if (playlistExpander != null && playlistExpander.isCancelled())  {
         	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         	broadcastError(null, playlistId);
          return;
         }

      	boolean failed = false;
      	if (expandedPlaylist != null) {
   		    setStatus(PlaylistStatus.EXPANDED);
   		    // After AudioService is notified, the expanded playlist replaces loadedPlaylist, so a
   		    // later ACTION_SAVE writes the expanded version.
   		    AudioService.onPlaylistExpanded(expandedPlaylist);
   		    
  	        Intent reply = null;
    	    if (expandedPlaylist != null) {
            reply = new Intent();
            reply.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
  
            
            broadcaster.sendBroadcast(reply);
    	    }
      	} else {
      		failed = true;
      	}
      	if (!failed) {
       	if (saveAfterExpanding) {
          // The save runs in the same worker call after the EXPANDED broadcast, moving the status
          // on to SAVING and then SAVED or ERROR_SAVING.
          savePlaylist(expandedPlaylist, filename);
       	}
      		return;
     	}
     	
      	// Reached when getResources gave null or build returned null.
      	setStatus(PlaylistStatus.ERROR_EXPANDING);
      	broadcastError(null, playlistId);
      } else if (ACTION_SAVE.equals(action)) {
      	setStatus(PlaylistStatus.SAVING);
      	Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	// Writes whatever loadedPlaylist currently holds, and reports ERROR_SAVING if it is null.
      	savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
      	// Cancelling is handled in onStartCommand
      }
  }

  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread as soon as the cancel intent arrives, so it can reach the job
      // the worker is busy with; the intent is still passed to super and later does nothing in
      // onHandleIntent.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      	cancelled = true;
          if (playlistStore != null)
        	  	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (playlistExpander != null)
         	playlistExpander.cancel();
      	stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
  }
}
