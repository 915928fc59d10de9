/*
 * A background service that loads, expands and saves one shared playlist, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks its work from the
 * intent action. LOAD reads a file through a loader, EXPAND builds a larger playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so other components can check
 * progress through the static readStatus helpers. Cancellation is handled in onStartCommand, which
 * runs on the main thread, so it can flag the running loader or expander while onHandleIntent is
 * busy.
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

public class Audio437420_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance and hands a playlist from one request to
	 * the next. It is set by a successful LOAD or EXPAND, or by setCurrentPlaylist, and read by
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread in onHandleIntent writes it while onStartCommand and
	 * onDestroy on the main thread read it and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so once set it holds for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				readStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving-or-expanding in the next method, so
		// both checks can be true at once.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled; status records which.
	 * A cancelled load leaves status unchanged. A maxAge of 0 or less disables the age
	 * check. A timestamp later than now gives a negative age, which counts as stale. For example,
	 * with a max age of 86400000 a file stamped two days ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so slow file access does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0L || (age >= 0L && age <=  maxAgeMilliSecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (IOException e) {
				if (e instanceof FileNotFoundException) {
					// A missing file gets its own status and prints no stack trace, unlike other
					// read errors.
					setStatus(PlaylistStatus.NOT_FOUND);
				} else {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		return playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.action.LOAD");
		intent.setClass(context, Audio437420_PlaylistManager.class);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so loads started through this intent
		// accept a file of any age. A LOAD intent without this extra uses one day instead.
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		// Every action and broadcast name in this class starts with this prefix.
		return "com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.";
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel targets this save. onDestroy leaves
			// the loader alone while status is SAVING so the write can finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
				// PLAYLIST_SAVED goes out only after save returns without an IOException.
				broadcaster.sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so a readStatus call made just
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status value is read when this method runs, so callers set the failure status first.
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public Audio437420_PlaylistManager() {
		super("Audio437420_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts depend on this; IntentService calls onCreate before it delivers any intent to
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only the loader is spared during SAVING; a running or pending expander is still
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded even when the filename check below fails straight away.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMilliSecs = intent.getLongExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked only after the load returns. The expander may still
					// be left from an earlier EXPAND on this instance, and a cancelled one makes
					// this load report CANCELLED_LOADING as well.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							
							if (playlist != null) {
								Intent outIntent = new Intent();
								outIntent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_LOADED");
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on success; a failed or
								// stale load keeps the previous one.
								currentPlaylist = playlist;
								outIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
								outIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(outIntent);
							}
							
						} else {
							Intent outIntent = new Intent();
							outIntent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							outIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
							outIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(outIntent);
						}
						return;
					}
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left in
				// the shared field.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId;
					playlistId = playlist.id;
					// Each missing id defaults to 0, and getStringArray raises
					// Resources.NotFoundException for 0, which is not caught here, so callers must
					// send all four ids.
					int filesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String saveToFileName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
					// A null filename is not equal to "", so a null name with the flag set still
					// gives true. savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveToFileName) && intent.getBooleanExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					if (!cancelled) {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {

									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// The expander receives only the id and name in its
									// constructor, so folder, author and artwork are copied over
									// by hand.
									expander.storageKey = playlist.folder;
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();;
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// A cancel that arrives during expand shows up only here, after expand and
					// build have returned.
					if ((expander != null && expander.isCancelled())) { //CANCELLED EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {

						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the broadcast, and
							// the shared field is replaced just after.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent outIntent = new Intent();
								outIntent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								outIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(outIntent);
							}
							
							// The save runs after PLAYLIST_EXPANDED is sent, so status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveToFileName);
							}
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						return;
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, but only when its arguments are valid. Setting
				// it here first marks the request even when the arguments are rejected.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
			}

			else if ("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL does its work in onStartCommand; by the time it reaches the queue there
				// is nothing left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while onHandleIntent may still be running on the
				// worker thread. That is why the flag and the loader and expander fields are
				// volatile.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again. The
				// CANCEL intent is still passed to super, which queues it like any other.
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
