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

/**
 * Intent Service for loading, expanding and saving playlists in the background while keeping the current playlist.
 * The last status is also persisted to shared preferences so it can be read by other components.
 */
public class Audio437315_PlaylistManager extends IntentService {

	/** 
	 * Current playlist - static so it can be read and set through the static accessors
	 */
	private static Playlist currentPlaylist;
	
	/** 
	 * The status of the last operation
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** 
	 * Loader (or saver) currently in progress. Keep reference to cancel it (onDestroy / CANCEL)
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/** 
	 * Expander currently in progress. Keep reference to cancel it (onDestroy / CANCEL)
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by onStartCommand when handling a CANCEL Intent.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Created in onCreate; every result and error goes out through it, so only receivers in this
	 * app's process get them.
	 */
	private LocalBroadcastManager broadcastManager;

	/** 
	 * Create the Audio437315_PlaylistManager. The name identifies the worker thread.
	 */
	public Audio437315_PlaylistManager() {
		super("Audio437315_PlaylistManager");
	}
	

	/**
	 * Create intent for LOAD action with default parameters 
	 * @param context	Context being created from
	 * @param filename	File to load the playlist from
	 * @return			Intent with default extras
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent serviceIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.LOAD",
				null, context, Audio437315_PlaylistManager.class);
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 accepts the saved playlist whatever its age
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS"
				, 0L);
		return serviceIntent;
	}
	
	/**
	 * Saves to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING plus an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);	
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent); 
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		// Reached both when the inputs are rejected and after a caught IOException.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    /**
     * Set the status and persist it to shared preferences so it can be read by other components.
     */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(
				"com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
			    editor.putString("STATUS", status.name());
			    // commit() writes synchronously, so a readStatus call made right after already
			    // sees the new value; it blocks only the worker thread that calls it.
			    editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. Enum names are stored, so renaming a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException for a value saved under
	 * the old name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				"com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Common start of the action and broadcast names, trailing dot included; extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.";
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio437315_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Broadcast an error with the current status and the given filename / playlist id, if any
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read here, so callers must call updateStatus before broadcastError.
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}


	/**
	 * EXPANDING answers true here as well.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also answers true; an EXPAND request may go on to save its result.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// Stop work still in progress, but never interrupt a save
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// onHandleIntent runs on the single worker thread, one Intent at a time, so LOAD, EXPAND
		// and SAVE never overlap; CANCEL is acted on earlier, in onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
				// passes 0 to accept any age.
				final long maxAgeMillis = intent.getLongExtra(
						"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename.toString(), maxAgeMillis);
					// A cancel can land while loadPlaylist runs, so the flag and both workers are
					// checked again before anything is published.
					if (!cancelled && (loader == null 
							|| !loader.isCancelled()) && 
						(expander == null 
							|| !expander.isCancelled())) {
						if (playlist == null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(
									"com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
							// or FRESH if load() returned null.
							loadedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS",
									status.name());
							loadedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(
									"com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast so receivers calling getCurrentPlaylist
							// already get the loaded playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
									filename);
							loadedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// The local copy keeps one playlist for the whole expand, even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist currentPlaylistExpander = currentPlaylist;
				
				if (currentPlaylistExpander != null) {
					final String playlistId = currentPlaylistExpander.id;
					// Each of the four ids must name a string array; a missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
							"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this test and
					// then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					// Don't expand if cancelled since the Intent was sent
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistExpander.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylistExpander.id, 
									currentPlaylistExpander.name);
							if (expander != null) {
								final String[] fileNamePrefixes = resources.getStringArray(filesResId);
								final String[] names = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.storageKey = currentPlaylistExpander.folder;
								playlist = expander.expand(fileNamePrefixes, names, descriptions, trackTypes).build();
							}
						}
					}
				
					// Checked first, so a cancel that arrived during expand() wins over a result.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);

						Intent expandedIntent = new Intent();
						expandedIntent.setAction(
								"com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast so receivers see the expanded playlist.
						currentPlaylist = playlist;
						expandedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						
						// The save runs after PLAYLIST_EXPANDED is sent, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast has neither a filename nor an
					// id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");

				// Saves the static currentPlaylist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Cancel loading/expanding currently in progress when a CANCEL Intent arrives.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags , final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.CANCEL".equals(action)) {
				// The loader/expander may not exist yet, so the flag is checked once they are done
				cancelled = true; 
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy, which also cancels any work still running.
				stopSelf();
			}
		}
		
		// super still queues every Intent, CANCEL included, and onHandleIntent does nothing for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Load the saved playlist from the given file unless it is older than maxAgeMillis (when positive)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus failedStatus;
			try {
				// Taken before prepare(), so the age counts from when loading began.
				final long timeCreateInMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: saved at 1000 and started at 5000 gives an age of 4000. With
					// maxAgeMillis 3000 this is STALE, and with 0 it loads.
					final long ageMillis = timeCreateInMillis - loader.timestamp;
					// a saved time in the future or beyond the maximum age makes the playlist stale
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// Reached when prepare() reports cancellation or an error; an error sets
				// ERROR_LOADING, a cancel leaves the status unchanged, and null is returned.
				if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one.
				failedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				failedStatus = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(failedStatus);
		}
		return playlist;
	}

	
}
