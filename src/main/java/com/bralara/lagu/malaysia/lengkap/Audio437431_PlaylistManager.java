/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll progress through readStatus and the static helpers without an instance. A loaded or
 * expanded playlist is kept in a static field reached through getCurrentPlaylist and
 * setCurrentPlaylist, and expanding reads that field, so it needs a prior load or set. Cancel
 * requests are handled in onStartCommand on the main thread, raising flags that the handler checks
 * after each long step.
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

public class Audio437431_PlaylistManager extends IntentService {
	
	/**
	 * Held in a field so onStartCommand and onDestroy, which run on the main thread, can mark the
	 * running load or save as cancelled; volatile because it is written and read on different
	 * threads.
	 */
	private volatile Playlist.PlaylistLoader worker;
	private volatile Playlist.PlaylistExpander expander;
	private static final String PFX = "com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.";
	
	private static final String ACTION_LOAD = PFX + "action.LOAD";
	private static final String ACTION_EXPAND = PFX + "action.EXPAND";
	private static final String ACTION_SAVE = PFX + "action.SAVE";
	private static final String ACTION_CANCEL = PFX + "action.CANCEL";
	
	private static final String EXTRA_PFX = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PFX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PFX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PFX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PFX + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_PFX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + "PLAYLIST_ID";
	
	private static final String BC_PFX = PFX + "broadcast.";
	
	private static final String ACTION_BC_PLAYLIST_LOADED = BC_PFX + "PLAYLIST_LOADED";
	private static final String ACTION_BC_PLAYLIST_NOT_LOADED = BC_PFX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BC_PLAYLIST_EXPANDED = BC_PFX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BC_PLAYLIST_SAVED = BC_PFX + "PLAYLIST_SAVED";
	private static final String ACTION_BC_ERROR = BC_PFX + "ERROR";
	
	/**
	 * Mirrors the last value passed to setStatus, and is what error and not-loaded broadcasts
	 * report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set to true, by a cancel request, and never reset, so any later load or expand handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist accepts any age when the
	 * limit is zero or less.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio437431_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}

	public Audio437431_PlaylistManager() {
		super("Audio437431_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left as it was, normally LOADING; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		worker = new Playlist.PlaylistLoader();
		if (worker == null) return result;
		try {
			// The clock is read before loading, so time spent reading the file does not count
			// toward the playlist's age.
			long localTimeMillisecs = System.currentTimeMillis();
			worker.load(this, filename);
			if (worker.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (worker.isCancelled() || worker.hasFailed()) return result;
			// Example with a limit of 86400000: saved 2 hours ago gives an age of 7200000 and the
			// playlist is accepted; saved 2 days ago gives 172800000 and the status becomes STALE.
			long ageMillisecs = localTimeMillisecs - worker.timestamp;
			// A positive max age rejects playlists saved too long ago or with a future timestamp.
			if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
				result = worker.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			} else setStatus(PlaylistStatus.STALE);
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	/**
	 * Reads the same preferences file that setStatus writes; UNKNOWN when nothing was stored yet,
	 * and valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix() {
		return PFX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio437431_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty filename, or no playlist, ends at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist current, String filename) {
		if (current == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in worker like a load, though onDestroy does not cancel it while the status is
		// SAVING.
		worker = new Playlist.PlaylistLoader(current);
		if (worker == null) return;
		try {
			worker.save(this, filename);
			// SAVED is stored before the broadcast, so receivers that call readStatus see it.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(Audio437431_PlaylistManager.ACTION_BC_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio437431_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is on disk before the next step of the
	 * handler runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, letting receivers tell a failed step from a cancelled one;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio437431_PlaylistManager.ACTION_BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio437431_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(Audio437431_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(Audio437431_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * holding a context.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (Audio437431_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio437431_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio437431_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running or pending load is marked cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (worker != null) {
				if (worker.isRunning() || worker.isPending()) worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (Audio437431_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so a null or empty name moves it
				// straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day, 86400000 ms; buildLoadIntent always
				// sends 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins even if a playlist was loaded; a cancelled state on either
				// helper counts.
				if (cancelled || (worker != null && worker.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent returnIntent = new Intent();
						returnIntent.setAction(Audio437431_PlaylistManager.ACTION_BC_PLAYLIST_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						returnIntent.putExtra(Audio437431_PlaylistManager.EXTRA_FILENAME, filename);
						returnIntent.putExtra(Audio437431_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(returnIntent);
					}
				} else {
					Intent returnIntent = new Intent();
					returnIntent.setAction(Audio437431_PlaylistManager.ACTION_BC_PLAYLIST_NOT_LOADED);
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING.
					returnIntent.putExtra(Audio437431_PlaylistManager.EXTRA_STATUS, status.name());
					returnIntent.putExtra(Audio437431_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(returnIntent);
				}
			} else if (Audio437431_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// playlist midway.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.id;
				// A missing resource id extra gives 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four ids must be sent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; the later save then ends with ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					if (current != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander starts from the current playlist's id, name and
							// metadata and takes its tracks from the four resource arrays.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = current.description;
								expander.author = current.author;
								expander.artwork = current.artwork;
								expander.category = current.category;
								expander.storageKey = current.folder;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel may arrive while expand runs, so it is checked afterwards before any
				// result is published.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// EXPANDED is stored and AudioService told before the broadcast, and the
					// static playlist is replaced so receivers see it.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent returnIntent = new Intent();
						returnIntent.setAction(Audio437431_PlaylistManager.ACTION_BC_PLAYLIST_EXPANDED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						returnIntent.putExtra(Audio437431_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(returnIntent);
					}
					// The optional save then moves the status on to SAVED or ERROR_SAVING.
					if (save) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Audio437431_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Stored here so the status reads as SAVING as soon as the request is handled;
				// savePlaylist may then replace it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (Audio437431_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// The cancel already took effect in onStartCommand; the queued intent has nothing
				// left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while the handler may be busy, so it raises the flag,
			// cancels both helpers and stops the service, which leads to onDestroy.
			if (Audio437431_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (worker != null) worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on so the base class queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
