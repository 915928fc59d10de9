/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the shared playlist to a file,
 * while CANCEL is intercepted in onStartCommand. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static status helpers without a service instance. A loaded or expanded playlist is kept in a
 * static field shared across the process and handed to AudioService. Outcomes go out as local
 * broadcasts carrying the filename, the playlist id or the status name.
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

public class Audio437302_PlaylistManager extends IntentService
{
	
	/**
	 * Mirrors the last status passed to setStatus; broadcastError and the not-loaded broadcast
	 * read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether loading or saving, so onStartCommand and onDestroy can
	 * mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * EXPAND and SAVE both work on this, so it is null until a successful load or
	 * setCurrentPlaylist provides one.
	 */
	private static Playlist currentPlaylist;

	
	/* Constants */
	public static String getActionPrefix(){
		return "com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.";
	}
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
	
	/* Extra for a saved playlist's max age in milliseconds. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/* Shared preferences keys */
	static final String STATUS_PREFS_KEY = "STATUS";
	/**
	 * setStatus writes and getStatus reads the same key in this preferences file.
	 */
	static final String PREFS_KEY = "com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager";
	
	
	/**
	 * Creates a new Intent to trigger loading of a playlist file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio437302_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylistFile, so a file loaded from
		// this intent is accepted however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	/**
	 * Tries to load the specified playlist file.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAge) {
		
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		
		if(loader != null) {
			
			try {
				
				// Taken before the read, so time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				// A cancelled read returns null and leaves the status as the caller set it; a
				// failed one sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge, so the status becomes STALE and null is returned; a
					// timestamp later than now gives a negative age and is also treated as stale.
					final long age = now - loader.timestamp;
					
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent checks
						// for cancellation, so it is told even when the load then reports
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(p);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch(FileNotFoundException e) {
				// A missing file gets its own status, distinct from read errors, and it ends up in
				// the not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	
	/**
	 * Returns the current playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		
		// With no stored value the result stays UNKNOWN; a stored string must match a
		// PlaylistStatus constant exactly, since valueOf throws otherwise.
		if(prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Saves the playlist to the specified file.
	 */
	private void savePlaylistFile(Playlist playlist, String fileName) {
		
		// A null playlist, or a null or empty name, skips straight to the ERROR_SAVING path below.
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Keeping the save loader in the field makes it visible to onDestroy, which leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null) {
				return;
			}
			
			try {
				
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				// Notify the rest of the app that the playlist has been saved.
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(savedIntent);
				
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast.
				return;
				
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached both for rejected input and after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	
	/**
	 * Returns true if a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Like the two checks below, this reads the last committed status from preferences, not
		// the live service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if a playlist is currently loading or is being expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns true if a playlist is currently saving or is being expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Saves the current status in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			
			if(edit != null) {
				edit.putString(STATUS_PREFS_KEY, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				edit.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error with the current status.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must set the failure status before calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	public Audio437302_PlaylistManager() {
		super("Audio437302_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before handling any intent, so the manager exists for every
		// broadcast in this class.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		
		// A save in progress is not cancelled on destroy, only other loader work; a running
		// expansion is cancelled either way.
		if(status != PlaylistStatus.SAVING) {
			
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An intent without this extra gets a one-day max age, whereas createLoadIntent always
			// sets 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;	
			}
			
			Playlist playlist = loadPlaylistFile(fileName, maxAge);
			
			// If loading or expanding was cancelled,
			// notify the rest of the app about the cancellation.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);				
				return;
			}
			
			if(playlist != null) {
				if(playlist != null) {
				
					/* Notify the rest of the app that the playlist has been loaded. */
					Intent loadedIntent = new Intent();
					
			        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        
			        // The shared playlist is replaced before the broadcast goes out, so receivers
			        // calling getCurrentPlaylist get the new one.
			        currentPlaylist = playlist;
			        
			        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(loadedIntent);
				}
		        
		        return;
			}
			
			Intent notLoadedIntent = new Intent();
			
	        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The status here is whatever loadPlaylistFile left: STALE, NOT_FOUND or
	        // ERROR_LOADING.
	        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
	        broadcastManager.sendBroadcast(notLoadedIntent);
			
			return;
		}
		
		if(ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;				
			}
			
			final String playlistId = playlist.id;

			// Each ID defaults to 0 when the extra is absent, but getStringArray needs a real
			// string-array resource, so callers must supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A save happens only with the boolean extra set and a name other than the empty
			// string; a null name passes this test and then fails in savePlaylistFile with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;

			// A CANCEL that arrived before this intent was handled stops expansion before any
			// resources are read.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if(playlist != null) {

				final Resources resources = getResources();

				if(resources != null) {

					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if(expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = playlist.author;
						expander.storageKey = playlist.folder;
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						// build produces a new Playlist, so the original stays in currentPlaylist
						// until expansion succeeds.
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand returns, so a cancel arriving from onStartCommand during
			// expansion discards the result.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(expandedPlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if(expandedPlaylist != null) {
				
				/* Notify the rest of the app that the current playlist has been expanded. */
				Intent expandedIntent = new Intent();

				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    
				// Replaced only after success, so a failed or cancelled expansion keeps the
				// previous playlist.
				currentPlaylist = expandedPlaylist;
				
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(expandedIntent);
			}

			if(saveAfterExpanding) {
				// The expanded playlist is now also currentPlaylist, and savePlaylistFile reports
				// the outcome through its own broadcasts.
				savePlaylistFile(expandedPlaylist, fileName);	
			}

			return;
		}
			
		if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// When the input is valid, savePlaylistFile sets SAVING again before writing.
			savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here, on the main thread, so it takes effect while the worker is
			// still busy with an earlier intent.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels a loader or expander that
				// is still running or pending.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, but onHandleIntent matches none of its
		// actions and returns.
		return super.onStartCommand(intent, flags, startId);
	}
}
