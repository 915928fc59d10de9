/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports each outcome by local broadcast. onHandleIntent picks a branch by intent action.
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, and expansion
 * builds a playlist from four string-array resources through a Playlist.PlaylistExpander. Every
 * status change goes through setStatus, which also writes the status to shared preferences so the
 * static getStatus, isLoading, isSaving and isExpanding helpers can read it from any context. The
 * static currentPlaylist passes results between requests, and a CANCEL intent sets flags in
 * onStartCommand that the worker checks after each step.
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

public class Audio437300_PlaylistManager extends IntentService
{
	private                LocalBroadcastManager      broadcastManager;
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance, which IntentService
	 * stops once its queue drains.
	 */
	private static         Playlist                   currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile       Playlist.PlaylistExpander          playlistExpander;
	private volatile       Playlist.PlaylistLoader             playlistLoader;
	/**
	 * Set true only by a CANCEL intent and never cleared within this instance; the load and expand
	 * branches test it.
	 */
	private volatile       boolean                    cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
	 * so status must be set before they run.
	 */
	private volatile       PlaylistStatus             status         = PlaylistStatus.UNKNOWN;
	private static final   String                     PREFIX         = "com.bralara.lagu.malaysia.lengkap"
		+ ".Audio437300.PlaylistManager";
	// intent extras use a prefix without the "Audio437300" part
	private static final   String                     EXTRA_PREFIX   = "com.bralara.lagu.malaysia.lengkap"
		+ ".PlaylistManager";
	static final           String                     LOAD_ACTION    = PREFIX + ".action.LOAD";
	private static final   String                     SAVE_ACTION    = PREFIX + ".action.SAVE";
	private static final   String                     EXPAND_ACTION  = PREFIX + ".action.EXPAND";
	private static final   String                     CANCEL_ACTION  = PREFIX + ".action.CANCEL";
	private static final   String                     ERROR_ACTION   = PREFIX + ".broadcast.ERROR";

	static final String LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_LOADED";

