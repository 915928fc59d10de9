/*
 * Background IntentService that loads, expands and saves playlists one request at a time,
 * reporting each outcome through local broadcasts. onHandleIntent dispatches on the intent's
 * action: loading fills the static loadedPlaylist, expanding builds a new playlist from
 * string-array resources on top of it, and saving writes it out through a PlaylistLoader. Each
 * step records a PlaylistStatus in a field and in shared preferences, so other components can read
 * progress through the static helpers without binding. Cancel requests are acted on in
 * onStartCommand, which flags the loader and expander that the worker thread checks.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bralara.lagu.malaysia.lengkap.Playlist.PlaylistExpander;
import com.bralara.lagu.malaysia.lengkap.Playlist.PlaylistLoader;
import com.bralara.lagu.malaysia.lengkap.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437288_PlaylistManager extends IntentService {

	// A few constants
	private static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.";
	/**
	 * Extras use their own prefix, different from the action prefix, so receivers must use these
	 * exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.";
	/**
	 * Drops the trailing dot, so the preferences file is named
	 * "com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Single key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Each action selects one branch of onHandleIntent; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST_ACTION = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcasts go only through LocalBroadcastManager, so they reach receivers in this process
	 * only.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Carries a PlaylistStatus name string, not the enum value.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The four resource-id extras name string arrays read during expansion; a missing extra yields
	 * 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum playlist age in milliseconds; 0 or less turns off the freshness check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Playlist currently loaded and ready
	private static Playlist loadedPlaylist;

	// Components that load and expand the playlist
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Both components are volatile because onStartCommand and onDestroy cancel them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistExpander playlistExpander;

	// So we can broadcast messages
	private LocalBroadcastManager broadcastManager;

	// Current status, also stored in shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared, so every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor
	 */
	public Audio437288_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio437288_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads the given playlist file regardless of its age.
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// The explicit class routes the intent to this service and the action selects the LOAD
		// branch.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio437288_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check; without this extra, onHandleIntent uses 24 hours (86,400,000
		// ms).
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return intent;
	}

	/** 
	 * Load the Playlist
	 * @param filename
	 * @param maxPlaylistAgeMillisecs
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		// Returns a playlist only from a successful, fresh enough load; otherwise null, and the
		// status tells which path was taken.
		Playlist playlist = null;
		//
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The reference time is read before loading, so the age excludes time spent
				// loading.
				long now = System.currentTimeMillis();
				// Load the playlist
				playlistLoader.load(this, filename);
				// A cancelled load returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Is it fresh enough?
					long playlistAge = now - playlistLoader.timestamp;
					// A negative age (a timestamp in the future) also counts as stale. Example: a
					// max of 86,400,000 and a file stamped 90,000,000 ms ago gives an age above
					// the max, so the status is STALE and null is returned.
					if (maxPlaylistAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Get the loaded playlist
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, distinct from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** 
	 * Get the PlaylistStatus
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		//
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (sp != null && sp.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			// Enum.valueOf throws if the stored string is not a PlaylistStatus name.
			status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Prefix of the actions and broadcasts of this Service.
	 * @return
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** 
	 * Sets the specified Playlist as loaded.
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// The next EXPAND or SAVE request works on whatever is set here.
		loadedPlaylist = playlist;
	}

	/**
	 * Returns the Playlist currently loaded.
	 * @return
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/** 
	 * Returns true if the stored PlaylistStatus is EXPANDING.
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the last stored status, which persists in preferences after the service stops.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** 
	 * Is the PlaylistStatus LOADING or EXPANDING?
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		//
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the PlaylistStatus SAVING or EXPANDING?
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		//
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create the LocalBroadcastManager
	 */
	@Override
	public void onCreate() {
		// Must exist before onHandleIntent runs, since every branch can broadcast.
		super.onCreate();
		//
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** 
	 * Cleanup
	 */
	@Override
	public void onDestroy() {
		// savePlaylist reuses the playlistLoader field, so the loader is left alone while SAVING;
		// otherwise a save would be cancelled midway.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader if it is still busy
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		// Clean up the expander
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// The expander is cancelled whatever the status.
			playlistExpander.cancel();
		}
		//
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Depending on the command, switch to an appropriate call.
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,	24 * 60 * 60 * 1000);
				// A missing or empty filename fails at once with ERROR_LOADING and no load
				// attempt.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
					// Cancellation takes precedence over any result: even a fully loaded playlist
					// is not stored in loadedPlaylist.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// broadcast that the playlist was not loaded
						Intent broadcastIntent =
							new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						// broadcast it
						Intent broadcastIntent =
							new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces loadedPlaylist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever a load, an expansion or setLoadedPlaylist left
				// here; with nothing stored, it fails with ERROR_EXPANDING.
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = basePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int fileIdRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleIdRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionIdRes =	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeIdRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Expand the playlist
					Playlist expandedPlaylist = null;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded, so a null filename can still ask for a
					// save; savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any work, so a cancel that came earlier stops expansion
					// without reading resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander is created for each request and seeded with the base
							// playlist's id, name, author, folder, description and artwork.
							playlistExpander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null) {
								// Expand the playlist
								String[] files = res.getStringArray(fileIdRes);
								String[] titles = res.getStringArray(titleIdRes);
								String[] descriptions = res.getStringArray(descriptionIdRes);
								String[] tracktypes = res.getStringArray(trackTypeIdRes);
								playlistExpander.author = basePlaylist.author;
								playlistExpander.storageKey = basePlaylist.folder;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.artwork = basePlaylist.artwork;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					// A cancel during expansion returns before anything is stored, broadcast as
					// expanded or saved.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Use the expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; loadedPlaylist is then replaced, so a later
						// SAVE writes the expanded list.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// broadcast it
							Intent broadcastIntent =
								new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the broadcast, moving the
						// status from EXPANDED to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; a null playlist or missing filename ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/** 
	 * Cancel playlist actions
	 * @param intent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
		// once instead of waiting behind the running request.
		if (intent != null && ACTION_CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
			cancelled = true;
			// Cancel the loader
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
			// Cancel the expander
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The cancel intent is still passed on to the queue below, where onHandleIntent does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** 
	 * Save the Playlist
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input fails before any loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			//
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				if (false) {
					throw new IOException();
				}
				playlistLoader.save(this, filename);
				// SAVED is set only after save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				// broadcast it
				Intent broadcastIntent =
					new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/** 
	 * Sets the PlaylistStatus
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcasts read this.status to report the new value.
		this.status = status;
		// Store the status in shared preferences
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
				// commit writes synchronously, so getStatus sees the new value before the next
				// step or broadcast.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// Receivers learn the cause only from EXTRA_STATUS, so callers set the status before
		// calling this.
		Intent broadcastIntent =
			new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out of the intent entirely.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
