/*
 * Keeps the current audio cache map for the app and runs downloading, saving, loading and merging
 * of cache files through the helper services FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Public methods and start commands send work to those services. Their results
 * come back as local broadcasts to the four inner receivers, which update the map and send this
 * service's own events. The receivers and methods share the current file name, the names of the
 * save and load in progress, a set of pending download URIs and a counter of active downloads.
 * That counter keeps the service in the foreground until it returns to zero, and a static registry
 * maps cache file names to their maps across service instances.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a started service for the ACTION_ intents and as a bound service that hands itself out
 * through ServiceBinder. LocalBroadcastManager delivers the helper results on the main thread,
 * where the receivers read and write the shared fields below.
 */
public class AudioCacheService extends Service implements CacheServiceHolder
{
	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and set back to
	 * null in onDestroy; the null checks in onCreate stop a second registration.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private NotificationManager notificationManager;
	/**
	 * Built on first use by getNotificationBuilder and then reused, so the content text set for
	 * one download stays until download clears it for the next.
	 */
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Handles FileDownloader results. A broadcast changes this service's map when it carries the
	 * current cache file name in EXTRA_AUDIO_CACHE_FILENAME, the tag download puts on every
	 * request, or when its URI is already in the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			final String playlistFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// A missing tag gives false here, so such a broadcast is handled only when the map
			// already contains the URI.
			final boolean isCurrentPlaylist = playlistFilename != null && playlistFilename.equals(currentFile);
			
