/*
 * Runs playlist loading, expansion and saving as queued background jobs, chosen by the intent
 * action in onHandleIntent, and reports each outcome as a local broadcast. LOAD reads a file
 * through Playlist.PlaylistLoader and can reject it as stale, EXPAND builds a new playlist from
 * four string-array resources through Playlist.PlaylistExpander, and SAVE writes a playlist out.
 * The static currentPlaylist links the steps: LOAD and EXPAND store their result there, and EXPAND
 * and SAVE read it, so LOAD or setCurrentPlaylist has to come first. Each step records a
 * PlaylistStatus in shared preferences, which the static is* queries read from other components.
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

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields carry state between the
 * two.
 */
public class Audio437422_PlaylistManager extends IntentService
{
	// Broadcast intents
	static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when a job is rejected early, cancelled, or fails to expand or save; its EXTRA_STATUS
	 * holds the status name current at the moment it is sent.
	 */
	static final String ACTION_BROADCAST_ERROR =
			getPrefix() + "broadcast.ERROR";

	/**
	 * <code>Intent</code> action for loading the playlist
	 */
	private static final String ACTION_LOAD =
			getPrefix() + "action.LOAD";

	/**
	 * <code>Intent</code> action for expanding the playlist
	 */
	private static final String ACTION_EXPAND =
			getPrefix() + "action.EXPAND";

	/**
	 * <code>Intent</code> action for writing the playlist
	 */
	private static final String ACTION_SAVE =
			getPrefix() + "action.SAVE";

	/**
	 * <code>Intent</code> action for cancelling the current operation
	 */
	private static final String ACTION_CANCEL =
			getPrefix() + "action.CANCEL";

	// Intent extras
	static final String EXTRA_FILENAME =
			"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by LOAD; when the extra is absent the 24-hour default applies, and 0 turns the age
	 * check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS =
			"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
			"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
			"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only by EXPAND, which then saves the expanded playlist to EXTRA_FILENAME.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences holding the last status
	private static final String PREF_NAME =
			"com.bralara.lagu.malaysia.lengkap.Audio437422.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// The age in milliseconds above which a playlist is considered out of date
	private static final long DEFAULT_PLAYLIST_INVALIDATION_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Static so it outlives each service instance (an IntentService stops once its queue is empty)
	 * and is reachable through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also reuses this field for its writer.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
	 * before expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed before any job runs, since every broadcast goes through it; local broadcasts
		// reach only receivers in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Audio437422_PlaylistManager()
	{
		super("Audio437422_PlaylistManager");
	}