	private static final String NOT_LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String SAVED_ACTION      = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String EXPANDED_ACTION   = PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME               = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS             = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPAND  = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_PREFERENCES     = PREFIX;
	private static final String PLAYLIST_STATUS          = "STATUS";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio437300_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,          filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, failed or cancelled. Status says
	 * which, except that a cancelled read leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist loaded = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null)
		{
			try
			{
				// The clock is read before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				long nowMillisecs = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if(!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed())
				{
					// Example: a timestamp one hour old gives 3,600,000, under a one-day limit of
					// 86,400,000, so the playlist is FRESH; a timestamp in the future gives a
					// negative age and counts as STALE whenever a limit is set.
					long playlistAgeMillisecs = nowMillisecs - playlistLoader.timestamp;

					if(maxAgeInMillisecs > 0 &&
						(playlistAgeMillisecs < 0 ||
						playlistAgeMillisecs > maxAgeInMillisecs))
					{
						// playlist is too old to be used
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loaded = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist here, before onHandleIntent stores
						// it in currentPlaylist and broadcasts LOADED.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
				else if(playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when none has been stored; a stored name that
	 * matches no constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status  = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCES,
			MODE_PRIVATE);

		if(prefs != null && prefs.contains(PLAYLIST_STATUS))
		{
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix()
	{
		// Adds a trailing dot, e.g.
		// "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.".
		return PREFIX + ".";
	}

	/**
	 * Sets the definition a later EXPAND request expands, or the playlist a SAVE request writes.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING; a null
		// filename then leaves the filename extra out of the error broadcast.
		if(playlist == null ||
			filename == null ||
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING is set before the write, so onDestroy leaves this loader running instead of
			// cancelling it.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(SAVED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch(IOException ioex)
				{
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status goes to the field first and then to preferences with commit(), which writes
	 * synchronously, so the static readers see the new value once this returns.
	 */
	private void           setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs      = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if(prefs != null &&
			(editor = prefs.edit()) != null)
		{
			editor.putString(PLAYLIST_STATUS, status.name());
			editor.commit();
		}
	}

	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers must call setStatus first; the filename and id extras
		// are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if(id != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(broadcast);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, so they work from any ContextWrapper without access to a
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper)
	{
		// an expansion counts as loading
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		// an expansion counts as saving
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	public Audio437300_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio437300_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast goes through this local manager,
		// so only receivers in this app get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a loader that is saving is not cancelled
		if(status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isRunning() ||
			playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// A running or pending expansion is always cancelled, even when a save will follow it.
		if(playlistExpander != null &&
			(playlistExpander.isRunning() ||
			playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent does nothing.
		if(intent != null)
		{
			final String action = intent.getAction();

			if(LOAD_ACTION.equals(action))
			{
				// LOADING is set first so isLoading stays true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				Playlist   loaded   = null;
				String     filename = intent.getStringExtra(EXTRA_FILENAME);

				// One day is 86,400,000 ms; it applies only when the intent lacks the max-age
				// extra.
				long preMaxAge = 1 * 24 * 60 * 60 * 1000;
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, preMaxAge);

				if(filename == null ||
					"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loaded = loadPlaylist(filename, maxAgeInMillisecs);

					// Cancellation wins over a loaded result, so currentPlaylist is not replaced
					// and no LOADED broadcast goes out.
					if(cancelled ||
						(playlistLoader != null &&
						playlistLoader.isCancelled()) ||
						(playlistExpander != null &&
						playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(loaded != null)
						{
							if(loaded != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(LOADED_ACTION);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								currentPlaylist = loaded;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(NOT_LOADED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist set (STALE, NOT_FOUND or
							// ERROR_LOADING), so receivers can tell why nothing loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if(EXPAND_ACTION.equals(action))
			{
				// EXPANDING makes isExpanding, isLoading and isSaving all true until the branch
				// ends.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded     = null;
				// The held playlist is the definition: its id, name and folder set up the
				// expander.
				Playlist definition   = currentPlaylist;
				String   playlistId   = null;
				boolean  saveExpanded = false;
				// declared here so the save step at the bottom can use it
				String   filename     = null;
				if(definition != null)
				{
					playlistId = definition.id;
					Resources resources        = getResources();
					int       filesResId;
					int       titlesResId;
					int       descriptionsResId;
					int       trackTypesResId;
					// Each id must name a string-array resource; 0 is used when an extra is
					// absent.
					filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename           = intent.getStringExtra(EXTRA_FILENAME);

					// A save is requested only when the flag is true and the filename is not
					// empty; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if(!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false))
					{
						saveExpanded = true;
					}

					// A cancel that arrived before this point ends the request early and
					// broadcasts the definition's id.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, definition.id);
						return;
					}
					else if(definition != null)
					{
						if(resources != null)
						{
							// Kept in a field so a CANCEL intent or onDestroy can cancel it while
							// expand runs.
							playlistExpander = new Playlist.PlaylistExpander(definition.id,
								definition.name);

							if(playlistExpander != null)
							{
								String[] files         = resources.getStringArray(filesResId);
								String[] titles        = resources.getStringArray(titlesResId);
								String[] descriptions  = resources.getStringArray(descriptionsResId);
								String[] trackTypes    = resources.getStringArray(trackTypesResId);
								// the expander takes its settings from the definition
								playlistExpander.storageKey = definition.folder;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Outcomes: no definition gives ERROR_EXPANDING with no extras, a cancelled
				// expander gives CANCELLED_EXPANDING, a null result gives ERROR_EXPANDING, and
				// otherwise the status is EXPANDED.
				if(definition == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else if(playlistExpander != null &&
					playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// completion is announced before any save
						AudioService.onPlaylistExpanded(expanded);

						if(expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(EXPANDED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the definition before the broadcast,
							// so a later SAVE writes the expanded form.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if(saveExpanded)
						{
							// The status then moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, with a second broadcast after EXPANDED.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if(SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if(CANCEL_ACTION.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so a CANCEL takes effect at once instead of
		// waiting behind queued work; the intent is still queued, and onHandleIntent ignores it.
		if(intent != null &&
			CANCEL_ACTION.equals(intent.getAction()))
		{
			cancelled = true;

			if(playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
