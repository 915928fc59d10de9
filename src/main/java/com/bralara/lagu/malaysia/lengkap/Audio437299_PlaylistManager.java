/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records its progress as a PlaylistStatus,
 * both in a field and in private shared preferences, so the static helpers can query progress
 * without the service. A static current playlist links the actions: a successful LOAD or EXPAND
 * replaces it, and EXPAND and SAVE both start from it, so EXPAND needs a prior load or
 * setCurrentPlaylist. ACTION_CANCEL is handled on the main thread in onStartCommand, where it
 * flags and cancels whatever the worker is running.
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

public class Audio437299_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.";
	}
	
	private final static String
		STATUS_PREF = "STATUS";

	/**
	 * Preferences file holding the STATUS key; setStatus writes it and readStatus reads it, so
	 * other components can see progress after the service has stopped.
	 */
	private final static String
		PREFS_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager";
	
	private final static String
		ACTION_PREFIX = getActionPrefix();
		
	public final static String
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public final static String
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extras use their own prefix, distinct from the action prefix, so senders must use these
	 * constants rather than building the keys.
	 */
	public final static String
		EXTRA_PREFIX = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.",
	
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",

		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because these are written on the worker thread but read and cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each short-lived service instance and can be reached through
     * getCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    
	public Audio437299_PlaylistManager() {
		super(Audio437299_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns UNKNOWN when the key has never been written; a stored name matching no
	 * PlaylistStatus constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio437299_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio437299_PlaylistManager.currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOAD);
		intent.setClass(context, Audio437299_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, is too old or the
	 * file is missing; the caller sends the broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(this.loader != null) {
			PlaylistStatus newStatus;
			try {
				// The clock is read before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();

				this.loader.load(this, filename);

				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// With the one-day default of 86,400,000 ms, data stamped two days earlier
					// gives an age of 172,800,000, which exceeds the maximum, so the status
					// becomes STALE and null is returned. A timestamp in the future gives a
					// negative age and is also STALE.
					long age = (now - this.loader.timestamp);
					if(maxAgeMilliseconds > 0) {
						// If age of data is negative or greater than max, don't rebuild tracks list
						if(age < 0 || age > maxAgeMilliseconds) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					// AudioService is told about the new playlist before this method returns,
					// ahead of the PLAYLIST_LOADED broadcast.
					playlist = this.loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled but not failed load returns null and leaves the status at LOADING;
				// onHandleIntent then sees loader.isCancelled() and records CANCELLED_LOADING.
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException io)
			{
				io.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks.
			setStatus(newStatus);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader == null) {
				return;
			}
			
            try {
            	this.loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	Intent broadcast = new Intent();
            	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(broadcast);
            	return;
            }
            catch(IOException io)
            {
            	io.printStackTrace();
            }
		}
		// Reached both when the guard fails and after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
        	if(edit != null) {
		        edit.putString(STATUS_PREF, playlistStatus.name());
		        edit.commit();
        	}
        }
	}
	
	/**
	 * The extra carries the current status field, so callers must call setStatus before this to
	 * report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running. Only a loader that is running or pending during
		// another status is marked CANCELLED.
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()) ) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// onStartCommand runs on the main thread, so a cancel takes effect while
			// onHandleIntent is still busy on the worker. The intent is still queued by super,
			// where onHandleIntent finds no matching branch.
			if(ACTION_CANCEL.equals(intent.getAction())){
				this.cancelled = true;
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is one day: 60 × 60 × 1000 × 24 = 86,400,000
				// ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 1000L * 24L); // Default to 1 day
				Playlist playlist = null;

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAge);

				// Checked after loading, so a cancel that arrived mid-load becomes
				// CANCELLED_LOADING even if a playlist was returned.
				if(this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist != null) {

					if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before sending, so receivers calling
						// getCurrentPlaylist see the new one.
						Audio437299_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = Audio437299_PlaylistManager.currentPlaylist;
				if(oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = oldPlaylist.id;
				
				// Each id defaults to 0 when absent, and Resources.getStringArray throws
				// Resources.NotFoundException for an unknown id, so senders must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename gives null, and !"".equals(null) is true, so saving then
				// depends only on the boolean extra; savePlaylist then rejects the null name with
				// ERROR_SAVING.
				boolean saveNewPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if(oldPlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {

						this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

						if(this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);

							// The expanded playlist inherits the old playlist's folder as its
							// storage key.
							this.expander.storageKey = oldPlaylist.folder;
							
							expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
						}
					}
				}

				if(this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is notified before the static playlist is replaced and before
					// the broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio437299_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// The save runs after the EXPANDED broadcast, so listeners get PLAYLIST_SAVED
					// or an error later, as a separate broadcast.
					if(saveNewPlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its guard passes; this earlier write covers
				// the time spent reading the filename.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio437299_PlaylistManager.currentPlaylist, filename);
			}
		}
	}
}
