/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting each
 * outcome through local broadcasts and mirroring its current PlaylistStatus into shared
 * preferences so other components can poll it through readStatus and the is* helpers. LOAD reads a
 * file through Playlist.PlaylistLoader, drops it if it is older than the allowed age, and keeps
 * the result in a static field. EXPAND and SAVE both work on that static playlist, so a successful
 * LOAD must come first. CANCEL is acted on in onStartCommand on the main thread, where it sets a
 * flag and cancels whichever loader or expander is current.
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

public class Audio437357_PlaylistManager extends IntentService {

	// actions
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";

	// extras
	private static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";

	// broadcast messages
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	// shared prefs
	private static final String PREFS_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437357.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Every action and broadcast name is this prefix plus its short constant, so senders and
	 * receivers must build names the same way.
	 */
	public static String getActionPrefix() { return "com.bralara.lagu.malaysia.lengkap.Audio437357.PlaylistManager."; }

	/**
	 * Written only through setStatus, which also persists it; broadcasts copy this field's name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so a broadcast receiver can fetch the result through getLoadedPlaylist after the
	 * worker thread has moved on; EXPAND and SAVE read it as their input.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Held in fields rather than locals so onStartCommand and onDestroy can cancel work that
	 * onHandleIntent is still running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				getActionPrefix() + ACTION_LOAD,
				null, context, Audio437357_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, because its freshness test
		// passes whenever maxAgeMillisecs <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The stored string always comes from setStatus writing status.name(), so valueOf maps it back
	 * to the same constant; with no stored key the result stays UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;    // default to unknown, if anything goes wrong
		String key = PREFS_KEY_STATUS;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(key)) {
			status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading because expansion reads the loaded playlist and produces a new
	 * one.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving too, since an EXPAND intent can end with savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio437357_PlaylistManager() {
		super("Audio437357_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * savePlaylist reuses the loader field, so the loader is cancelled only when no save is under
	 * way; the expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		// allow saving to complete normally
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			// Checked here because onStartCommand runs on the main thread at once, while
			// onHandleIntent may still be busy with an earlier intent that this cancel needs to
			// stop.
			if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist p = null;
		String filename = null;
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 86400000 ms (24 h) only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // default 24 hours

				// handle missing filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				p = loadPlaylist(filename, maxAgeMillisecs);
				
				// handle cancellation
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// handle no load
				if(p == null) {
					Intent bCast = new Intent();
					bCast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
					bCast.addCategory(Intent.CATEGORY_DEFAULT);
					bCast.putExtra(EXTRA_STATUS, status.name());
					bCast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bCast);
					return;
				}
				
				// handle loaded: broadcast message
				if(p != null) {
					Intent bCast = new Intent();
					bCast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
					bCast.addCategory(Intent.CATEGORY_DEFAULT);
					// save as static, so BROADCAST receiver can retrieve from PlaylistManager
					loadedPlaylist = p;
					bCast.putExtra(EXTRA_FILENAME, filename);
					bCast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(bCast);
					return;
				}
			}
			else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				// only expand the Playlist that was loaded
				// calls save if requested
				setStatus(PlaylistStatus.EXPANDING);
				// If no LOAD has succeeded in this process, p is null and the intent ends with
				// ERROR_EXPANDING.
				p = loadedPlaylist;
				Playlist original = p;
				String playlistId = null;
				if (p != null) {
					playlistId = p.id;
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename disables saving; a null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else {
						// expandPlaylist returns a new Playlist, so original still holds the
						// loaded one.
						p = expandPlaylist(p, titlesResId, descriptionsResId, filesResId, trackTypesResId);
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded copy, not the playlist as it was
						// before expansion.
						AudioService.onPlaylistExpanded(p);
					}
	
					// handle expansion done: broadcast message
					if(p != null) {
						Intent bCast = new Intent();
						bCast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
						bCast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the static playlist means a later SAVE writes the expanded
						// version.
						loadedPlaylist = p;   // in case nothing else loaded
						bCast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(bCast);
						// The save runs synchronously on this worker thread, so status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(p, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				p = loadedPlaylist;
				savePlaylist(p, filename);
			}
		}
	}

	/**
	 * Builds a fresh expander from the playlist's id and name, copies its metadata with folder
	 * becoming storageKey, and fills tracks from four parallel string-array resources. Returns
	 * null when p or the resources are null. The expander is stored in the field before expand
	 * runs, so a cancel can reach it mid-expansion.
	 */
	private Playlist expandPlaylist(Playlist p, int titlesResId, int descriptionsResId, int filesResId, int trackTypesResId) {
		Playlist pExpanded = null;
		if (p != null) {
			Resources r = getResources();
			if (r != null) {
				expander = new Playlist.PlaylistExpander(p.id, p.name);
				if (expander != null) {
					String[] files = r.getStringArray(filesResId);
					String[] titles = r.getStringArray(titlesResId);
					String[] descriptions = r.getStringArray(descriptionsResId);
					String[] trackTypes = r.getStringArray(trackTypesResId);
					expander.description = p.description;
					expander.category = p.category;
					expander.author = p.author;
					expander.artwork = p.artwork;
					expander.storageKey = p.folder;
					pExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return pExpanded;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so age is measured from the file's timestamp to the start of
				// loading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// handle cancellation or error
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load returns null without changing status; onHandleIntent then
					// sees loader.isCancelled and sets CANCELLED_LOADING.
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// handle loaded
				long age = now - loader.timestamp;
				// With maxAgeMillisecs 86400000, a timestamp two hours old gives age 7200000 and
				// counts as fresh, while one thirty hours old is stale; a timestamp in the future
				// makes age negative and stale unless maxAgeMillisecs <= 0.
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					p = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
				else {
					setStatus(PlaylistStatus.STALE);
					// p remains null  --> do not use stale playlist!
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Replaces the loader field with one wrapping p; onDestroy spares it while status is SAVING. A
	 * missing playlist or filename reports ERROR_SAVING before any file work.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent bCast = new Intent();
				bCast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
				bCast.addCategory(Intent.CATEGORY_DEFAULT);
				bCast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bCast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when save threw IOException, since the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before persisting so any broadcast sent next carries the new status; commit
	 * writes synchronously, so readStatus in other components sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String key = PREFS_KEY_STATUS;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status; filename and playlist id are added only when known, so
	 * receivers must tolerate either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bCast = new Intent();
		bCast.setAction(getActionPrefix() + BROADCAST_ERROR);
		bCast.addCategory(Intent.CATEGORY_DEFAULT);
		bCast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bCast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bCast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bCast);
	}

}