			if ("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentPlaylist || cache.contains(fromUri))
					{
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// A download reported for this file or map joins pendingDownloads here
						// even if it was started elsewhere, so a later DOWNLOADED counts it as
						// pending; activeDownloads is not raised on this path.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if ("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentPlaylist || cache.contains(fromUri))
					{
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// With autoplay set, the supplied PendingIntent is sent as soon as the
						// file is recorded; a cancelled PendingIntent is dropped without a report.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							final PendingIntent nextIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (nextIntent != null)
							{
								try
								{
									nextIntent.send();
								}
								catch (final PendingIntent.CanceledException ignored) {}
							}
						}

						// Pending status must be read before the URI is removed from the set
						// below; read afterwards it would always be false and the counter would
						// not drop.
						final boolean isPending = isCurrentPlaylist || isPendingDownload(fromUri);
						
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							
							if (pendingDownloads.isEmpty())
							{
								// The set goes back to null once empty, and both isPendingDownload
								// and addPendingDownload accept a null set.
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(fromUri, toPath);

						if (isPending)
						{
							// A broadcast tagged with the current file lowers the counter even
							// when download never raised it for that URI, hence the clamp at zero.
							// Example: two downloads give 2; the first result leaves 1 and the
							// service stays in the foreground; the second gives 0, saves the map
							// if it changed and leaves the foreground, removing the notification.
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// The download belongs to another cache file, so let the updater record it there
					if (!isCurrentPlaylist)
					{
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						
						// All three values must be non-empty or the other file's record is not
						// updated. The updater gets a copy of every original extra, autoplay ones
						// included, plus the file name, KEY and PATH.
						if (playlistFilename != null && !playlistFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							final Intent updater = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							
							if (intent != null)
							{
								updater.putExtras(intent.getExtras());
							}
							
							updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, playlistFilename);
							updater.putExtra(EXTRA_KEY, fromUri);
							updater.putExtra(EXTRA_PATH, toPath);

							// The updater runs as a foreground service, and its outcome returns
							// through AudioCacheUpdaterReceiver.
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}

			if ("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentPlaylist || cache.contains(fromUri))
					{
						final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						final String filename = path != null ? fileNameOf(path) : "";

						// Example: totalBytes 4,000,000 and progressBytes 1,000,000 give a bar a
						// quarter full, with the name from fileNameOf as text. The post uses the
						// same id as startForeground, so it updates the foreground notification in
						// place.
						final Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentPlaylist || cache.contains(fromUri))
					{
						// Cancellation uses the same pending and counter rules as DOWNLOADED but
						// sends no broadcast of its own from this receiver.
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

						final boolean isPending = isCurrentPlaylist || isPendingDownload(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						if (isPending)
						{
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentPlaylist || cache.contains(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

						final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						
						if (errorMessage != null && errorMessage.length() > 0)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_ERROR);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// A specific message travels in EXTRA_FILE here, not in
							// EXTRA_ERROR_MESSAGE as in broadcastErrorMessage; with no message,
							// broadcastError sends an empty EXTRA_FILE.
							i.putExtra(EXTRA_FILE, errorMessage);

							broadcaster.sendBroadcast(i);
						}
						else
						{
							broadcastError();
						}

						final boolean isPending = isCurrentPlaylist || isPendingDownload(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						if (isPending)
						{
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Handles AudioCacheLoader results. A plain load is acted on only when it names loadingFile
	 * or, for LOADED, the current file; merge-and-delete results are recognised by their flag
	 * instead.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if (filename != null && filename.length() > 0)
				{
					// Merge the loaded file into the current cache and delete it
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						boolean successfulDeletion = false;

						if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
						{
							// A map must already be registered under that name; if none is,
							// nothing is merged, deleted, marked or broadcast.
							final AudioCacheMap other = getCacheMap(filename);

							if (other != null)
							{
								if (other != null)
								{
									// The other file's map takes this service's listeners, calls
									// mergeFrom with the current map, then becomes the current map
									// and is registered under currentFile, so one map holds both
									// sets of entries under the current name.
									other.deleteListener = mapListener;
									other.statusListener = itemListener;

									if (other != cache && cache != null)
									{
										other.mergeFrom(cache);
									}

									cache = other;
									registerMap(currentFile, cache);
								}

								final File f = getFileStreamPath(filename);
								final String path = f.getAbsolutePath();

								if (f.exists())
								{
									// The deletion runs in the background and its result is
									// ignored. The not-found flag below is written either way, so
									// mergeAndDelete never asks for this file again.
									new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public void onComplete(final boolean result)
										{
										}
									}).execute(path);
								}

								markNotFound(AudioCacheService.this, filename);
								
								if (filename != null && filename.length() > 0)
								{
									if (cacheMaps != null)
									{
										// Dropping the old name from the registry stops
										// getCacheMap and saveFile from resolving it to the merged
										// map.
										cacheMaps.remove(filename);
									}
								}

								successfulDeletion = true;
							}
						}
						
						if (successfulDeletion)
						{
							// Stamping a change makes the next saveIfChanged write the merged map
							// to the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						
						return;
					}
					
					// A LOADED result for any other name is not applied, and loadingFile is left
					// as it is.
					if (filename.equals(currentFile))
					{
						// Creates a new map if none is registered for the file
						switchCurrent(filename, true);
						
						if (filename.equals(queuedFile))
						{
							queuedFile = "";
						}
						
						// The stamp makes a later saveIfChanged write the merged result back to
						// the file.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFile = "";
					}
				}
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// During a merge, a missing file is flagged in preferences so mergeAndDelete skips
				// it from then on; no error is broadcast for it.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Failures of merge-and-delete loads are ignored; only a failure of the file named
				// in loadingFile is reported.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. A result only counts when it names savingFile. It then
	 * clears savingFile so the same name can be saved again and starts the load held in
	 * queuedFile, if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if (filename != null)
				{
					if (filename.equals(savingFile))
					{
						// Only saves of the current file move lastSaveTime, so hasChangedSinceSave
						// compares changes against the last save of the current file.
						if (filename.equals(currentFile))
						{
							lastSaveTime = System.currentTimeMillis();
						}
						broadcastSaved(filename);
						savingFile = "";

						if (queuedFile != null && queuedFile.length() > 0)
						{
							loadFile(queuedFile);
							queuedFile = "";
						}
					}
				}
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file, keyed by
	 * EXTRA_KEY. A URI still pending here ends its download and lowers activeDownloads by the same
	 * rules as FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_KEY);
				
				if (fromUri != null && fromUri.length() > 0)
				{
					final String path = intent.getStringExtra(EXTRA_PATH);

					// The autoplay extras reach this point because FileDownloaderReceiver copied
					// all original extras onto the updater intent.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						final PendingIntent nextIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if (nextIntent != null)
						{
							try
							{
								nextIntent.send();
							}
							catch (final PendingIntent.CanceledException ignored) {}
						}
					}

					if (isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// A URI this service is not tracking is still announced, so listeners
						// learn that the file now sits at the path.
						broadcastDownloaded(fromUri, path);
					}
				}
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_KEY);
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// Cancel and error results only settle the pending set and counter; no
						// broadcast is sent.
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_KEY);
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Events this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_LOADED = "com.bralara.lagu.malaysia.lengkap.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.bralara.lagu.malaysia.lengkap.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_STATUS = "com.bralara.lagu.malaysia.lengkap.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.bralara.lagu.malaysia.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.bralara.lagu.malaysia.lengkap.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.bralara.lagu.malaysia.lengkap.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.bralara.lagu.malaysia.lengkap.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.bralara.lagu.malaysia.lengkap.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.bralara.lagu.malaysia.lengkap.AudioCache.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.bralara.lagu.malaysia.lengkap.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.bralara.lagu.malaysia.lengkap.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.bralara.lagu.malaysia.lengkap.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE";
	public final static String EXTRA_STATUS = "com.bralara.lagu.malaysia.lengkap.extra.STATUS";
	public final static String EXTRA_FILE = "com.bralara.lagu.malaysia.lengkap.extra.FILE";

	/**
	 * Actions and extras read by onStartCommand.
	 */
	public final static String ACTION_START = "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START";
	public final static String ACTION_SAVE_CACHE = "com.bralara.lagu.malaysia.lengkap.AudioCache.action.SAVE_CACHE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.bralara.lagu.malaysia.lengkap.extra.ONLY_IF_CHANGED";
	public final static String ACTION_LOAD_CACHE = "com.bralara.lagu.malaysia.lengkap.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = "com.bralara.lagu.malaysia.lengkap.AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD = "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD";
	public static final String EXTRA_OVERWRITE = "com.bralara.lagu.malaysia.lengkap.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT";
	public final static String ACTION_DELETE = "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE";
	/**
	 * Actions and extras shared with the helper services; these strings must match what those
	 * services read and send.
	 */
	private final static String ACTION_SET_DOWNLOADED = "com.bralara.lagu.malaysia.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
	private final static String ACTION_CANCEL_DOWNLOAD = "com.bralara.lagu.malaysia.lengkap.FileDownloader.action.CANCEL";
	private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.bralara.lagu.malaysia.lengkap.extra.AUDIO_CACHE_FILENAME";
	private final static String EXTRA_KEY = "com.bralara.lagu.malaysia.lengkap.extra.KEY";
	private final static String EXTRA_PATH = "com.bralara.lagu.malaysia.lengkap.extra.PATH";
	private final static String EXTRA_MERGE_AND_DELETE = "com.bralara.lagu.malaysia.lengkap.extra.MERGE_AND_DELETE";
	private final static String EXTRA_PROGRESS_BYTES = "com.bralara.lagu.malaysia.lengkap.extra.PROGRESS_BYTES";
	private final static String EXTRA_TOTAL_BYTES = "com.bralara.lagu.malaysia.lengkap.extra.TOTAL_BYTES";
	private final static String EXTRA_ACCEPT_HEADER = "com.bralara.lagu.malaysia.lengkap.extra.ACCEPT_HEADER";
	private final static String EXTRA_TIMESTAMP = "com.bralara.lagu.malaysia.lengkap.extra.TIMESTAMP";
	private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bralara.lagu.malaysia.lengkap.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * Name of the cache file being saved, or "" when none; startSaver refuses a second save of
	 * that name until a saver result clears it.
	 */
	private String savingFile;
	/**
	 * Name of the cache file being loaded, or "" when none; loadFile will not start a second load
	 * of the same name.
	 */
	private String loadingFile;
	/**
	 * Raised only by download and lowered by each finished, cancelled or failed result and by
	 * endUnstartedDownload; it never stays below zero.
	 */
	private int activeDownloads;

	/**
	 * A file waiting for the current save to end before it is loaded; "" means nothing waits.
	 */
	private String queuedFile = "";

	/**
	 * URIs asked for and not yet finished; null rather than empty when there are none.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Static, so maps outlive one service instance; created on the first registerMap call.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * "" until setCurrentFile picks a file; download and cancelDownload tag their requests with
	 * it.
	 */
	private String currentFile = "";

	/**
	 * Millisecond times compared by hasChangedSinceSave.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Empty names are ignored, and a null map removes the entry, so registerMap(name, null)
	 * unregisters the name.
	 */
	public static void registerMap(final String filename, final AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cacheMaps != null)
			{
				if (map != null )
				{
					cacheMaps.put(filename, map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map is registered, or for a name with no
	 * entry.
	 */
	public static AudioCacheMap getCacheMap(final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
			{
				return cacheMaps.get(filename);
			}
		}

		return null;
	}

	/**
	 * Extra status listener that itemListener forwards to whenever it is non-null.
	 */
	private CacheServiceHolder.ItemStatusListener listener;

	/**
	 * Set as statusListener on each map that becomes current. Each change stamps lastChangeTime so
	 * the next saveIfChanged writes, then broadcasts STATUS_CHANGE.
	 */
	private final CacheServiceHolder.ItemStatusListener itemListener = new CacheServiceHolder.ItemStatusListener()
	{
		@Override
		public void onStatusChanged(final String filename, final CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(filename, status);

			if (listener != null)
			{
				listener.onStatusChanged(filename, status);
			}
		}
	};


	/**
	 * Saves the current file only when a change was stamped after its last save. It runs on every
	 * path where the download counter reaches zero, and in onDestroy.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			final long now = System.currentTimeMillis();
			saveFile(currentFile);
		}
	}
	
	final void broadcastSaved(final String filename)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(i);
	}

	/**
	 * The status goes out as its enum name so receivers compare strings; a null status would fail
	 * here.
	 */
	final void broadcastStatusChange(final String filename, final CacheItem.CacheState status)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_STATUS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILE, filename);

		broadcaster.sendBroadcast(i);
	}

	/**
	 * Sent by download when a cached copy already exists, instead of starting a download.
	 */
	final void broadcastAlreadyInCache(final String fromUri, final String toPath)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ALREADY_IN_CACHE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		
		broadcaster.sendBroadcast(i);
	}

	final void broadcastDownloading(final String fromUri, final String toPath)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		
		broadcaster.sendBroadcast(i);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		
		broadcaster.sendBroadcast(i);
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		
		broadcaster.sendBroadcast(i);
	}

	final void broadcastCancelled(final String filename)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Carries the message in EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE.
	 */
	final void broadcastErrorMessage(final String fromUri, final String message)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		i.putExtra(EXTRA_FILE, fromUri);

		broadcaster.sendBroadcast(i);
	}

