/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and keeps the
 * result in a static field that other components read. LOAD reads a file and sets that field.
 * EXPAND builds a new playlist from the current one plus four string-array resources, and can
 * chain into a save. SAVE writes the current playlist. Each outcome goes out as a local broadcast,
 * and each status change is also committed to SharedPreferences so getStatus can poll it. CANCEL
 * is handled in onStartCommand on the main thread, which sets flags on the volatile loader and
 * expander that the worker checks after its work returns.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bralara.lagu.malaysia.lengkap.Playlist.PlaylistExpander;
import com.bralara.lagu.malaysia.lengkap.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves the current {@link Playlist}, reporting the results
 * as local broadcasts and persisting its status in SharedPreferences.
 */
public class Audio437291_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; it is set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these objects on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the status; getStatus reads the preferences copy, which setStatus writes
	 * at the same time.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, which the framework runs before any intent reaches this service.
	 */
	private LocalBroadcastManager broadcastManager = null;

	public Audio437291_PlaylistManager() {
		super("Audio437291_PlaylistManager");
	}

    /**
	 * If this service is killed, make sure we tell it to stop loading files (if it is)
	 */
	@Override
	public void onDestroy() {
		// A SAVING status protects the loader, which then holds the playlist being written, so
		// destroying the service does not cancel a save.
		if ( status != PlaylistStatus.SAVING && (loader != null && (loader.isRunning() || loader.isPending() )) ) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist; the 24-hour
	 * default applies only to LOAD intents that lack this extra.
	 */
	static Intent createLoadIntent(
			Context context,
			String fileName ) {

		final Intent intent = new Intent(
				"com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.action.LOAD",
				null,
				context,
				Audio437291_PlaylistManager.class );

		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(0));

		return intent;
	}

	/**
	 * Returns the loaded playlist or null, and records the outcome as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxMillisecs) {
		Playlist newPlaylist = null;
		loader = new PlaylistLoader();
		if ( loader != null ) {
			try {
				// Taken before the load so that the time spent reading does not count towards the
				// playlist's age.
				long timeNow = System.currentTimeMillis();
				this.loader.load(this, fileName);
				// Returns null; a failure sets ERROR_LOADING, while a cancel leaves the caller's
				// LOADING status until the caller decides.
				if ( loader.isCancelled() || loader.hasFailed() ) {
					if ( !loader.isCancelled() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
					return newPlaylist;
				}

				// a positive maximum age rejects playlists older than that (or dated in the future)
				if ( maxMillisecs > 0 ) {
					// With maxMillisecs 86_400_000 and a timestamp 90_000_000 ms old, the age
					// exceeds the limit, so the result is STALE and null.
					long playlistAge = timeNow - loader.timestamp;
					if ( playlistAge < 0 || playlistAge > maxMillisecs ) {
						setStatus( PlaylistStatus.STALE );
						return null;
					}
				}

				newPlaylist = this.loader.toPlaylist(this);

				setStatus( PlaylistStatus.FRESH );
				// AudioService hears of the new playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts LOADED.
				AudioService.onPlaylistLoaded(newPlaylist);
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}

		}
		return newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING with
	 * an ERROR broadcast, the same as an IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		boolean saved = false;
		if ( playlistToSave != null && fileName!=null && !"".equals(fileName) ) {
			setStatus( PlaylistStatus.SAVING );
			// The loader is replaced by one that wraps the playlist; the SAVING status set just
			// before it keeps onDestroy from cancelling it.
			loader = new PlaylistLoader(playlistToSave);
			if ( loader != null ) {
				try {
					loader.save(this, fileName);
					setStatus( PlaylistStatus.SAVED );
                    Intent savedIntent = new Intent();
                    savedIntent.setAction( "com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                	savedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// saved becomes true only after the SAVED broadcast, so every failure path, whether a
		// rejected argument or an IOException, reaches this branch.
		if ( !saved ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * Get the current status. As well as being an enum, the status is persisted in
	 * SharedPreferences, so it can be read without receiving a broadcast Intent.
	 * @return the current PlaylistStatus
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		// UNKNOWN is returned when no status has been stored yet; valueOf throws
		// IllegalArgumentException for a stored string that names no constant.
		PlaylistStatus  status = PlaylistStatus.UNKNOWN;
		// The preferences name and mode must match those in setStatus, or this reads a different
		// file.
		SharedPreferences prefs = context.getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager", 0);
		if ( prefs != null ) {
			if ( prefs.contains("STATUS") ) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every action and broadcast string in this class begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist( ) {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playList ) {
		currentPlaylist = playList;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.action.LOAD".equals(action)) {
				// Committed before the work starts, so pollers calling isLoadingOrExpanding see it
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");

				// The default is 24 × 60 × 60 × 1000 = 86_400_000 ms, one day.
				long maxPlaylistAge = intent.getLongExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) (24 * 60 * 60 * 1000));
				Playlist newPlaylist=null;
				if ( fileName != null && !"".equals(fileName) ) {
					newPlaylist = loadPlaylist(fileName, maxPlaylistAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}

				// Checked after the load because a cancel can arrive during it; a cancelled loader
				// leaves the status at LOADING, and this step turns it into CANCELLED_LOADING.
				if ( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}

				if ( newPlaylist != null ) {
					if ( newPlaylist != null ) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction( "com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Stored before the broadcast, so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = newPlaylist;
						loadedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The STATUS extra carries the reason loadPlaylist recorded, such as STALE or
					// NOT_FOUND.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction( "com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					notLoadedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name() );
					notLoadedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlistToExpand = currentPlaylist;
				// EXPAND needs an existing playlist, so a LOAD or setCurrentPlaylist must come
				// first.
				if ( playlistToExpand == null ) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// Callers must supply all four IDs: the default 0 is not a valid resource ID, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistFileName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
				// A null file name passes the empty check; with the flag true the save is tried,
				// and savePlaylist then ends it in ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(playlistFileName) && intent.getBooleanExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// Read once before expanding; a cancel that arrives later shows up through
				// expander.isCancelled instead.
				final boolean cancelled = this.cancelled;

				Playlist expandedPlaylist = null;
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {

					Resources res = getResources();
					if ( res != null ) {

						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand is running.
						expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if ( expander != null ) {

							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);

							expander.storageKey = playlistToExpand.folder;
							expander.name = playlistToExpand.name;

							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// A cancelled expander takes priority over any playlist it returned.
				if ( expander != null && expander.isCancelled() ) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistToExpand.id);
				} else if ( expandedPlaylist != null ) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is replaced only
					// afterwards.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if ( expandedPlaylist != null ) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction( "com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Replaced before the optional save, which writes this expanded playlist
						// rather than the old one.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if ( saveAfterExpand ) {
						// The persisted status then moves on from EXPANDED to SAVED or
						// ERROR_SAVING.
						this.savePlaylist(expandedPlaylist, playlistFileName);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistToExpand.id);
				}

			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
				// If nothing has been loaded this is null, and savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, fileName);
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy; the CANCEL intent is still passed on and reaches onHandleIntent, which does
	 * nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the loader and expander
				// cancels.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a status set before a broadcast is already stored when
	 * receivers call getStatus.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager", 0);
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra uses the current status, so callers call setStatus before this; file name
	 * and playlist ID are added only when non-null.
	 */
	private void broadcastError( String fileName, String playlistId ) {
        Intent errorIntent = new Intent();
        errorIntent.setAction( "com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name() );
        if ( fileName != null ) {
            errorIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", fileName);
        }
        if ( playlistId != null ) {
            errorIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
	}

}
