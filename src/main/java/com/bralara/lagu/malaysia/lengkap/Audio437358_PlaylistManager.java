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
 * Service that loads, expands and saves playlists on its worker thread, one intent at a time. Each
 * step's status is persisted in shared preferences so other components can read it through
 * getStatus() without binding.
 */
public class Audio437358_PlaylistManager extends IntentService
{

	// Action constants
	private static final String ACTION_CANCEL =
		"com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
		"com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD =
		"com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
		"com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.action.SAVE";

	// Broadcast constants
	private static final String BROADCAST_ERROR =
		"com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Extra constants
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Key constants
	private static final String KEY_STATUS = "STATUS";

	// Preference file identifier
	private static final String PREF_FILE = "com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager";

	// Currently loaded playlist
	private static Playlist currentPlaylist;

	// Flag for when user has requested cancellation
	private volatile boolean cancelled;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Playlist expander (while expanding)
	private volatile Playlist.PlaylistExpander expander;

	// Playlist loader (while loading or saving)
	private volatile Playlist.PlaylistLoader loader;

	/*
	 * Last status - also persisted in the shared preferences so that it can be read
	 * through getStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent that will be used to load an existing playlist.
	 *
	 * @param context The context that the intent will launch from.
	 * @param filename The filename of the playlist.
	 *
	 * @return The intent created.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{

		final Intent intent =
			new Intent(ACTION_LOAD, null, context, Audio437358_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so the file loads however old it
		// is. Without this extra, onHandleIntent uses 86400000 ms (24 hours).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;

	}

	/**
	 * Fetches the current playlist loading state.
	 *
	 * @param context The app context
	 *
	 * @return The current playlist loading state
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
			context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		// Returns UNKNOWN until setStatus has run once. setStatus stores status.name(), so valueOf
		// gets back the same constant.
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS))
		{
			status =
				PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;

	}

	/**
	 * Gets the prefix shared by the actions and broadcasts of this service.
	 *
	 * @return The prefix.
	 */
	public static String getPrefix()
	{

		// The action and broadcast constants all start with this prefix. The extra keys do not.
		return PREF_FILE + ".";

	}

	/**
	 * Sets the current playlist.
	 *
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{

		Audio437358_PlaylistManager.currentPlaylist = currentPlaylist;

	}

	/*
	 * Loads a playlist file. Returns null when the file is stale, missing or unreadable.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before opening, so the time spent reading does not count
				// towards the age.
				final long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
    			// If the open is cancelled, the status is left as the caller set it; if it fails
    			// without an exception, ERROR_LOADING is set. Either way null is returned.
    			if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long playlistAgeInMilliseconds =
						nowMilliseconds - loader.timestamp;
					// A max age of 0 or less turns off staleness. For example, with 86400000 a
					// file saved 25 hours ago has an age of 90000000 and is reported STALE.
					if (maxAgeMilliseconds <= 0 ||
						isValidPlaylistAge(playlistAgeInMilliseconds, maxAgeMilliseconds))
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// This must stay ahead of the IOException catch, because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				// Catches any other IO errors
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}

    /**
     * The age is valid when it lies in [0, max], inclusive. With a max of 1000, an age of 1000
     * passes, and 1001 or -5 fails. A negative age means the timestamp is later than now.
     */
    private boolean isValidPlaylistAge(final long playlistAgeInMilliseconds, long maxAgeMilliseconds)
    {
        boolean playlistFlag = false;
        if (!(playlistAgeInMilliseconds < 0 || playlistAgeInMilliseconds > maxAgeMilliseconds))
        {
            playlistFlag = true;
        }
        return playlistFlag;
    }

    /**
	 * No-arg constructor
	 */
	public Audio437358_PlaylistManager()
	{

		// The name is given to the IntentService worker thread.
		super("Audio437358_PlaylistManager");

	}

	/**
	 * Gets the current playlist.
	 *
	 * @return The current playlist or <code>null</code> if one is not present.
	 */
	static Playlist getCurrentPlaylist()
	{

		// This is static, so every instance and caller shares it. It stays null until a load
		// succeeds or setCurrentPlaylist is called.
		return currentPlaylist;

	}

	/**
	 * Predicate method that can be used to determine whether PlaylistManager
	 * is currently expanding a playlist.
	 *
	 * @param context The context.
	 *
	 * @return <code>true</code> iff the playlist is expanding, or <code>false</code> otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{

		return getStatus(context) == PlaylistStatus.EXPANDING;

	}

	/**
	 * Predicate method that can be used to determine whether PlaylistManager
	 * is currently expanding or loading a playlist.
	 *
	 * @param context The context.
	 *
	 * @return <code>true</code> iff the PlaylistManager is expanding or loading a playlist, or
	 * 			<code>false</code> otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{

		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}

	/**
	 * Predicate method that can be used to determine whether PlaylistManager
	 * is currently saving or expanding a playlist.
	 *
	 * @param context The context.
	 *
	 * @return <code>true</code> iff the PlaylistManager is saving or expanding a playlist, or
	 * 			<code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{

		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}

	/*
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{

		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// The return skips the failure path below.
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// All else fails ...
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so ERROR_SAVING must be set first.
		broadcastError(filename, null);

	}

	/**
	 * Updates the internal status of the playlist loading state,
	 * persists it for later access.
	 *
	 * @param status The new status.
	 */
	private void setStatus(final PlaylistStatus status)
	{

		this.status = status;
		final SharedPreferences sharedpreferences =
			getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			final SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so a getStatus call that follows sees the new
				// value. This runs on the worker thread.
				editor.commit();
			}
		}

	}

	/*
	 * Broadcasts the current status as an error, with the filename and playlist id if given.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was set last, so callers set the error status before calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Sets up the manager service.
	 */
	@Override
	public void onCreate()
	{

		super.onCreate();
		// This must be ready before onHandleIntent runs, since every result goes out through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * Assists with cleaning up the service on shutdown.
	 */
	@Override
	public void onDestroy()
	{

		// A loader that is saving is not marked cancelled on shutdown.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();

	}

	/**
	 * Runs on the worker thread. A cancel request reaches onStartCommand on the main thread while
	 * this runs, which is why cancelled, loader and expander are volatile.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so observers see that work has
				// started even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				// Load a saved playlist file
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancellation wins even if a playlist was read, so currentPlaylist is left
					// unchanged.
					if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load,
							// and before the broadcast, so receivers see it.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist with the tracks from the given resource arrays
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// The id is kept so that error broadcasts can name the playlist that was being
					// expanded.
					final String oldPlaylistId = playlist.id;
					// A missing resource-id extra becomes 0.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename passes this check, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// Set up playlist shell
								expander.name = playlist.name;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.storageKey = playlist.folder;
								// Populate tracks and related data
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during addTracks is reported in place of the built playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, newPlaylist.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null)
							{
								final Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before broadcasting, so receivers
								// calling getCurrentPlaylist get the expanded one.
								currentPlaylist = newPlaylist;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
							if (saveAfterExpanding)
							{
								// The save moves the status from EXPANDED to SAVING, then to SAVED
								// or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}

	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel stop
	 * the work in progress instead of waiting behind it. The cancel intent still goes to super and
	 * reaches onHandleIntent, where it is ignored.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{

		// If a user has requested it, cancel the action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);

	}

}