	/**
	 * Creates an <code>Intent</code> that starts this service to load the
	 * playlist with the specified name, ignoring the playlist's age.<br>
	 * Callers should register a BroadcastReceiver defined as
	 * receiving <code>Intent</code>s with action
	 * {@link #ACTION_BROADCAST_PLAYLIST_LOADED} to be notified when the
	 * playlist is loaded.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent loadIntent = new Intent(
				ACTION_LOAD, null, context, Audio437422_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// 0 turns off the age check in loadPlaylist, so a playlist of any age loads.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Loads the playlist with the specified name.
	 *
	 * @param maxAgeMillisecs The maximum age of the playlist in milliseconds
	 *        before it's considered to be out of date. Specify <code>0</code>
	 *        to ignore playlist age.
	 * @return The loaded playlist, or <code>null</code> on error
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		long now = 0;
		// Kept in the field rather than a local so that a CANCEL arriving on the main thread can
		// flag this loader while it loads.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken just before the file is read; the playlist's age is measured from this
				// moment.
				now = System.currentTimeMillis();

				loader.load(this, playlistFileName);

				if (loader.hasFailed() || loader.isCancelled())
				{
					// A cancelled load leaves the status at LOADING here; onHandleIntent records
					// CANCELLED_LOADING afterwards.
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

					return playlist;
				}

				// Example with the 24-hour default of 86,400,000 ms: a timestamp 25 hours old
				// gives an age of 90,000,000, which is over the limit, so the result is STALE. A
				// timestamp later than now gives a negative age and is also STALE.
				long playlistAge = now - loader.timestamp;

				// The playlist has aged
				if ((maxAgeMillisecs > 0) &&
						((playlistAge < 0) || (playlistAge > maxAgeMillisecs)))
				{
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service receives the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(
					prefs.getString(
							PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Convenience method
	 * @return The prefix of this service's actions and broadcasts
	 */
	public static String getPrefix()
	{
		// Static so that the static field initialisers above can build every action and broadcast
		// name from it.
		return "com.bralara.lagu.malaysia.lengkap.Audio437422.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code supply the playlist that EXPAND and SAVE work on without running LOAD.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified {@link Playlist} to the specified file
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		// Null or empty input is rejected before SAVING is set, so the status goes straight to
		// ERROR_SAVING.
		if ((playlist == null) || (playlistFileName == null) ||
				("".equals(playlistFileName)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wrapping the playlist in a loader gives access to its save routine; onDestroy sees this
		// loader in the field but skips flagging it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the filename of the saved playlist
			Intent notifyIntent = new Intent();

			notifyIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

			notifyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
			broadcastManager.sendBroadcast(notifyIntent);

		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// Updates both the field and shared preferences; commit writes synchronously, so the
		// static status queries see the new value once this returns.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String playlistFileName, String playlistId)
	{
		Intent statusIntent = new Intent();

		statusIntent.setAction(ACTION_BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before this method for the broadcast to
		// carry the right status.
		statusIntent.putExtra(EXTRA_STATUS, status.name());

		// Optional extras
		if (playlistFileName != null)
		{
			statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}

		if (playlistId != null)
		{
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(statusIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @return <code>true</code> if expansion is in progress
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return <code>true</code> if loading or expansion is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return <code>true</code> if saving or expansion is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending loader is flagged cancelled, except during a save, so that a save
		// in progress is not flagged.
		if (((status != PlaylistStatus.SAVING) && (loader != null)) &&
				(loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null)&&
				(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();

		// Load the playlist
		if (ACTION_LOAD.equals(action))
		{
			// Set first so that isLoadingOrExpanding reports true to other components during the
			// load.
			setStatus(PlaylistStatus.LOADING);

			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

			// An intent without this extra gets the 24-hour default, while createLoadIntent always
			// passes 0.
			long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DEFAULT_PLAYLIST_INVALIDATION_AGE);

			if ((playlistFileName == null) || ("".equals(playlistFileName)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);

				return;
			}

			Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

			// Note that loading could be cancelled in the loader instance
			if (cancelRequested ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);

				return;
			}

			if (playlist == null)
			{
				// Inform the UI
				Intent notifyIntent = new Intent();

				notifyIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				notifyIntent.putExtra(EXTRA_STATUS, status.name());
				notifyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(notifyIntent);

				return;
			}

			// Broadcast the filename and ID of the loaded playlist
			Intent notifyIntent = new Intent();

			notifyIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast so that receivers calling getCurrentPlaylist get the new
			// playlist.
			currentPlaylist = playlist;
			notifyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
			notifyIntent.putExtra(
					EXTRA_PLAYLIST_ID, (playlist != null) ? playlist.id : "");
			broadcastManager.sendBroadcast(notifyIntent);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on whatever LOAD or setCurrentPlaylist stored; if nothing is stored it
			// fails at once with ERROR_EXPANDING.
			Playlist _playlist = currentPlaylist;

			if (_playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			String playlistId = _playlist.id;
			// All four IDs must be supplied: a missing extra gives 0, which is not a valid
			// resource ID, so getStringArray would throw Resources.NotFoundException.
			int tracksArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String playlistFileNameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set savePlaylist
			// still runs and then reports ERROR_SAVING.
			boolean saveAfterExpanding =
					(!"".equals(playlistFileNameToSave)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			if (cancelRequested)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, _playlist.id);

				return;
			}

			if (_playlist != null)
			{
				Resources appResources = getResources();

				if (appResources != null)
				{
					// Kept in the field so that a CANCEL arriving on the main thread can reach it
					// while expand runs.
					expander = new Playlist.PlaylistExpander(_playlist.id, _playlist.name);

					if (expander != null)
					{
						String[] tracks = appResources.getStringArray(tracksArrayId);
						String[] titles = appResources.getStringArray(titlesArrayId);
						String[] descriptions =
								appResources.getStringArray(descriptionsArrayId);
						String[] trackTypes =
								appResources.getStringArray(trackTypesArrayId);

						expander.storageKey = _playlist.folder;
						expander.description = _playlist.description;
						expander.author = _playlist.author;
						playlist = expander.expand(
								tracks, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// Note that expanding could be cancelled in the expander instance
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

				return;
			}

			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service receives the expanded playlist before the EXPANDED broadcast
				// and before any save.
				AudioService.onPlaylistExpanded(playlist);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);

				return;
			}

			// Broadcast the ID of the expanded playlist
			Intent notifyIntent = new Intent();

			notifyIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the shared playlist, so a later SAVE writes the expanded version.
			currentPlaylist = playlist;
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, (playlist != null) ? playlist.id : "");
			broadcastManager.sendBroadcast(notifyIntent);

			if (saveAfterExpanding)
			{
				// Runs only after the EXPANDED broadcast, so receivers learn of the expansion even
				// if the save then fails.
				savePlaylist(playlist, playlistFileNameToSave);
			}
		}
		// Save the expanded playlist
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again, or ERROR_SAVING if the current playlist or the
			// filename is missing.
			setStatus(PlaylistStatus.SAVING);

			String playlistFileNameToSave = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, playlistFileNameToSave);
		}
		// Cancelling is handled in onStartCommand
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as an intent arrives, before it is queued, which lets
		// CANCEL reach a job that onHandleIntent is still running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelRequested = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which also ends the worker queue, so
			// intents still waiting are not handled.
			stopSelf();
		}

		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
