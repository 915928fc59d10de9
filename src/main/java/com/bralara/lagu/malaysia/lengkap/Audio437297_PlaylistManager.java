/*
 * Runs playlist work one request at a time on the IntentService worker thread, chosen by the
 * intent action: load a playlist from a file, expand the current playlist with string-array
 * resources, or save it to a file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static helpers can read it from any component, and each
 * reports its result as a local broadcast. The static currentPlaylist links the steps: a
 * successful load or expand replaces it, and expand and save read it, so a load or
 * setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand on the main
 * thread, which sets flags the worker checks.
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

public class Audio437297_PlaylistManager extends IntentService {

	/**
	 * Key under which setStatus stores the status name and from which readStatus reads it back.
	 */
	private static final String KEY_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager";
	private static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.";
	/**
	 * These actions are dispatched in onHandleIntent, except ACTION_CANCEL, which takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * All result broadcasts share this base and are sent only through the local broadcaster.
	 */
	private static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String EXTRA_BASE = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * The most recently loaded or expanded playlist.  It is static so other components can read it
	 * through the static accessors of this class.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Sends the results of this service as local broadcasts.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only set to true by a cancel intent and never reset here, so it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	public Audio437297_PlaylistManager() {
		super("Audio437297_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above 0;
	 * an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio437297_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, or the read was cancelled or
	 * failed. The status is set in every case but a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long startTime = 0;
		long age = 0;
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;

		// Replacing the loader lets onStartCommand and onDestroy cancel the read that is in
		// progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before
					// startTime, age is 90000000 and the status is STALE; a timestamp after
					// startTime gives a negative age, which also counts as stale.
					age = (startTime - loader.timestamp);
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Playlist is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is fresh.
						playlist = loader.toPlaylist(this);
						// FRESH is set before the AudioService hand-off and before the caller
						// broadcasts the result.
						setStatus(PlaylistStatus.FRESH);

						// Hand the new playlist to the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					// A cancelled load sets no status here; onHandleIntent detects it through the
					// loader and reports CANCELLED_LOADING.
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// This catch must come before its superclass IOException, so that a missing file
				// is reported as NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it works without a reference to the service and returns
	 * UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/***
	 * Set the currentPlaylist reference belonging to this class.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to the error path; a successful
	 * save returns early, so the error code runs only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field while SAVING is set, and onDestroy skips cancelling the
			// loader in that state.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast PLAYLIST_SAVED result.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException; the error broadcast carries ERROR_SAVING
		// and the filename if it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The status is kept locally and in the shared preferences so that other components
		// can read it through readStatus().
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the new status is in the preferences before any
				// broadcast that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so every caller sets the error status before calling this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio437297_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus pmStatus = Audio437297_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here as well.
		return (pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pmStatus = Audio437297_PlaylistManager.readStatus(context);
		return (pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize the broadcaster object.
		this.broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; otherwise a running or pending loader is cancelled by
		// setting its state directly, and the expander through cancel().
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res = null;

		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String filename;

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When this extra is missing, the default of 86400000 ms (one day) is the maximum
				// age a loaded playlist may have.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, through the service flag, the loader
				// or the expander, so a cancelled load is never reported as loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Error or playlist not found.
					Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status that loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) tells
					// receivers why nothing was loaded.
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(outIntent);
				} else {
					// Broadcast the loaded playlist.
					if (playlist != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers can fetch the playlist
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(outIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the compact playlist via merging with resource arrays.
				setStatus(PlaylistStatus.EXPANDING);
				filesResId = 0;
				titlesResId = 0;
				descriptionsResId = 0;
				trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				// Reads the static playlist once, so the whole expansion works from one reference.
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;
					Playlist expandedPlaylist = null;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null && (res = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (expander != null) {
							String[] fileArray = res.getStringArray(filesResId);
							String[] titleArray = res.getStringArray(titlesResId);
							String[] descriptionArray = res.getStringArray(descriptionsResId);
							String[] trackTypeArray = res.getStringArray(trackTypesResId);
							// The folder, author and category of the compact playlist are carried
							// over to the expander before expand(...).build() creates the full
							// playlist.
							expander.storageKey = inputPlaylist.folder;
							expander.author = inputPlaylist.author;
							expander.category = inputPlaylist.category;
							expandedPlaylist =
									expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray)
											.build();
						}
					}
					// A cancel that arrives during expand is seen here through the expander and
					// takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the expanded playlist to the AudioService.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast the expanded playlist (but we still need to save it if there was a save request).
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast; an optional save runs after it, so
						// listeners see EXPANDED and then SAVING and SAVED or ERROR_SAVING.
						currentPlaylist = expandedPlaylist;
						outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(outIntent);

						// Save if requested.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the playlist.
				setStatus(PlaylistStatus.SAVING);
				// SAVING is set again inside savePlaylist when the arguments are valid; otherwise
				// it becomes ERROR_SAVING there.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore here as this is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy inside a load or expand, so
		// the flags set here can stop that work; stopSelf then leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed to the superclass and queued, and onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
