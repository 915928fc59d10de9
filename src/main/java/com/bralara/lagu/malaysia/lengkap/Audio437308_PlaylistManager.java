/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks taken from string-array resources, and saving a playlist back to a
 * file. Each step records its progress as a PlaylistStatus, kept both in a field and in private
 * SharedPreferences, so the static helpers can query it from other components. Results go out as
 * local broadcasts. A successful load or expand stores its result in the static loadedPlaylist,
 * which a later expand or save reads, so those two actions depend on an earlier load. Cancel
 * requests arrive through onStartCommand on the main thread and reach the loader or expander while
 * the worker is still busy.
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

public class Audio437308_PlaylistManager extends IntentService {
	
	/**
	 * Request actions share this prefix, and getActionPrefix exposes it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Several of these keys are used both on request intents and on the broadcasts this service
	 * sends, notably filename, playlist id and status.
	 */
	private static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";	
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Package-visible so receivers in this package can filter for these actions; every broadcast
	 * also carries CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.";

	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String PREFS_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager";
	    
	/**
	 * Key inside the PREFS_NAME preferences file. It is distinct from EXTRA_STATUS, which carries
	 * the status name on broadcast intents.
	 */
	private static final String STATUS_EXTRA_KEY = "STATUS";

	private static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives one service instance and is shared by LOAD, EXPAND, SAVE
     * and the static getter and setter.
     */
    private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Only ever set to true, in onStartCommand, so once set it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Held in fields so the main-thread code in onStartCommand and onDestroy can reach whichever
     * loader or expander the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	    
	public Audio437308_PlaylistManager() {
		super("Audio437308_PlaylistManager");
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new state.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_EXTRA_KEY, status.name());
				edit.commit();
			}
		}
	}
	
    /**
     * Sends the current status name, so each caller sets the failure status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Replaces the loader field with one wrapping the playlist to save. While status is SAVING,
	 * onDestroy leaves that loader alone. A null playlist or a null or empty filename ends in
	 * ERROR_SAVING without touching the file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
        	return;
        }
		setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
    	try {
    		loader.save(Audio437308_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
    		final Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
	}
	
    /**
     * Returns null on every failure path. The status explains why: NOT_FOUND, ERROR_LOADING or
     * STALE. On cancel the status stays as the caller left it; hasFailed() sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist = null;

    	// Assigned to the field before loading so a cancel arriving during load reaches this
    	// loader.
    	loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
    	try {
    		// Taken before the load, so time spent loading counts toward the age.
    		final long timeStamp = System.currentTimeMillis();
    		loader.load(Audio437308_PlaylistManager.this, filename);
    		if (loader.isCancelled()) {
    			return playlist;
    		}
        	if (loader.hasFailed()) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		return playlist;
        	}
        	// Example: maxAge 86,400,000, timeStamp 100,000,000 and loader.timestamp 10,000,000
        	// give age 90,000,000, which exceeds maxAge, so the result is STALE. A negative age
        	// also counts as stale, and a maxAge of 0 turns the check off.
        	final long age = timeStamp - loader.timestamp;
        	if (maxAge > 0L && (age < 0 || age > maxAge)) {
    			setStatus(PlaylistStatus.STALE);
    			return playlist;
        	}
        	playlist = loader.toPlaylist(Audio437308_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
        	AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS_EXTRA_KEY)) {
    		final String status = prefs.getString(STATUS_EXTRA_KEY, PlaylistStatus.UNKNOWN.name());
    		ret = PlaylistStatus.valueOf(status);
    	}
    	return ret;
    }

    /**
     * These helpers read the persisted status rather than the field, so code outside the service
     * can call them.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
    	loadedPlaylist = playlist;
    }

    /**
     * A max age of 0 disables the staleness check, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio437308_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null)
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		if (expander != null)
        			expander.cancel();
        		stopSelf();
        	}
        }
        // The cancel intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// Skipped while SAVING so the loader used by savePlaylist is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default is 86,400,000 ms (24 × 60 × 60 × 1000, one day);
				// createLoadIntent always sends 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checks all three cancel signals: the flag, the loader's state, and any expander
				// left on this instance by an earlier expand.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String)null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent bintent = new Intent();
						bintent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver calling getLoadedPlaylist
						// gets this playlist.
						loadedPlaylist = playlist;
						bintent.putExtra(EXTRA_FILENAME, filename);
						bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bintent);
					}
				}
				else {
					final Intent bintent = new Intent();
					bintent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local. It is non-null only after a successful LOAD or a
				// setLoadedPlaylist call.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				final String playlistId = playlist.id;
				final Playlist expanded;
				// Missing ids default to 0 and are passed unchanged to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding ="".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Catches a cancel that arrived before the worker reached this point, before any
				// expander exists.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander takes its id, name and metadata from the loaded playlist.
						// It is assigned to the field before expand runs so a cancel can interrupt
						// it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.storageKey = playlist.folder;
							expander.artwork = playlist.artwork;
							expander.category = playlist.category;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else
							expanded = null;
					}
					else
						expanded = null;
				}
				else
					expanded = null;
				
				// Tested before the result, so a cancelled expand reports CANCELLED_EXPANDING even
				// if expand still returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						final Intent bintent = new Intent();
						bintent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces loadedPlaylist before the broadcast, so a
						// later SAVE writes the expanded version.
						loadedPlaylist = expanded;
						bintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(bintent);
					}
					// The save runs after the EXPANDED broadcast, so status then moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {				
				// savePlaylist sets SAVING again. A missing loaded playlist or a null or empty
				// filename ends in ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);			
			}
			
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
	}
}
