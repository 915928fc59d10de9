/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a field and in SharedPreferences under "STATUS", so the static helpers can query progress from
 * outside the service. The static currentPlaylist links the actions: a successful LOAD sets it,
 * EXPAND reads it as its source and replaces it, and SAVE writes it out. CANCEL acts in
 * onStartCommand instead of waiting in the queue, flagging the loader or expander held in the
 * volatile fields.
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

public class Audio437415_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix; extras use EXTRA_PREFIX, which lacks the
	 * "Audio437415." segment, so extra keys never equal action names.
	 */
	public static final String ACTION_PREFIX =
		"com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Static so the playlist outlives a service instance that is destroyed once its queue empties;
	 * only replaced after a LOAD or EXPAND that succeeded and was not cancelled.
	 */
	private static Playlist currentPlaylist; 

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; the persisted copy is what getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the in-flight load or save, so cancellation and onDestroy can mark it cancelled; a
	 * later save replaces the loader from an earlier load.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here clears this flag, so once a CANCEL arrives every later intent this instance
	 * handles sees it.
	 */
	private volatile boolean cancelled;


	private LocalBroadcastManager broadcastManager;
	
	public Audio437415_PlaylistManager() {
		super("Audio437415_PlaylistManager");
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status was stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
			context.getSharedPreferences(
									"com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager",
									Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			ps = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                  PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
	
	/**
	 * EXPANDING also counts as loading, so callers see one busy state across a load followed by an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus ps = getStatus(context);
		if (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus ps = getStatus(context);
		if (ps == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus ps = getStatus(context);
		if (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns null unless the file opened and is fresh enough. Status ends as FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING; if open is cancelled, it stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Load playlist file
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
					// Taken before load so the read time does not count toward the file's age.
					long timeNow = System.currentTimeMillis();
					fileHandler.load(this, filename);
					if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
						// Check if the file's too old
						long lastModifiedTime = fileHandler.timestamp;
						long elapsedSinceModified = timeNow - lastModifiedTime;
						// A maxAge of 0 or less accepts any age; a timestamp in the future gives a
						// negative elapsed time and counts as stale. Example: maxAge 86400000 and
						// a file modified two hours ago gives 7200000, within the limit, so FRESH.
						if (maxAgeMillisecs <= 0 ||
								(elapsedSinceModified >= 0 &&
									elapsedSinceModified <= maxAgeMillisecs)) {
							playlist = fileHandler.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService hears of the playlist here, before onHandleIntent sets
							// currentPlaylist and broadcasts.
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}				
					else if (fileHandler.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save current playlist to file
			setStatus(PlaylistStatus.SAVING);

			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent eventIntent = new Intent();
					eventIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					eventIntent.addCategory(Intent.CATEGORY_DEFAULT);					
					eventIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(eventIntent);

					// Returning skips the error path below, which every failed branch reaches.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();	
				}
			}
		}

		// If you got here, the playlist can't have been saved properly
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status name, so callers must set the failure status first; null filename
	 * or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistid) {
		// Broadcast an error intent
		Intent eventIntent = new Intent();
		eventIntent.setAction(BROADCAST_ERROR);
		eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
		eventIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			eventIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		}
		broadcastManager.sendBroadcast(eventIntent);	
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences preferences =
			this.getSharedPreferences(
				"com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Passes a max age of 0, which disables the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                                                   Audio437415_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =
			LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running or pending load is marked cancelled
		// instead.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null &&
					(fileHandler.isRunning() || fileHandler.isPending())) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than 86400000 ms, which is 24 hours, is reported
				// STALE.
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// An expander cancelled during an earlier EXPAND on this instance also makes
					// this load report CANCELLED_LOADING.
					if (!cancelled &&
							(fileHandler == null || !fileHandler.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast an event informing clients that
							// the playlist was loaded
							if (playlist != null) {
								Intent eventIntent = new Intent();
								eventIntent.setAction(
										BROADCAST_PLAYLIST_LOADED);
								eventIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								eventIntent.putExtra(EXTRA_FILENAME, filename);
								eventIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(eventIntent);
							}
						}
						else {
							// The playlist wasn't loaded for some reason
							// Make sure the reason is broadcast
							Intent eventIntent = new Intent();
							eventIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							eventIntent.addCategory(Intent.CATEGORY_DEFAULT);					
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							eventIntent.putExtra(EXTRA_STATUS, status.name());
							eventIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(eventIntent);							
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a source from an earlier LOAD or from setCurrentPlaylist; without
				// one it fails below with ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied: the default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
	                // Only an empty filename turns saving off; a null filename still saves and
	                // ends in ERROR_SAVING.
	                if ("".equals(filename)) {
	                    saveAfterExpanding = false;
	                }
					
					Playlist playlist = null;
					// Checked before building the expander, so a CANCEL that arrived earlier skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						Resources r = this.getResources();
						if (r != null) {
							// Expand playlist resources
							expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files =
									r.getStringArray(fileResId);
								String[] titles =
									r.getStringArray(titleResId);
								String[] descriptions =
									r.getStringArray(descriptionResId);
								String[] trackTypes =
									r.getStringArray(trackTypeResId);
								// The expanded playlist keeps the source's metadata; the source
								// folder becomes the expander's storageKey.
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.storageKey = sourcePlaylist.folder;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Rechecked after expanding because a CANCEL in onStartCommand can reach the
					// expander while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, which currentPlaylist also
							// becomes.
							AudioService.onPlaylistExpanded(playlist);
							// Broadcast an event informing clients that
							// the playlist was expanded
							if (playlist != null) {
								Intent eventIntent = new Intent();
								eventIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(eventIntent);
							}
							// Status then moves from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING, and the EXPANDED broadcast goes out before the SAVED
							// one.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);	
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// With no source playlist the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist or a missing filename ends as ERROR_SAVING in
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL can reach the operation the
	 * worker thread is busy with; the intent is still queued by super, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags,
                                  final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
