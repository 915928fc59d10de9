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
 * A service that loads, expands and saves playlists in the background.
 *
 * The <em>last loaded</em> playlist is stored in a static variable, so that other
 * components (like an Activity) can easily access it.
 */
public class Audio437332_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by this service's action strings; callers can use it to recognise them.
	 */
	public static String getActionPrefix() {
		return "com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.";
	}

	/**
	 * Retrieves the status of the last playlist task completed or in progress.
	 * 
	 * @param context the context to read from
	 * @return the status of the most recent playlist activity
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. The status is kept here rather than in memory, so it is still
		// there after a process restart.
		SharedPreferences storage = context.getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager", 0);
		if ((storage != null) && storage.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	/**
	 * Holds a reference to the playlist loaded by the playlist service.
	 */
	private static Playlist lastPlaylist = null;
	


	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Returns true if the service is currently expanding a playlist.
	 *
	 * @param context the context to read from
	 * @return true if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the service is currently loading a playlist.
	 *
	 * @param context the context to read from
	 * @return true if the playlist is loading
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too, since expanding follows a load and works on the loaded
		// playlist.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true of the service is currently saving a playlist.
	 *
	 * @param context the context to read from
	 * @return true if the playlist is saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, because an expand may end with an automatic save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Local broadcaster for the playlist service's events
	 */
	private LocalBroadcastManager broadcaster; 

	/**
	 * The last status of this playlist service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Signals that playlist loading was cancelled, with the intention that 
	 * the service will halt processing and stop itself. 
	 */
	private volatile boolean cancelled;

	/**
	 * Holds whichever loader or saver ran last; onDestroy and CANCEL act on it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only loads are
		// marked for cancellation.
		if(status != PlaylistStatus.SAVING) {
			if((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((builder != null) && (builder.isRunning() || (builder.isPending()))) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time. Handling it there would wait behind the task it should stop. The
			// cancelled flag is never cleared, so this instance treats all later work as
			// cancelled.
			if("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates an intent that will start this service to load a playlist in the
	 * background.
	 *
	 * @param context the context to use with the load intent
	 * @param filename the filename of the playlist to load
	 * @return an intent that can initiate the background load of the given
	 *         playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.action.LOAD", null, context, Audio437332_PlaylistManager.class);
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. The 86400000 ms (24 h)
		// default applies only when this extra is absent.
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return serviceIntent;
	}



	private volatile Playlist.PlaylistExpander builder;
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
				long maxAge =  intent.getLongExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				// A null or empty filename fails at once, without creating a loader.
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Loading blocks, so cancellation is checked only after it returns. Any of the
				// three flags reports CANCELLED_LOADING.
				if(cancelled || ((loader != null) && loader.isCancelled()) ||
						((builder != null) && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					broadcastLoaded(filename, playlist);
				} else {
					// The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
					broadcastNotLoaded(filename);
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works only on a playlist that was loaded or set earlier; with none, it
				// reports ERROR_EXPANDING.
				Playlist playlist = lastPlaylist;
				String playlistId = null;
				
				// Each ID must name a string-array resource. getStringArray throws
				// Resources.NotFoundException for the default 0.
				int filesResourceId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResourceId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResourceId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filenameForSave = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
				// An empty filename disables the automatic save. A null filename still allows it,
				// and savePlaylist then reports ERROR_SAVING.
				boolean autoSave = (("".equals(filenameForSave)) ? false : 
					intent.getBooleanExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				
				Playlist expanded = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = getResources();
					if(res != null) {
						builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(builder != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descsResourceId);
							String[] trackTypes = res.getStringArray(typesResourceId);
							// Carries the loaded playlist's metadata over to the expanded one.
							builder.storageKey = playlist.folder;
							expanded = builder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if((builder != null) && builder.isCancelled()) { // cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					// notify
					broadcastExpanded(expanded);
					// The save runs after the expand broadcast, so status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if(autoSave) {
						savePlaylist(expanded, filenameForSave);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
				// Saves lastPlaylist. If nothing was loaded, this reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader, so a later CANCEL or onDestroy acts on this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}

	/**
	 * Loads the playlist from the given filename.
	 *
	 * @param filename
	 *            the filename to load the playlist from
	 * @param maxAge
	 *            the maximum age for which the cached version will be considered okay
	 * @return the playlist that was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {

				// Taken before load(), so time spent loading is not counted in the age.
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled()) {
					playlist = null;
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				} else {
					// the age is measured from the moment the load started
					final long thenStart = loader.timestamp;
					final long age = start - thenStart;
					// With maxAge 86400000 and a timestamp 1000 ms before start, age is 1000 and
					// the playlist is fresh. A timestamp after start gives a negative age, which
					// counts as stale. A maxAge of 0 or less accepts any age.
					if((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before broadcastLoaded sets lastPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Updates the status of playlist activity so other components can find the
	 * status of the last activity.
	 * 
	 * @param status
	 *            the status to record
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		SharedPreferences storage = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager", 0);
		if (storage != null) {
			final SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast a playlist error to the receiver(s) if any.
	 * 
	 */
	private void broadcastError(String filename, String id) {
	    Intent intent = new Intent();
	    intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
	    if(filename != null) {
		    intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
	    }
	    if(id != null) {
		    intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", id);
	    }
	    // LocalBroadcastManager delivers only to receivers inside this process.
	    broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Broadcast a playlist load event to the receiver(s) if any.
	 * 
	 * @param filename the filename of the playlist that was loaded
	 * @param playlist the playlist that was loaded
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
	    if (playlist != null) {
		    Intent intent = new Intent();
		    intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // lastPlaylist changes only when a load or expand succeeds.
		    lastPlaylist = playlist;
	        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
	        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    broadcaster.sendBroadcast(intent);
	    }
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
	    broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast a playlist expanded (finished loading and building items locally)
	 * to any receivers listening.
	 * 
	 * @param playlist the expanded playlist
	 */
	private void broadcastExpanded(Playlist playlist) {
	    if (playlist != null) {
		    Intent intent = new Intent();
		    intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    lastPlaylist = playlist;
	        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    broadcaster.sendBroadcast(intent);
	    }
	}
	
	/**
	 * Broadcasts to any listeners that the playlist was saved.
	 * 
	 * @param filename the filename of the playlist file that was saved
	 */
	private void broadcastSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
	    broadcaster.sendBroadcast(intent);
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * The system creates the service through this no-argument constructor. The name is used for
	 * the worker thread.
	 */
	public Audio437332_PlaylistManager() {
		super("Audio437332_PlaylistManager");
	}


}
