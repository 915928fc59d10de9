/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Status is kept in a volatile field and also
 * committed to shared preferences, so the static helpers such as isLoading can read it from other
 * components. Loaded or expanded playlists go into a static field shared across the process, and
 * expand and save both work on that field, so a load normally has to come first. Cancel requests
 * are picked up in onStartCommand, which flags the running loader or expander and stops the
 * service.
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

public class Audio437327_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
	
	private static final String PREFERENCES_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance, which IntentService destroys once its queue is
	 * empty; it is set only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;	
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
		
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio437327_PlaylistManager()
	{
		super("Audio437327_PlaylistManager");
	}	
	
	/**
	 * Passes a maximum age of 0, which loadPlaylist treats as no limit, so the stored playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio437327_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); 
		return intent;
	}
	
	/**
	 * Broadcasts read this field rather than preferences; it mirrors the last value given to
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStorage;
	/**
	 * Returns the stored playlist, or null on cancel, failure, missing file or staleness, with the
	 * reason left in status. A new loader is made on each call and kept in playlistStorage so
	 * onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();		
		if (playlistStorage != null)
		{
			try 
			{ 
				// Sampled before load, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);

				// Returns null; a failure sets ERROR_LOADING, while a cancel leaves the caller's
				// LOADING until cancellation is detected afterwards.
				if (playlistStorage.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed())
					return playlist;

				long age = now - playlistStorage.timestamp;
				// A maxAge of 0 or less skips the check. Example: maxAge 86400000 with a stamp
				// 90000000 ms old gives STALE; a stamp ahead of the clock gives a negative age and
				// is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}					
				
				playlist = playlistStorage.toPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the caller broadcasts it or stores it
				// in currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} 
			catch (FileNotFoundException e) { 
				this.setStatus(PlaylistStatus.NOT_FOUND); 
			} 
			catch (IOException e) { 
				e.printStackTrace(); 
				this.setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without any write. The new loader replaces playlistStorage, and because status is SAVING
	 * during the write, onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage != null) {
			try {
				playlistStorage.save(this, filename);

				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace(); 
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCES_KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure or cancel happened; the
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio437327_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts here and in isSaving, so both report true while an expansion runs.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Audio437327_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = Audio437327_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, so they all depend on onCreate
		// having run.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{		
		// A pending or running load is cancelled, but a save in progress is left to finish.
		if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isPending() || this.playlistStorage.isRunning()))
			this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge); 
					
					// Cancellation is checked before the result, so a playlist returned just as a
					// cancel arrived is dropped and CANCELLED_LOADING is reported. An expander
					// left cancelled by an earlier request in this instance also makes this load
					// report cancelled.
					if (cancelled || (this.playlistStorage != null && this.playlistStorage.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
							// currentPlaylist changes only here on a successful load that was not
							// cancelled.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);						
							broadcastManager.sendBroadcast(broadcast);		
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Set before any checks, so every exit below overwrites it with a final state.
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = unexpandedPlaylist.id;
				// A missing id extra defaults to 0, which is not a valid resource id, so
				// getStringArray below would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);						
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null and passes this test; savePlaylist then rejects it
				// with ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null) {
					Resources res = getResources();
					if (res != null)
					{
						// Kept in the field so a cancel intent can reach it while expand runs; it
						// takes id and name from the loaded playlist, and the folder becomes its
						// storageKey.
						this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (this.playlistExpander != null)
						{									
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);						
							playlistExpander.author = unexpandedPlaylist.author;
							playlistExpander.artwork = unexpandedPlaylist.artwork;
							playlistExpander.description = unexpandedPlaylist.description;
							playlistExpander.storageKey = unexpandedPlaylist.folder;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// As with loading, a cancel outranks a built playlist.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled())				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);	
					// AudioService is told before the broadcast and before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);						
						broadcastManager.sendBroadcast(broadcast);					
					}
					
					// The save comes after the EXPANDED broadcast, so receivers see the expansion
					// even if the save then fails with its own error broadcast.
					if (save)
						this.savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves currentPlaylist, so with no earlier load or expand in the process this
				// ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}				
		}
	}
	
	/**
	 * Replaced on each expand request and read on the main thread when a cancel arrives.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.playlistStorage != null)
					this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
