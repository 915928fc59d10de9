/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from resource string arrays, and saving it back to a file. Each
 * job records its progress through setStatus, which keeps the status both in a field and in
 * private shared preferences, so other components can query it through the static readStatus
 * helpers. Results and failures go out as local broadcasts. The static currentPlaylist links the
 * jobs: a successful load or expand replaces it, and expand and save read it, so they need an
 * earlier load or setCurrentPlaylist. Cancel requests are acted on in onStartCommand by setting
 * flags that the worker checks after loading or expanding.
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

public class Audio437319_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance. A successful load or expand sets it, as
	 * does setCurrentPlaylist, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy change the loader's state on the main thread
	 * while the worker thread may still be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand paths check it once
	 * their work is done.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last value passed to setStatus, so broadcastError and the not-loaded broadcast can
	 * report why a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, the age limit a load intent gets when it carries no
	 * max-age extra.
	 */
	final static long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	
	private static final String PREFNAME =
		"com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX =
		"com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.";
	
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String BROADCAST_PREFIX =
		"com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	
	/**
	 * Builds an explicit intent for this service. Passing 0 as the max age turns off the staleness
	 * check, because loadPlaylist applies it only when the limit is greater than 0.
	 */
	static Intent createLoadIntent(Context from, String playlistFilename) {
	    Intent intent = new Intent(
	    		ACTION_LOAD,
	    		null,
	    		from,
	    		Audio437319_PlaylistManager.class
    		);
	    intent.putExtra(EXTRA_FILENAME, playlistFilename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
	    return intent;
	    
	}
	
	
	/**
	 * Load a playlist from a file.
	 * @param playlistFilename
	 * @param maxAgeMillisecs
	 * @return The loaded playlist or <code>null</code> if it was not loaded.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// Stored in the field rather than a local so a cancel request or onDestroy can mark this
		// load cancelled while it runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null)
			return playlist;

		try {
			// The time is read before loading, so the age is measured from when the load started.
			final long currentTimeMillis = System.currentTimeMillis();
			
			playlistLoader.load(this, playlistFilename);

			// A cancelled load returns null without touching status, which stays LOADING as set
			// by the caller; a failed load sets ERROR_LOADING.
			if (!playlistLoader.isCancelled()) {
				
				if (!playlistLoader.hasFailed()) {
				
					// Example: with a 86,400,000 ms limit, a file stamped 90,000,000 ms ago is
					// over the limit and becomes STALE, and null is returned. A negative age, from
					// a timestamp later than now, is also treated as STALE.
					long ageMillisecs = currentTimeMillis - playlistLoader.timestamp;
					
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					
						setStatus(PlaylistStatus.STALE);
					
					}
					else {
						
						// Only a fresh, successfully read file is turned into a Playlist and
						// passed to AudioService; every other outcome returns null.
						playlist = playlistLoader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);

					}

				}
				else
					setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		} catch (FileNotFoundException fnfe) {
			
			// This catch must stay ahead of the IOException one, because FileNotFoundException is
			// a subclass and would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
			
		}
		
		return playlist;
		
	}
	
	
	/**
	 * @param from
	 * @return The playlist load/expand status saved in shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper from) {
		
		// UNKNOWN is returned when nothing has been stored yet. A stored name that matches no
		// constant would make valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = 
			from.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
		
	}

	
	public Audio437319_PlaylistManager() {
		
		super("Audio437319_PlaylistManager");
		
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * through a new loader and broadcasts SAVED with the filename, or ERROR_SAVING if an
	 * IOException occurs.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		
		if (playlist == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			
		}
		else {
		
			setStatus(PlaylistStatus.SAVING);
	
			// Replaces the loader field, so a later cancel request targets this saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
			
				try {
				
					playlistLoader.save(this, playlistFilename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent copy = new Intent();
					copy.setAction(BROADCAST_PLAYLIST_SAVED);
					copy.addCategory(Intent.CATEGORY_DEFAULT);
					copy.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(copy);
					
				} catch (IOException ioe) {
					
					ioe.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
					
				}
				
			}
		
		}
		
	}

	
	/**
	 * commit writes synchronously, so once this returns, readStatus called from any component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		final SharedPreferences prefs = 
			this.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
		
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
			
				editor.putString(PREF_STATUS, status.name());
				
				editor.commit();
			
			}
			
		}
		
	}
	
	
	/**
	 * Carries the current status so receivers can tell which failure occurred. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
		
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * These helpers read the persisted status instead of the field, so callers can use them
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper from) {
		
		return readStatus(from) == PlaylistStatus.EXPANDING;
		
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper from) {
		
		final PlaylistStatus status = readStatus(from);
		
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
		
	}

	
	static boolean isSavingOrExpanding(ContextWrapper from) {
		
		final PlaylistStatus status = readStatus(from);
		
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
		
	}

	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Every broadcast sent by this class goes through this manager, so it must be created
		// before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	
	@Override
	public void onDestroy() {
		
		// A loader is left alone during SAVING, so a save in progress is not marked cancelled. In
		// every other state, a pending or running loader and expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
		
			if (playlistLoader != null
					&&	(playlistLoader.isPending() || playlistLoader.isRunning()))
				
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		}
			
		if (playlistExpander != null
				&&	(playlistExpander.isPending() || playlistExpander.isRunning()))
		
			playlistExpander.cancel();
		
		super.onDestroy();

	}



	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// Set before any checks, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Falls back to the 24-hour limit when the extra is missing; createLoadIntent
				// always supplies 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (playlistFilename == null || "".equals(playlistFilename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					
				}
				else {
					
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					
					// Cancellation is checked after the load and takes precedence, so
					// CANCELLED_LOADING is reported even if a playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					
					}
					else {
					
						if (playlist != null) {
							
							if (playlist != null) {
								
								Intent copy = new Intent();
								copy.setAction(BROADCAST_PLAYLIST_LOADED);
								copy.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast goes out, so
								// receivers calling getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								copy.putExtra(EXTRA_FILENAME, playlistFilename);
								copy.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(copy);
								
							}
							
						}
						else { // playlist not loaded
							
							Intent copy = new Intent();
							copy.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							copy.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							copy.putExtra(EXTRA_STATUS, status.name());
							copy.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(copy);
							
						}
					}

				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					
					final String playlistId = playlist.id;
					
					// Each missing id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an invalid id, so the caller must supply all
					// four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving requires both the flag and a non-empty filename. A null filename
					// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveExpandedPlaylist = 
						!"".equals(expandedPlaylistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion began ends the job here without
					// reading any resources.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
						
					}
					else if (playlist != null) {
						
						final Resources resources = getResources();
			
						if (resources != null) {
			
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (playlistExpander != null) {
			
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
			
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.storageKey = playlist.folder;

								expandedPlaylist = 
									playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								
							}
							
						}
						
					}
	
					// A cancellation during expansion is checked first, so it wins over any
					// expanded result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					}
					else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							
							Intent copy = new Intent();
							copy.setAction(BROADCAST_PLAYLIST_EXPANDED);
							copy.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// and it is this playlist that the optional save below writes.
							currentPlaylist = expandedPlaylist;
							copy.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(copy);
							
						}
						
						if (saveExpandedPlaylist)
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);

					}
					else {
					
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					}
					
				}
				else {
					
					// No playlist has been loaded or set, so there is nothing to expand and no id
					// to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {

				// The save uses whatever currentPlaylist holds at this moment; savePlaylist sets
				// SAVING again, or ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, playlistFilename);
				
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// handled in onStartCommand
				
			}
			
		}
		
	}


	/**
	 * onStartCommand runs on the main thread before the intent is queued. A cancel therefore
	 * reaches a running loader or expander at once instead of waiting behind it in the queue.
	 * stopSelf leads to onDestroy, and the CANCEL intent still passed to super does nothing in
	 * onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
		
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) { // request cancellation
				
				cancelled = true;
				
				if (playlistLoader != null) {
					
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				}
				
				if (playlistExpander != null) {
					
					playlistExpander.cancel();
					
				}
				
				stopSelf();
				
			}
			
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
}
