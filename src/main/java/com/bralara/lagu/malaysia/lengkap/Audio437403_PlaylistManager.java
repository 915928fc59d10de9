/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the
 * isLoading/isSaving/isExpanding helpers. A successful load or expand puts its result in the
 * static currentPlaylist. Expand and save work on that playlist, so they need a prior load or a
 * setCurrentPlaylist call. Cancel intents are acted on in onStartCommand, on the main thread,
 * while the worker is still busy with the running request.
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

public class Audio437403_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; the service sets it only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.";
	}

	private static final String getActionLoad() {
		return getActionPrefix() + "action.LOAD";
	}

	private static final String getActionSave() {
		return getActionPrefix() + "action.SAVE";
	}

	private static final String getActionExpand() {
		return getActionPrefix() + "action.EXPAND";
	}

	private static final String getActionCancel() {
		return getActionPrefix() + "action.CANCEL";
	}

	static final String getExtraDescriptionsResId() {
		return getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	}

	static final String getExtraFilename() {
		return getExtraPrefix() + "FILENAME";
	}
	
	static final String getExtraMaxAge() {
		return getExtraPrefix() + "MAX_AGE_MILLISECS";
	}

	static final String getExtraFilesResId() {
		return getExtraPrefix() + "FILES_RES_ID";
	}

	static final String getExtraPlaylistId() {
		return getExtraPrefix() + "PLAYLIST_ID";
	}

	private static final String getExtraPrefix() {
		return "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
	}

	static final String getExtraStatus() {
		return getExtraPrefix() + "STATUS";
	}

	static final String getExtraTitlesResId() {
		return getExtraPrefix() + "TITLES_RES_ID";
	}

	static final String getExtraTrackTypesResId() {
		return getExtraPrefix() + "TRACK_TYPES_RES_ID";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * loads; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionLoad(), null, context,
				Audio437403_PlaylistManager.class);

		intent.putExtra(getExtraFilename(), filename);
		intent.putExtra(getExtraMaxAge(), 0L);

		return intent;
	}

	/**
	 * Null arguments are left out rather than sent as null extras; the status name lets receivers
	 * tell causes apart, e.g. NOT_FOUND from ERROR_LOADING.
	 */
	private void broadcastError(String extraFilename,
			String extraPlaylistId) {
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraStatus(), status.name());

		if (extraFilename != null) {
			intent.putExtra(getExtraFilename(), extraFilename);
		}

		if (extraPlaylistId != null) {
			intent.putExtra(getExtraPlaylistId(), extraPlaylistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they work from any ContextWrapper, even when no
	 * request is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status.equals(PlaylistStatus.LOADING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status.equals(PlaylistStatus.SAVING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds stale data, and the
	 * status tells which of these happened; only the FRESH path builds a playlist and hands it to
	 * AudioService. The loader is kept in a field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String extraFilename,
			long maxAgeMilisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request and
				// leaves out the time spent reading.
				long currentTime = System.currentTimeMillis();
				loader.load(this, extraFilename);

				// A cancelled loader returns null and leaves the status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (loader.isCancelled() ) {
					// background task cancelled
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With a max age of 86400000 and a timestamp two days old, the age is
					// 172800000, which is above the maximum, so the status becomes STALE and null
					// is returned; a timestamp in the future gives a negative age and also counts
					// as stale.
					long ageMilisecs = currentTime - loader.timestamp;
					boolean tooOld = maxAgeMilisecs > 0
							&& (ageMilisecs < 0 || ageMilisecs > maxAgeMilisecs);

					if (tooOld) {
						updateStatus(PlaylistStatus.STALE);
					}

					if (!tooOld) {
						playlist = loader.toPlaylist(this);

						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		SharedPreferences preferences = getSharedPreferences(
				"com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager",
				Context.MODE_PRIVATE);

		// Without a stored key the result stays UNKNOWN.
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public Audio437403_PlaylistManager() {
		super("Audio437403_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The same loader field is used for saving, so it is left alone while the status is SAVING
		// and a write in progress is not cancelled when the service is destroyed.
		if (!status.equals(PlaylistStatus.SAVING) && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

			if (getActionLoad().equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String extraFilename = intent
						.getStringExtra(getExtraFilename());
				// defaults to one day
				long maxAgeMilisecs = intent.getLongExtra(getExtraMaxAge(),
						86400000L);

				// Both null and empty filenames end here, with ERROR_LOADING and no load attempt.
				if (extraFilename == null || "".equals(extraFilename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(extraFilename, null);
				} else {
					playlist = loadPlaylist(extraFilename, maxAgeMilisecs);

					// Checked before the null test, because a cancelled load also returns null and
					// would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(extraFilename, null);
					} else if (playlist == null) {
						// The status extra carries STALE, NOT_FOUND or ERROR_LOADING, whichever
						// loadPlaylist set.
						Intent failureIntent = new Intent();

						failureIntent
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failureIntent
								.putExtra(getExtraStatus(), status.name());
						failureIntent
								.putExtra(getExtraFilename(), extraFilename);
						broadcaster.sendBroadcast(failureIntent);
					} else {
						if (playlist != null) {
							Intent successIntent = new Intent();

							successIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							successIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							successIntent
									.putExtra(getExtraFilename(), extraFilename);
							successIntent.putExtra(getExtraPlaylistId(),
									playlist.id);
							broadcaster.sendBroadcast(successIntent);
						}
					}
				}
			} else if (getActionExpand().equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expandThis = getCurrentPlaylist();
				Playlist playlist = null;
				boolean savePlaylistAfterExpanding = false;

				if (expandThis == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = expandThis.id;
					// Missing resource-id extras default to 0 and are passed to getStringArray as
					// they are.
					int filesResId = intent.getIntExtra(getExtraFilesResId(),
							0);
					int titlesResId = intent.getIntExtra(getExtraTitlesResId(),
							0);
					int descriptionsResId = intent.getIntExtra(
							getExtraDescriptionsResId(), 0);
					int trackTypesResId = intent.getIntExtra(
							getExtraTrackTypesResId(), 0);
					String extraFilename = intent
							.getStringExtra(getExtraFilename());

					// A null filename passes this test, because "".equals(null) is false; with the
					// flag set, savePlaylist then reports ERROR_SAVING.
					if (!"".equals(extraFilename)
							&& intent
									.getBooleanExtra(
											"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false)) {
						savePlaylistAfterExpanding = true;
					}

					// Returns before any work, with the current playlist's id in the error
					// broadcast.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandThis.id);
						return;
					} else {
						if (expandThis == null) {
						} else {
							Resources res = getResources();

							if (res == null) {
							} else {
								expander = new Playlist.PlaylistExpander(
										expandThis.id,
										expandThis.name);

								if (expander == null) {
								} else {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									// The new playlist takes author, category, folder (as
									// storageKey) and artwork from the current one, along with its
									// id and name, and gets its tracks from the four arrays.
									expander.author = expandThis.author;
									expander.category = expandThis.category;
									expander.storageKey = expandThis.folder;
									expander.artwork = expandThis.artwork;
									playlist = expander.expand(
											files, titles,
											descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancelled expander wins over a null result, so cancellation is reported as
					// CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent successIntent = new Intent();

							successIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							successIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							successIntent.putExtra(getExtraPlaylistId(),
									playlist.id);
							broadcaster.sendBroadcast(successIntent);
						}

						// Runs after the expanded broadcast, so the save result comes as a
						// separate PLAYLIST_SAVED or error broadcast.
						if (savePlaylistAfterExpanding) {
							savePlaylist(playlist, extraFilename);
						}
					}
				}
			} else if (getActionSave().equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(getExtraFilename()));
			} else if (getActionCancel().equals(action)) {
				// ignore, onStartCommand handles this case
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so it can reach the
		// loader or expander that the worker is running now; the cancel intent still goes to
		// super, is queued, and is then ignored in onHandleIntent.
		if (intent != null && getActionCancel().equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlistToSave, String extraFilename) {
		// Any of the three missing inputs gives ERROR_SAVING with no write attempt.
		if (playlistToSave == null || extraFilename == null || "".equals(extraFilename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(extraFilename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field used by loads; onDestroy leaves it running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader == null) {
			} else {
				try {
					loader.save(this, extraFilename);
					updateStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(getExtraFilename(), extraFilename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();

					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(extraFilename, null);
				}
			}
		}
	}

	/**
	 * Lets other components set the playlist that the next expand or save request works on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio437403_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