	final void broadcastLoaded(final String filename)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(i);
	}
			
	/**
	 * An empty EXTRA_FILE marks an error that has no detail.
	 */
	final void broadcastError()
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILE, "");

		broadcaster.sendBroadcast(i);
	}


	/**
	 * Given to every map this service creates or adopts; it reports a deletion done by the map as
	 * DELETED, or as an error message naming the path.
	 */
	private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener()
	{
		@Override
		public final void onDeleted(final String fromUri, final String toPath, final boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				final String errorMessage = getString(R.string.unable_to_delete_file, toPath);
				broadcastErrorMessage(fromUri, errorMessage);
			}
		}
	};

	/**
	 * The current map. switchCurrent and the merge path replace it, and onDestroy sets it to null,
	 * which every accessor below checks.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);


	/**
	 * Takes the text after the last '/', and looks for '\' only when there is no '/'. Examples:
	 * "/music/a.mp3" gives "a.mp3", "dir\b.mp3" gives "b.mp3", "c.mp3" stays as is, and null gives
	 * "".
	 */
	private static String fileNameOf(final String path)
	{
		if (path == null)
		{
			return "";
		}

		int i = path.lastIndexOf('/');

		if (i < 0)
		{
			i = path.lastIndexOf('\\');
		}

		if (i < 0)
		{
			return path;
		}

		return path.substring(i + 1);
	}

	/**
	 * Lazily builds the ongoing notification shown while downloads are running.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
			notificationBuilder.setContentTitle(getString(R.string.status_downloading));
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			// Keeps the repeated progress posts from alerting each time.
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		
		return notificationBuilder;
	}

	/**
	 * This accessor and the ones after it pass through to the current map, returning
	 * CacheItem.empty(), false or "" or doing nothing when there is no map, as after onDestroy.
	 */
	public CacheItem getCacheItem(final String filename)
	{
		if (cache != null)
		{
			return cache.getItem(filename);
		}
		
		return CacheItem.empty();
	}

	public boolean hasItem(final String fromUri)
	{
		if (cache != null)
		{
			return cache.contains(fromUri);

		}

		return false;
	}

	public void setItemProgress(final String filename, final int progress)
	{
		if (cache != null)
		{
			cache.setProgress(filename, progress);
		}
	}

	public void setItemStatus(final String filename, final CacheItem.CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(filename, status);
		}
	}

	public void setItemFlag(final String filename, final boolean flagged)
	{
		if (cache != null)
		{
			cache.setCached(filename, flagged);
		}
	}

	public boolean isInCache(final String fromUri)
	{
		if (cache != null)
		{
			return cache.isCached(fromUri);
		}

		return false;
	}

	public String getCachePath(final String fromUri)
	{
		if (cache != null)
		{
			return cache.getPath(fromUri);
		}

		return "";
	}

	/**
	 * Requests a download with no overwrite and no autoplay.
	 */
	public final boolean download(final String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent nextIntent)
	{
		// A URI already pending returns true without touching the counter or the notification, so
		// repeated requests are not counted twice.
		if (isPendingDownload(fromUri))
		{
			return true;
		}

		// The counter and the foreground notification come before any check that can return,
		// except the pending check above. A start through startForegroundService therefore gets
		// its notification. The returns that start no download take both back through
		// endUnstartedDownload. The shared builder's content text is cleared for the new download.
		final Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// If the entry is cached but its file is gone, the code falls through and downloads
			// again.
			if (!overwrite && cache.isCached(fromUri))
			{
				final String toPath = cache.getPath(fromUri);

				if (new File(toPath).exists())
				{
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					endUnstartedDownload();
					return true;
				}
			}

			// When storage is unavailable, or the URI or map is missing, nothing starts and the
			// method ends in endUnstartedDownload and returns false.
			if (Storage.isAvailable())
			{
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				// The new path is stored before the intent is built, so the request and later
				// broadcasts use the same path.
				final String newPath = cache.createPath(fromUri);
				cache.setPath(fromUri, newPath);

				final Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra(EXTRA_FROM_URI, fromUri);
				downloader.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
				downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
				downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (nextIntent != null)
				{
					downloader.putExtra(EXTRA_AUTOPLAY_INTENT, nextIntent);
				}

				// The overwrite argument only skips the cached check above; the downloader always
				// receives false.
				downloader.putExtra(EXTRA_OVERWRITE, false);

				final ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				// Responses typed text/html are listed as unacceptable to the downloader.
				downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

				startService(downloader);
				// Marked pending after the start; the DOWNLOADING broadcast adds the URI again,
				// which the set ignores.
				addPendingDownload(fromUri);
				return true;
			}
		}

		endUnstartedDownload();
		return false;
	}

	/**
	 * Undoes the raise from download for paths that start nothing. At zero it saves if changed,
	 * and stopForeground(true) removes the notification.
	 */
	private void endUnstartedDownload()
	{
		activeDownloads--;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	public final void cancelDownload(final String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			final CacheItem.CacheState status = cache.getStatus(fromUri);

			// Only QUEUED or DOWNLOADING entries are sent a cancel. The status changes only when
			// FileDownloader's CANCELLED broadcast arrives.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				final Intent cancel = new Intent(ACTION_CANCEL_DOWNLOAD, null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra(EXTRA_FROM_URI, fromUri);
				cancel.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

				startService(cancel);
			}
		}
	}

	public final boolean deleteCachedFile(final String fromUri)
	{
		// Returns false unless there is a map, a non-empty URI, available storage and a cached
		// entry.
		if (cache != null && fromUri != null && fromUri.length() > 0 && Storage.isAvailable() && cache.isCached(fromUri))
		{
			final String toPath = cache.getPath(fromUri);

			if (toPath != null && toPath.length() > 0)
			{
				if (new File(toPath).exists())
				{
					// The delete runs in the background and the callback updates the entry, so
					// true means the request was accepted, not that the file is gone.
					new FileDeleter(new FileDeleter.DeleteCallback()
					{
						@Override
						public final void onComplete(final boolean deleted)
						{
							if (deleted)
							{
								cache.setCached(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, toPath);
								return;
							}

							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
						}
					}).execute(toPath);

					return true;
				}

				// If the file is already missing, the entry is cleared at once and no broadcast is
				// sent.
				cache.setCached(fromUri, false);
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
			}

			return true;
		}

		return false;
	}

	/**
	 * Asks the loader to merge the given cache file into the current one and delete it,
	 * unless it was already marked as not found.
	 */
	public final void mergeAndDelete(final String filename)
	{
		// The name must not be null; an empty name does nothing.
		if (filename.length() > 0)
		{
			boolean notFound = false;
			final SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_SERVICE_PREFS, Context.MODE_PRIVATE);

			if (prefs != null)
			{
				// The key is "notfound_" plus the name, written by markNotFound.
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}

			// The current file is never merged into itself.
			if (!notFound && !filename.equals(currentFile))
			{
				final Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra(EXTRA_FILENAME, filename);
				loader.putExtra(EXTRA_MERGE_AND_DELETE, true);

				startService(loader);
			}
		}
	}

	/**
	 * Example: with currentFile "", setCurrentFile("a") calls switchCurrent("a", true), so entries
	 * gathered before any file was chosen join a's map. A later setCurrentFile("b") saves a first,
	 * then switches without merging.
	 */
	public final void setCurrentFile(final String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentFile))
				{
					return;
				}

				if (currentFile == null || currentFile.length() <= 0)
				{
					switchCurrent(filename, true);
					return;
				}

				// The old map is registered under the old name and saved before the switch, so its
				// entries stay reachable and are written out.
				registerMap(currentFile, cache);
				saveFile(currentFile);
			}

			// Also reached when there is no map; switchCurrent then builds or adopts one without
			// merging.
			switchCurrent(filename, false);
		}
	}

	/**
	 * Another file with a map of its own is saved from that map; any other name gets the current
	 * map.
	 */
	private void saveFile(final String filename)
	{
		startSaver(filename, filename != null && !filename.equals(currentFile) && getCacheMap(filename) != null ? getCacheMap(filename) : cache);
	}

	/**
	 * Skips null or empty names, a null map, and a name that is already being saved.
	 */
	private void startSaver(final String filename, final AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (map != null )
			{
				if (!filename.equals(savingFile))
				{
					final Intent saver = new Intent(this, AudioCacheSaver.class);

					// Registering first means getCacheMap resolves the name to this map while the
					// save runs.
					registerMap(filename, map);
					saver.putExtra(EXTRA_FILENAME, filename);
					savingFile = filename;
					ContextCompat.startForegroundService(this, saver);
				}
			}
		}
	}

	/**
	 * With no registered map, a new one is made, optionally given the old entries, registered and
	 * loaded from its file. Otherwise the registered map takes the listeners, optionally merges
	 * the current map, and becomes current.
	 */
	private void switchCurrent(final String filename, final boolean loadAll)
	{
		final AudioCacheMap map = getCacheMap(filename);

		if (map == null)
		{
			final AudioCacheMap previous = cache;
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = itemListener;

			if (loadAll && previous != null)
			{
				cache.mergeFrom(previous);
			}
			registerMap(filename, cache);

			// The loader's LOADED result later runs switchCurrent again with loadAll, merging into
			// the registered map.
			loadFile(filename);
		}
		else
		{
			map.deleteListener = mapListener;
			map.statusListener = itemListener;

			if (loadAll && cache != null && map != cache)
			{
				map.mergeFrom(cache);
			}
			cache = map;
		}

		// currentFile changes only after the map is in place, so the receivers see a matching name
		// and map.
		currentFile = filename;
	}

	final void loadFile(final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// A second load of the same name is refused until a loader result clears loadingFile.
			if (!filename.equals(loadingFile))
			{
				final Intent loader = new Intent(this, AudioCacheLoader.class);

				loader.putExtra(EXTRA_FILENAME, filename);
				loadingFile = filename;
				startService(loader);

				// Starting a queued file directly removes it from the queue, so the saver receiver
				// does not load it again.
				if (filename.equals(queuedFile))
				{
					queuedFile = "";
				}
			}
		}
	}

	final boolean isPendingDownload(final String fromUri)
	{
		return pendingDownloads != null && fromUri !=null && pendingDownloads.contains(fromUri);
	}

	/**
	 * The set is created on first use; duplicates are ignored.
	 */
	private void addPendingDownload(final String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fromUri);
	}

	/**
	 * Static so it takes any Context; apply writes the flag in the background.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_SERVICE_PREFS, Context.MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor pe = prefs.edit();

				if (pe != null)
				{
					pe.putBoolean("notfound_" + filename, true);

					pe.apply();
				}
			}
		}
	}

	/**
	 * Example: lastChangeTime 1500 and lastSaveTime 1200 give true; after a save stamps 1600, it
	 * is false until the next change.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binders get this service itself through ServiceBinder.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from Android O on, and the channel must exist before the
		// download notification is posted on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the channel for the downloading notification
			final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A map that is missing or equal to AudioCacheMap.EMPTY is replaced so the accessors
		// always have a real map after creation.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(mapListener);
		}

		cache.statusListener = itemListener;
		
		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, filter);
				// Clearing the name at registration means no stale save blocks startSaver.
				savingFile = "";
			}
		}

		
		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each command handles its action and returns START_NOT_STICKY, so the system does not
		// restart the service after killing it.
		final String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
		}

		else if (action.equals(ACTION_SAVE_CACHE))
		{
			// Fall back to the current file when no filename is given
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// If both the extra and currentFile are empty, startSaver ignores the request.
			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
				{
					filename = currentFile;
				}
			}

			final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			// With EXTRA_ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true.
			if (!onlyIfChanged || hasChangedSinceSave())
			{
				saveFile(filename);
			}
		}

		else if (action.equals(ACTION_LOAD_CACHE))
		{
			// Fall back to the current file when no filename is given
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
				{
					filename = currentFile;
				}
			}

			loadFile(filename);
		}
		
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		
		else if (action.equals(ACTION_DOWNLOAD))
		{
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent nextIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			download(fromUri, overwrite, autoplay, nextIntent);
		}

		else if (action.equals(ACTION_DELETE))
		{
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}

		else
		{
			return START_NOT_STICKY;
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no helper result arrives while the service tears
		// down.
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}


		// The save must come before the map is set to null, because saveFile reads it; startSaver
		// also leaves the map in the static registry.
		saveIfChanged();

		// Detach the listeners so the map no longer refers to this service
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Name of the preferences file that holds the "notfound_" flags.
	 */
	private static final String AUDIO_CACHE_SERVICE_PREFS = "AudioCacheService";
	/**
	 * Used both when creating the channel and when building the notification, so the two must
	 * match.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
}
