/*
 * Runs playlist loading, expanding and saving one intent at a time on the worker thread of an
 * IntentService, and reports progress two ways: a status persisted in SharedPreferences and local
 * broadcasts. onHandleIntent sends LOAD through loadPlaylist. EXPAND builds a new playlist from
 * resource string arrays with a PlaylistExpander and can chain into savePlaylist. SAVE writes the
 * static current playlist. Cancel requests are handled in onStartCommand on the main thread, which
 * sets the volatile fields that the worker checks after each step. Other components poll the
 * persisted status through readStatus and the is* helpers.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437443_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never reset, so any later LOAD or EXPAND handled by the
	 * same instance also reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio437443_PlaylistManager() {
		super("Audio437443_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which needs a positive value;
	 * without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio437443_PlaylistManager.class);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on the FRESH path; stale, cancelled, failed and missing files all
	 * give null with the status set to match. The loader is kept in the field so onStartCommand
	 * and onDestroy can cancel it while it runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file doesn't count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled during open, null is returned and the status stays
				// LOADING; if it failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: max age 86400000 and a timestamp 1000 ms old gives FRESH; a
					// timestamp 1000 ms in the future gives age -1000, which is treated as STALE.
					final long ageMillis = now - loader.timestamp;
					if ((maxAgeMillis > 0)
							&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * A missing key yields UNKNOWN; a stored string that is not a constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, and setStatus
		// must use the same name for the two to meet.
		SharedPreferences sp = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			ps = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return ps;
	}

	public static String getActionPrefix() {
		return "com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast, as does an IOException; only a successful save returns early with PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field while the status is SAVING keeps onDestroy from marking
			// this loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so another component calling readStatus right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		SharedPreferences.Editor edtr = null;
		if (sp != null) {
			edtr = sp.edit();
			if (edtr != null) {
				edtr.putString("STATUS", status.name());
				edtr.commit();
			}
		}
	}

	/**
	 * Carries the current status, so callers set the failure status first; that lets receivers
	 * tell a cancel from an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra(
				"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(
					"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both helpers read the persisted status, not the field, so they work from outside the service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone; a running or pending expander is cancelled
		// either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				final String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller gives no max age.
				final long maxAgeMillis = intent.getLongExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// Set before the filename check, so an empty name passes through LOADING before
				// ending as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				if (filename != null && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// An expander left over from an earlier EXPAND in this instance also counts if
					// it was cancelled.
					if (cancelled	|| (loader != null && loader.isCancelled())	|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcast = null;
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(
										"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
										filename);
								broadcast.putExtra(
										"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
									"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS",
									status.name());
							broadcast.putExtra(
									"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				boolean saveAfterExpand = false;
				// Snapshot of the static field, so a LOAD cannot swap the source midway through
				// the expand.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final int filesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
					// A missing filename still passes this test; savePlaylist then rejects the
					// null name and reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpand = intent.getBooleanExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Kept so the error broadcasts below can name the source even after the
					// playlist is replaced.
					String fromPlaylistId = sourcePlaylist.id;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's folder as its
								// storage key.
								expander.storageKey = sourcePlaylist.folder;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expanding, so a cancel that arrives mid-expand
					// reports CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, fromPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist. currentPlaylist switches to it
						// just after.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs on the same worker thread, so the status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, fromPlaylistId);
					}
				} else {
					// Reached when nothing has been loaded or expanded yet, so there is no
					// playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; with bad inputs it
				// moves on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
