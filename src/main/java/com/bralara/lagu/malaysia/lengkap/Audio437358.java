/*
 * Shows a list of audio tracks with play controls, track-info dialogs and per-track actions such
 * as setting a ringtone, sharing or caching. Playback runs in AudioService and file caching in
 * AudioCacheService; both are bound in onStart and unbound in onStop. The playlist field is the
 * shared state. It is filled either at once from resource arrays or later by
 * Audio437358_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents, passes
 * playlists through its static current-playlist slot and answers with local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns playback broadcasts into seek bar,
 * time, title and button updates, but only while the service plays this activity's list. Setting a
 * ringtone, notification or alarm sound first goes through the write-settings screen and then the
 * storage permission, and fields hold the pending request code and track index between those
 * steps.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio 437358.
 */
public class Audio437358 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Define PlaylistManagerReceiver class.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver receives an Intent broadcast.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every branch keys on the action string alone. The loaded and expanded branches take
			// the new list from Audio437358_PlaylistManager.getCurrentPlaylist() rather than from
			// intent extras.
			String action = intent.getAction();

			// PlaylistManager.PLAYLIST_LOADED action?
			if ("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist jsonPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// Computed before this.playlist is replaced below. It is true when the bound
				// service has no playlist yet, or holds one that isSamePlaylist reports as the
				// activity's old list; in those cases the service is moved onto the new object as
				// well.
				boolean forceSyncService = ((audioService != null)
					&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Audio437358.this.playlist)))
				);

				// Save repeat and shuffle modes
				repeatMode = getRepeatMode();
				// The modes come from getPrefs first, so the user's stored choice overrides
				// whatever modes the loaded file carried. They are copied onto the new object
				// right after it is assigned.
				shuffleMode = getShuffleMode();

				// Get the loaded playlist
				jsonPlaylist = Audio437358_PlaylistManager.getCurrentPlaylist();
				// A null result leaves the old list, the service and the UI untouched.
				if (jsonPlaylist != null) {
					// Assign the new playlist to the current playlist
					Audio437358.this.playlist = jsonPlaylist;
					Audio437358.this.playlist.repeatMode = repeatMode;
					Audio437358.this.playlist.shuffleMode = shuffleMode;

					// Set new AudioService playlist
					syncServicePlaylist(Audio437358.this.playlist);

					// Update the UI
					refreshPlaylistView();
					updateShuffleIndicator(Audio437358.this.getShuffleMode());
					updateRepeatIndicator(Audio437358.this.getRepeatMode());
					// Writes the list straight back through the SAVE action, so the stored file
					// now carries the mode values copied above.
					savePlaylist();

					// Repeats the hand-over when the service had no list or was on the previous
					// copy of this list. syncServicePlaylist returns early when the service's list
					// is neither equal to nor the same as this one, so this step puts the service
					// on the new object in the flagged cases whatever syncServicePlaylist decided.
					if (forceSyncService) {
						audioService.setPlaylist(Audio437358.this.playlist);
						audioService.startIndex = 0;
					}

					// Go ahead and display the title of the selected Audio
					refreshPlayerUi();

					// refreshPlayerUi does not start the blink, so a list that loads while the
					// service is paused on it restarts blinking here.
					if ((audioService != null) && (isPlayingThisPlaylist())
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// PlaylistManager.PLAYLIST_NOT_LOADED action?
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was stored, so the list is rebuilt from the resource arrays
				// through the EXPAND action. Its outcome comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}

			// PlaylistManager.PLAYLIST_EXPANDED action?
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist jsonPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// Same steps as the loaded branch, except that nothing is saved here and the
				// player UI and blink are not refreshed. expandPlaylist already asks the manager
				// to save after expanding.
				boolean forceSyncService = ((audioService != null)
					&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Audio437358.this.playlist)))
				);

				// Save repeat and shuffle modes
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// Get the expanded playlist
				jsonPlaylist = Audio437358_PlaylistManager.getCurrentPlaylist();
				if (jsonPlaylist != null) {
					// Assign the new playlist to the current playlist
					Audio437358.this.playlist = jsonPlaylist;
					Audio437358.this.playlist.repeatMode = repeatMode;
					Audio437358.this.playlist.shuffleMode = shuffleMode;

					// Set new AudioService playlist
					syncServicePlaylist(Audio437358.this.playlist);

					// Update the UI
					refreshPlaylistView();
					updateShuffleIndicator(Audio437358.this.getShuffleMode());
					updateRepeatIndicator(Audio437358.this.getRepeatMode());

					if (forceSyncService) {
						audioService.setPlaylist(Audio437358.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// Sits outside the null check, so the refresh spinner stops even when the manager
				// produced no playlist.
				hideRefreshProgress();
			}

			// PlaylistManager.PLAYLIST_SAVED action?
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			// PlaylistManager.ERROR action?
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra carries a PlaylistStatus constant name, and valueOf throws
				// IllegalArgumentException for any other string. Only ERROR_EXPANDING changes
				// anything here: it stops the spinner that expandPlaylist started.
				String statusStr = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}

						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Define SetRingtoneReceiver class.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver receives an Intent broadcast.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// SetRingtoneService.RINGTONE_SET action?
			if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			// SetRingtoneService.ERROR action?
			else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Define AudioServiceReceiver class.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver receives an Intent broadcast.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// isPlayingThisPlaylist is false when no service is bound, when no playlist exists or
			// when the service plays another list. All those cases drop the broadcast before any
			// view is touched.
			String action = intent.getAction();

			// If the action is not for this activity, ignore it!
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// AudioService.STATE_CHANGED action?
			if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra is a PlaybackState constant name. Enum.valueOf throws
				// NullPointerException when the extra is missing and IllegalArgumentException for
				// an unknown name.
				String stateString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");

				intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the pause button at once, since the guard above already
					// ensures this list is the one playing. It also resets the position display to
					// zero before the first POSITION_CHANGED arrives.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// A title that already shows the no-track text is left alone. Any other
						// title is blanked, so a stopped player shows an empty title rather than
						// the last track.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						// refreshPlayerUi sets the seek bar range from the track duration and
						// posts progressTicker, which keeps the time display moving while playing.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}

					// Paused switches to the play button and starts blinking the current time.
					// Preparing, Stopped and Playing each call stopBlink to end the blinking.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}

					default: {
						break;
					}
				}

				// Rows are redrawn after every state change so each one can show the new playback
				// state. recyclerView is assigned in onCreate and is not null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// AudioService.POSITION_CHANGED action?
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as getDuration, which refreshPlayerUi sets
					// as the seek bar maximum, so it goes straight into setProgress.
					int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}

			// AudioService.NOW_PLAYING_TEXT_CHANGED action?
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

				// A missing or empty text becomes the no-track string. Example: the service is
				// stopped and the title shows a track name; a non-empty update is then replaced by
				// "", so the stopped player keeps an empty title.
				if ((stateString == null) || (stateString.length() == 0)) {
					stateString = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							stateString = "";
						}
					}
				}
				setTrackTitle(stateString);
			}

			// AudioService.TRACK_CHANGED action?
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
			}

			// AudioService.ERROR action?
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// An error message replaces the track title. A broadcast without the extra
					// changes nothing.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Define AudioCacheServiceReceiver class.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver receives an Intent broadcast.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background task that brings the cache states of the playlist items up to date.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * doInBackground and onPostExecute use this back-reference without a null check, so it has
		 * to be assigned before execute.
		 */
		Audio437358 activity;

		/**
		 * Runs on a background thread. It checks each track's cache record against the files on
		 * storage and against what the service is playing. It returns Boolean.TRUE when any record
		 * changed, so that onPostExecute redraws the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			// Without a playlist or a bound cache service nothing is checked, and the result is
			// false.
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// currentItem is the service's item only when the service plays this list.
					// Otherwise each track is compared with AudioItem.empty().
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updated = false;
					// The loop checks isCancelled on every pass, so the cancel(true) in onStop
					// ends it between tracks.
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked downloaded loses that flag when its file is gone
								// or caching is disabled. A record in state DOWNLOADED without the
								// flag gets the flag back if its file exists, and otherwise drops
								// to NONE. Example: flag false, state DOWNLOADED and the file
								// present give setItemFlag(uri, true) and updated = true.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued tracks start downloading here only when auto-download is
								// enabled and the track is cacheable and not a live stream. A
								// PLAYING or STREAMING record whose track is not the service's
								// current one on this list is reset to STOPPED.
								if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
									&& (!playingThis || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// Runs whether or not the cache already had a record for the track.
							// The current track's state follows the service: playing a stream
							// gives STREAMING, other playback gives PLAYING, paused gives PAUSED.
							// Any other service state skips the track through continue without
							// writing anything.
							if (playingThis && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newStatus);
								updated = true;
							}
						}
					}
				} else {
					// With no audio service bound, only the file-presence rules apply. Queued
					// downloads and playback states are left alone.
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										// A downloaded record whose file is present counts as no
										// change. updated becomes true only after a flag or state
										// write.
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread after doInBackground. The list is redrawn only when the task
			// was not cancelled, something changed and the recycler view exists.
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Request codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult.
	 * Each one maps to one RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult resumes the pending
	 * ringtone request when that screen returns.
	 */
	private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Activity helper.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	private static boolean defaultFlag = true;

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The current media source ID.
	 */
	int sourceId = -1;

	/**
	 * Toolbar color.
	 */
	private int toolbarColor;

	/**
	 * These values hold info about the pending request for permission.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the track index of the pending request, despite its name. -1 means none, and it is
	 * reset together with pendingPermissionRequest when a request finishes or is abandoned.
	 */
	private int pendingPermissionType = -1;

	/**
	 * The audio player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	/**
	 * applyToolbarTheme replaces normalColor when a toolbar theme or an explicit color is
	 * available, then derives accentColor from it. The shuffle and repeat indicators use
	 * accentColor for their off states and normalColor for their on states.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound is set by onServiceConnected and cleared in onStop and onServiceDisconnected.
	 * serviceStarting marks a bind that has been requested, so onStart does not bind twice before
	 * the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioCacheService audioCacheService;
	/**
	 * Can we set ring tone?.
	 */
	private boolean ringtoneEnabled = true;
	/**
	 * Can we set notification sound?.
	 */
	private boolean notificationEnabled = true;
	/**
	 * Can we set alarm sound?.
	 */
	private boolean alarmEnabled = true;
	/**
	 * Can we share this Audio player?.
	 */
	private boolean shareEnabled = true;
	/**
	 * Can we share this Audio player via menu?.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * True while the track info dialog (id 2) should be showing. It is saved across restarts and,
	 * when true, makes onCreate load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's list. Playlist manager broadcasts replace it, playConnection may swap in the
	 * service's object, and the UI, cache and playback methods read it.
	 */
	private Playlist playlist;
	/**
	 * The load, expand and save intents all carry this file name, so a load sees what the last
	 * save wrote.
	 */
	private static final String PLAYLIST_FILENAME = "Audio437358_playlist.json";
	private static final String BASE_STORAGE_KEY = "Audio437358/playlist";
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private boolean playlistExpandable;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra. -1 means none, and it is reset
	 * once it has been acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 plays once both the service and the playlist
	 * are ready; it is cleared after use.
	 */
	private boolean autoPlayPending;
	private boolean activityRetained;
	private CacheServiceHolder playlistLoader;
	private boolean cacheBound;
	private ServiceConnection playConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The null checks on audioService below also cover the case where serviceRef.get()
			// returns null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			/**
			 * Sync the service with this playlist, or take over the service's playlist
			 * when it is the same one, and start any pending autoplay.
			 */
			Playlist playlist;
			refreshPlayerUi();
			if ((audioService != null) && (isPlayingThisPlaylist())
				&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// When the service holds no tracks, it takes this list without autoplay. When it
			// already plays the same list, the activity adopts the service's object so both share
			// one current index and order, and the adapter is pointed at it. A service that plays
			// another list is left as it is.
			if ((Audio437358.this.playlist != null) && (audioService != null)) {
				playlist = audioService.getPlaylist();
				if ((playlist == null) || (playlist.size() == 0)) {
					audioService.setPlaylist(Audio437358.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (Audio437358.this.playlist.isSamePlaylist(playlist)) {
						Audio437358.this.playlist = playlist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// An explicit AutoPlayTrack index wins over autoPlayPending. Both are cleared, so
				// the start happens only once. Example: launched with AutoPlayTrack = 3, the first
				// connection calls playTrack(3) and sets autoPlayTrack back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
			// on the service's modes when no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			// cacheBound tells onStop whether cacheConnection still needs unbinding.
			cacheBound = true;
			// The shared cache file is selected first, then this activity's own cache file is
			// merged into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio437358_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	/** Blinks the current time view while playback is paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips blinkVisible, so the current time alternates between visible and
			// invisible. stopBlink stops the timer and forces the view visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/** Is current time view showing on/off for blinker. */
	private boolean blinkVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/** Used to post track info updates to the UI thread. */
	private final Handler handler = new Handler();
	/** The last display rotation we processed. */
	private int rotation = -1;
	/** Runnable for updating elapsed time display. */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms while the service is playing and stops rescheduling
			// otherwise. A position of -1 is shown as "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTime(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (album, artist, year)", dropping missing parts and dropping the brackets when
	 * all three are missing. It appends the URI when the item is shareable and falls back to the
	 * URI alone when there is no title. Example: title "Song", no album, artist "Band" and year
	 * "1999" give "Song (Band, 1999)".
	 */
	private String formatTrackTitle(AudioItem item) {
		String text = "";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				String title = item.title;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}

				text = title;
				if (item.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					text = item.uri;
				}
			}
		}

		// Even an empty text is passed through the listening_to string before it is returned.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request code and track index in fields first, because the permission result
	 * arrives later in onRequestPermissionsResult and reads them from there. When storage writing
	 * is already granted, the sound is set at once and the pending values are cleared.
	 */
	private void saveTrackWithPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// The rationale path asks through a confirm dialog first. requestPermissions runs only
			// after OK, using the request code stored in the field.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio437358.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Maps each request code to a RingtoneManager type; an unknown code does nothing.
			switch (requestCode) {
				case PERMISSION_REQUEST_CODE_RINGTONE: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_REQUEST_CODE_NOTIFICATION: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_REQUEST_CODE_ALARM: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default: {
					break;
				}
			}

			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Updates the shuffle button for the given mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL and any unlisted mode show the shuffle icon in accentColor. SHUFFLE only
		// changes the tint to normalColor and keeps whatever drawable the button already has.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the play mode and display a toast advising what play mode is set.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist playlist;

		/**
		 * Set playlist shuffle mode.
		 */
		if (this.playlist != null) {
			// Only the switch to SHUFFLE reorders the list. Switching back to SEQUENTIAL just
			// changes the mode field on each list.
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		/**
		 * Set audio service playlist object to same shuffle mode.
		 */
		playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when this.playlist is null or hasSameOrder
				// reports a different order. This keeps it from being shuffled again when it
				// already matches the order produced above.
				if ((this.playlist == null) || (!playlist.hasSameOrder(this.playlist))) {
					playlist.shuffle();
				}
			}
		}

		/**
		 * Update UI.
		 */
		updateShuffleIndicator(shuffleMode);

		/**
		 * Persist state.
		 */
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, which getShuffleMode turns back into a mode with
				// valueOf. commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		/**
		 * Display any toast.
		 */
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			// OFF and any unlisted mode show the plain repeat icon in accentColor. ONE_TRACK shows
			// the repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with
			// normalColor.
			switch (repeatMode) {
				case OFF: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat mode and display a toast advising what repeat mode is set.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The mode goes to the service, then the local playlist, the indicator and the REPEAT_MODE
		// preference. onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Display a confirmation dialog.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button constant.
		// Cancelling the dialog itself, for example with the back key, reaches cancelListener
		// instead.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Update the play or pause button.
	 */
	private void updatePlayPauseButtons(boolean playingState) {
		// The pause button shows only when the caller says playing and the service is on this
		// list; otherwise the play button shows. Buttons found once stay cached in their fields.
		boolean playing = ((playingState) && (isPlayingThisPlaylist()));

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the cached file exists on storage.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// Returns false without a cache service or with a null or empty name. Otherwise the path
		// comes from getCachePath, and only the file's existence is checked. CacheSyncTask calls
		// this from its background thread.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private boolean isNewHtml(String html) {
		// True for any non-null value that differs from lastBadHtml, which includes every non-null
		// value while lastBadHtml is null. onPrepareDialog uses it to avoid fetching metadata
		// again for a stream URI stored there.
		return (html != null) && (!html.equals(lastBadHtml));
	}

	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			// One Toast object is created and then reused for every later message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Stores the request the same way as saveTrackWithPermission, then asks before opening the
	 * system screen for this package's write-settings permission. The answer comes back through
	 * onActivityResult with ACTIVITY_REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionRequest = permissionType;
		pendingPermissionType = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// This string is the value of Settings.ACTION_MANAGE_WRITE_SETTINGS.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
						startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Puts the playlist into the audio service, keeping the service's current track when it
	 * plays the same list.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// With no service list, the playlist is simply handed over. If the service's list is
		// neither equal to this.playlist nor the same playlist as the argument, the method returns
		// and the service keeps its list. For the same list, the playing position is carried over.
		// The service list's current index is kept if it holds the service's current item;
		// otherwise the item is searched in the new list by identity, then by URI. Example:
		// service index -1 with the current item at position 7 gives setCurrentIndex(7).
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The comparison uses the field this.playlist, not the argument. The receivers
				// pass the field itself, so both are the same object there.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so savePlaybackState later
				// records the service's actual state.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			// startIndex is reset to 0 after each setPlaylist call in this class.
			audioService.startIndex = 0;
		}
	}

	/**
	 * A color of -1 means the text color is taken from the toolbar theme attribute. accentColor is
	 * the theme's inactive variant of normalColor, or normalColor itself when no toolbar theme is
	 * set. Play, pause, prev, next and the time and title texts get normalColor. The shuffle and
	 * repeat icons get accentColor until the indicator updates tint them by mode.
	 */
	private void applyToolbarTheme(int color) {
		int toolbarTheme;

		if (color == -1) {
			toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			normalColor = color;
		}

		accentColor = normalColor;
		toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), normalColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(normalColor);
		}

		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(normalColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(normalColor);
		}
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live track
	 * and, for ringtones only, telephony, showing a toast for each failure. The work itself goes
	 * to SetRingtoneService, which gets the item, the playlist folder and the type.
	 * SetRingtoneReceiver listens for its result actions.
	 */
	private void setAsRingtone(int selectedItem, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item;

			if (playlist != null) {
				item = (playlist.isValidIndex(selectedItem)) ? playlist.getItem(selectedItem) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio437358.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(Audio437358.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(Audio437358.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(Audio437358.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio437358.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio437358.this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves the playlist's current index first, then reads the item from the adapter at the same
	 * position, so adapter positions must match playlist indexes. With no service bound, only the
	 * index changes. Otherwise the whole list goes to the service, and a play intent names the
	 * track.
	 */
	private void playTrack(int selectedItem) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedItem);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(selectedItem) : null;
		if ((item != null) && (audioService != null)) {
			/**
			 * Set the AudioService playlist so the track will play.
			 */
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			/**
			 * Now play the indicated track.
			 */
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", selectedItem);
			startService(intent);
			// Clearing titleView makes refreshPlayerUi fetch the service's now-playing text again
			// instead of keeping the previous title.
			titleView = null;

			/**
			 * Bind to the service if not bound yet.
			 */
			if (!serviceBound) {
				// The play intent doubles as the bind intent. serviceStarting stops onStart from
				// binding again while this bind is pending.
				serviceStarting = true;
				bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;

		// Only these three types have a name, and any other value throws IllegalArgumentException.
		// Every caller here passes one of the three RingtoneManager constants.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameId);
	}

	private String statusText;
	private TextView titleView;

	private void setTrackTitle(String trackTitle) {
		// statusText keeps the last title even when no view exists. Other methods compare it with
		// the no-track string, and onSaveInstanceState saves it.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Puts a playlist built from the expander settings into the manager's static slot before
	 * starting the EXPAND action with the resource array ids. Those settings are the storage key,
	 * the automatic expand mode, the current modes and the class name as id. The manager is asked
	 * to save once it has expanded, and the refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR broadcast hides it.
	 */
	private void expandPlaylist() {
		/**
		 * Load playlist from resources array and expand it.
		 */
		Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio437358_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = BASE_STORAGE_KEY + "_862328_245788_437358";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		Audio437358_PlaylistManager.setCurrentPlaylist(expander.build());

		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437358_track_files);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437358_track_titles);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437358_track_descriptions);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437358_track_types);

		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the row that savePlaybackState stored under listIndex.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		/**
		 * Set the current playlist in the view.
		 */
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437358));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		/**
		 * Restore the view position.
		 */
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		/**
		 * Start playing track if necessary.
		 */
		if ((playlist != null) && (audioService != null)) {
			// A pending autoplay starts only when the service is stopped, or paused on another
			// list. It is cleared either way, so it runs once. Example: autoPlayTrack = 2 while
			// the service plays another list leaves that playback running and drops the request.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlayPending) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
						playTrack(0);
					}
				} else {
					// With no pending request, the method returns before autoPlayPending is
					// touched.
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns the audio preferences.
	 */
	private SharedPreferences getPrefs() {
		// A fixed file name holds the shuffle and repeat modes, unlike getPreferences, which holds
		// the list position.
		return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the current list to the service and starts the playlist's current index,
			// or index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
					intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it plays this list;
				// isPlayingThisPlaylist also guarantees audioService is non-null here. Otherwise
				// they move the local current index and redraw the rows without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio437358.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio437358.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes with a toast; any mode other than
				// SEQUENTIAL counts as on.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedItem;

		// The menu item id is the track position and the group id is the action, as set by
		// onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass.
		selectedItem = item.getItemId();
		if (selectedItem != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Groups 1 to 3 need the write-settings permission first where
					// canWriteSettings can be false, then the storage permission inside
					// saveTrackWithPermission.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							saveTrackWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, selectedItem);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, selectedItem);
						}
					}
					break;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveTrackWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, selectedItem);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, selectedItem);
						}
					}
					break;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveTrackWithPermission(PERMISSION_REQUEST_CODE_ALARM, selectedItem);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, selectedItem);
						}
					}
					break;
				}

				case 4: {
					if (shareEnabled) {
						Intent intent = null;

						// Share builds the text with formatTrackTitle, falling back to the app
						// name, and sends it as plain text. Nothing is started when the item or
						// the playlist is missing.
						if (playlist != null) {
							AudioItem audioItem;
							audioItem = playlist.getItem(selectedItem);
							if (audioItem != null) {
								String shareText = formatTrackTitle(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
										AppNameResolver.getAppName(this, sourceId));
								}

								// Send.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Audio437358.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio437358.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				case 6: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedItem);
						if (track != null) {
							track.type.isLiveStream();
							// Track info parks the item in pendingItem and shows dialog 3, whose
							// onPrepareDialog starts the background fetch.
							pendingItem = track;
							showDialog(3);
						}
					}
					break;
				}

				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItem);
						if (audioItem != null) {
							if ((audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
								// Download-and-play: the PendingIntent built here asks
								// AudioService to play the track later. It carries the playlist
								// id, the manager prefix, the title and a nested PendingIntent
								// that reloads the playlist file. Each PendingIntent gets a fresh
								// IdGenerator request code, because with flags 0 an existing
								// PendingIntent with the same code and an equal intent would be
								// reused with its old extras.
								int notificationId = IdGenerator.next();
								final Playlist pl = playlist;
								final String title = audioItem.title;
								Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
									null, Audio437358.this, AudioService.class);

								downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", selectedItem);
								downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
								if (pl != null) {
									downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", pl.id);
								}
								downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
									Audio437358_PlaylistManager.getPrefix());

								if ((title != null) && (!title.isEmpty())) {
									downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
								}

								Intent loadIntent = Audio437358_PlaylistManager.createLoadIntent(Audio437358.this, PLAYLIST_FILENAME);
								downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio437358.this, IdGenerator.next(), loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(Audio437358.this, notificationId, downloadIntent, 0);
								// A bound cache service takes the request directly. Otherwise the
								// cache service is started with a DOWNLOAD intent that carries the
								// same PendingIntent and the autoplay flag.
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, pendingIntent);
									} else {
										final Intent startIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, Audio437358.this.getApplicationContext(), AudioCacheService.class);
										startIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
										startIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
										startIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(startIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(Audio437358.this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}

				case 12: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedItem);
						if (track != null) {
							if ((track.isCacheable()) && (!track.type.isLiveStream())) {
								// Plain download: the same routing as above, but without autoplay.
								if (audioCacheService != null) {
									audioCacheService.download(track.uri);
								} else {
									// Ask the cache service to download the file
									final Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, Audio437358.this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", track.uri);
									intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}

				case 13: {
					// Cancelling needs a bound cache service; without one, this selection does
					// nothing.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem track = playlist.getItem(selectedItem);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}

				case 14:
				case 15: {
					// Groups 14 and 15 both play the selected track.
					playTrack(selectedItem);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {
					if ((audioService != null) && (playlist != null)) {
						// Pause and stop act only when the selected track is the current one in
						// the list the service plays; otherwise they are ignored.
						boolean active = (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(selectedItem)));
						if (active) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 17: {
					if ((audioService != null) && (playlist != null)) {
						boolean active = (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(selectedItem)));
						if (active) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean updated = false;

						// Rewind seeks the current track to 0 and resets its stored cache
						// progress. For any other track it only resets the stored progress, which
						// needs a bound cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& (playlist.isCurrentIndex(selectedItem))) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
							}
							updated = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
								updated = true;
							}
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedItem);
						if (track != null) {
							if (audioCacheService != null) {
								// Delete goes straight to a bound cache service, or otherwise
								// through a DELETE intent that starts it.
								audioCacheService.deleteCachedFile(track.uri);
							} else {
								final Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, Audio437358.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		// Every handled group reports the selection as consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onStart registers the receivers with this manager, and the lifecycle runs onStart after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio437358_activity_title);

		// Find the music controls
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout file instead of
			// taking one from the stub.
			vs.setInflatedId(View.NO_ID);
			View inf = vs.inflate();
			if (inf == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Get the buttons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Initialize the recycler view with a LinearLayoutManager.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because recyclerView is used without null checks
		// here and in several other methods.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// sourceId stays -1 until it is resolved here. The share actions use it to look up the app
		// name as their fallback text.
		if (sourceId == -1) {
			sourceId = AppNameResolver.resolveId(this);
		}

		// Initialize some variables.
		boolean restartFlag = false;

		// Restore the UI to the last known state, if any.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item marks a track-info fetch that was running when the activity went away.
			// The framework recreates the managed progress dialog, and its onPrepareDialog call
			// starts the fetch again.
			restartFlag = (pendingItem != null);

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// progressRunning means the spinner was requested before the menu existed;
			// onCreateOptionsMenu applies it.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get any starting-track and from-notification info.
		Intent playIntent = getIntent();
		// Read only on a fresh start, so a recreation such as after rotation does not repeat the
		// autoplay.
		if (playIntent != null && savedInstanceState == null) {
			autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
			playIntent.getBooleanExtra("fromNotification", false);
		}

		// We don't autoplay unless explicitly requested.
		autoPlayPending = false;

		/**
		 * If we do not have a stored playlist, load or build it from the resources.
		 */
		if (!Audio437358_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable lists are loaded from the saved file asynchronously. Any other list is
			// built at once from the resource arrays and shown.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio437358_track_types,
				R.array.Audio437358_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 0 when a track info dialog was showing or being fetched, otherwise 86,400,000
				// ms, which is one day.
				long maxAge = ((showingTrackInfo == true) || (restartFlag == true)) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = BASE_STORAGE_KEY + "_862328_245788_437358";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Audio437358_track_files,
					R.array.Audio437358_track_titles,
					R.array.Audio437358_track_descriptions,
					R.array.Audio437358_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// The manager is already working, so the receiver registered in onStart picks up its
			// result. The spinner shows only for an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio437358_track_types,
					R.array.Audio437358_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio437358_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		/**
		 * Set the media stream.
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/**
		 * Load ads into the layout, if it's present.
		 */
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		/**
		 * Set toolbar themed color.
		 */
		applyToolbarTheme(-1);
	}

	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track details and clears showingTrackInfo when closed. Dialog 3 is an
		// indeterminate progress dialog shown while details are fetched.
		switch (id) {
			case 2: {
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// rows and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				dialogBuilder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, listener)
					.setOnCancelListener(cancelListener);

				AlertDialog dialog = dialogBuilder.create();
				return dialog;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Back cancels the fetch and clears pendingItem, so a restart does not
						// resume it. It also removes the dialog, so the next showDialog(3) builds
						// a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;

							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	private MenuItem refreshItem;
	private boolean progressRunning;
	private boolean refreshNeeded;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get the appropriate menu resource.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share action, or remove it.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. refreshItem is kept so
		// showRefreshProgress and hideRefreshProgress can expand or collapse its action view.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any track-info fetch and stops the blink timer, so its runnable no longer
		// toggles the time view.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// Refresh stores the scroll position and playback state before expanding the list
				// again.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.share: {
				AudioItem audioItem;
				String shareText = "";

				// Share uses the service's now-playing text, plus the track URI when shareable,
				// first. Without a service track it uses the playlist's current item, and then the
				// app name.
				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
						if (!nowPlayingText.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, nowPlayingText);
						}
					}

					audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isShareable()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						audioItem = playlist.getCurrentItem();
						shareText = formatTrackTitle(audioItem);
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
						AppNameResolver.getAppName(this, sourceId));
				}

				// Send.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				result = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			// The shuffle items leave result false, so the superclass also receives them.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// The repeat items act only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.stop: {
				/**
				 * Stop the service and playback.
				 */
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			default: {
				break;
			}
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		activityRetained = false;
	}

	/**
	 * Values shown by dialog 2. The fetch callbacks and showTrackInfo set them, and they are
	 * carried through instance state.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/** 1-off AsyncTask fetching info about a track. */
	TrackInfoTask infoTask;

	/** Variable defining the location of the scroll window in the Track Info dialog. */
	int trackInfoScrollY;

	/**
	 * Uri that isNewHtml() compares against; restored across restarts.
	 */
	volatile String lastBadHtml;

	/**
	 * This holds the AudioItem during the time this activity is fetching metadata in the background.
	 */
	AudioItem pendingItem;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Each optional group of heading, line and text views shows only when its value is
				// non-empty. A missing title shows the no-title string.
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
					}

					final View rowArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View rowArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView tvArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (rowArtistHeading != null) {
							rowArtistHeading.setVisibility(View.VISIBLE);
						}
						if (rowArtistLine != null) {
							rowArtistLine.setVisibility(View.VISIBLE);
						}
						if (tvArtist != null) {
							tvArtist.setText(trackArtist);
							tvArtist.setVisibility(View.VISIBLE);
						}
					} else {
						if (rowArtistHeading != null) {
							rowArtistHeading.setVisibility(View.GONE);
						}
						if (rowArtistLine != null) {
							rowArtistLine.setVisibility(View.GONE);
						}
						if (tvArtist != null) {
							tvArtist.setVisibility(View.GONE);
						}
					}

					final View rowAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View rowAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView tvAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (rowAlbumHeading != null) {
							rowAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (rowAlbumLine != null) {
							rowAlbumLine.setVisibility(View.VISIBLE);
						}
						if (tvAlbum != null) {
							tvAlbum.setText(trackAlbum);
							tvAlbum.setVisibility(View.VISIBLE);
						}
					} else {
						if (rowAlbumHeading != null) {
							rowAlbumHeading.setVisibility(View.GONE);
						}
						if (rowAlbumLine != null) {
							rowAlbumLine.setVisibility(View.GONE);
						}
						if (tvAlbum != null) {
							tvAlbum.setVisibility(View.GONE);
						}
					}

					final View rowYearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View rowYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView tvYear = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (rowYearHeading != null) {
							rowYearHeading.setVisibility(View.VISIBLE);
						}
						if (rowYearLine != null) {
							rowYearLine.setVisibility(View.VISIBLE);
						}
						if (tvYear != null) {
							tvYear.setText(trackYear);
							tvYear.setVisibility(View.VISIBLE);
						}
					} else {
						if (rowYearHeading != null) {
							rowYearHeading.setVisibility(View.GONE);
						}
						if (rowYearLine != null) {
							rowYearLine.setVisibility(View.GONE);
						}
						if (tvYear != null) {
							tvYear.setVisibility(View.GONE);
						}
					}

					final View rowShoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View rowShoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView tvShoutCast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (rowShoutCastHeading != null) {
							rowShoutCastHeading.setVisibility(View.VISIBLE);
						}
						if (rowShoutCastLine != null) {
							rowShoutCastLine.setVisibility(View.VISIBLE);
						}
						if (tvShoutCast != null) {
							tvShoutCast.setText(trackShoutcast);
							tvShoutCast.setVisibility(View.VISIBLE);
						}
					} else {
						if (rowShoutCastHeading != null) {
							rowShoutCastHeading.setVisibility(View.GONE);
						}
						if (rowShoutCastLine != null) {
							rowShoutCastLine.setVisibility(View.GONE);
						}
						if (tvShoutCast != null) {
							tvShoutCast.setVisibility(View.GONE);
						}
					}

					final View rowDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View rowDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView tvDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (rowDescriptionHeading != null) {
							rowDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (rowDescriptionLine != null) {
							rowDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (tvDescription != null) {
							tvDescription.setText(trackDescription);
							tvDescription.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its content; trackInfoScrollY comes from instance state.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (rowDescriptionHeading != null) {
							rowDescriptionHeading.setVisibility(View.GONE);
						}
						if (rowDescriptionLine != null) {
							rowDescriptionLine.setVisibility(View.GONE);
						}
						if (tvDescription != null) {
							tvDescription.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				// Starts the fetch for the parked item. Live streams use MetadataFetchTask, assets
				// use AssetInfoTask and other tracks use StreamInfoTask. The callback for the last
				// two removes dialog 3 and shows dialog 2.
				if (pendingItem != null) {
					boolean isLive = pendingItem.type.isLiveStream();
					if (isLive) {
						// A stream URI stored in lastBadHtml is not fetched again; the dialog
						// shows with empty metadata instead.
						if (!isNewHtml(pendingItem.uri)) {
							showTrackInfo(pendingItem, TrackMetadata.empty());
							return;
						}

						final AudioItem item = pendingItem;
						pendingItem = item;
						// The listener also records a failing stream in lastBadHtml.
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio437358_MetadataListener(this, item));
						infoTask = metadataTask;
						//noinspection unchecked
						metadataTask.execute(new String[]{pendingItem.uri});
					} else {
						final AudioItem item = pendingItem;
						pendingItem = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(final TrackInfo info) {
								// Dialog work is posted to handler, which was created with the
								// activity, rather than done on the callback's own thread.
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);

											// Falls back on the playlist title when the fetched
											// one is empty. Album, artist and year become "" when
											// there is no info.
											trackTitle = ((info != null) && (info.title != null) && (info.title.length() > 0))
												? info.title : item.title;
											trackAlbum = (info != null) ? info.album : "";
											trackArtist = (info != null) ? info.artist : "";
											trackYear = (info != null) ? info.year : "";
											trackShoutcast = "";
											trackDescription = item.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						if (pendingItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String name = pendingItem.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder prefixes the name. Example: folder
								// "music" and uri "a.mp3" give the asset "music/a.mp3".
								String assetName = (audioFolder != null) && (!"".equals(audioFolder))
									? (audioFolder + "/" + name)
									: name;
								//noinspection unchecked
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							} catch (IOException e) {
								// When the asset cannot be opened, nothing is fetched: the request
								// is dropped and the progress dialog removed.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							//noinspection unchecked
							streamTask.execute(new String[]{pendingItem.uri});
						}
					}
				} else {
					// With no parked item there is nothing to fetch, so the progress dialog is
					// simply removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Fills dialog 2 from stream metadata after clearing the fetch state, with the work posted to
	 * handler. Only the exact TrackMetadata.empty() instance counts as empty, because the check
	 * compares references.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						String lineSep = System.getProperty("line.separator");

						String summary = metadata.getSongTitle();
						// Example: title "Radio" and song title "Song" give "Radio", two line
						// separators, then "Song".
						if (summary.length() > 0) {
							trackTitle = item.title + lineSep + lineSep + summary;
						} else {
							trackTitle = item.title;
						}
						// A non-zero online value picks the online string. Each count is formatted
						// into its own resource string, one per line.
						trackShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSep
								+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(metadata.currentListeners),
										Integer.valueOf(metadata.uniqueListeners)) + lineSep
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(metadata.peakListeners)) + lineSep
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(metadata.maxListeners)) + lineSep
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(metadata.bitrate));
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int itemId;

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// Checks the submenu entries that match the stored modes. A repeat mode other than
				// ALL_TRACKS or ONE_TRACK checks the off entry.
				itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults) {
		// A grant sets the sound for the track index kept in pendingPermissionType. A denial only
		// leads to the clearing of the pending values below.
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_RINGTONE: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			}

			case PERMISSION_REQUEST_CODE_NOTIFICATION: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;
			}

			case PERMISSION_REQUEST_CODE_ALARM: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);

				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Cleared for every request code, including the codes handed to the superclass.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		/**
		 * Restart playlist management.
		 */
		if (playlistExpandable) {
			AdManager.refresh();

			// For expandable lists, an EXPANDED status runs the expansion again and a SAVED one
			// reloads the file with a one-day maximum age. Other statuses leave the list as it is.
			PlaylistStatus status = Audio437358_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		/**
		 * If we were getting track info, save the current item.
		 */
		if (pendingItem != null) {
			// The item is saved only while a fetch is active, and onCreate treats its presence as
			// an interrupted fetch.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// This key spelling matches the one onCreate reads, so both must change together.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		/**
		 * Save dying state.
		 */
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null)) {
			/**
			 * Save the scroll position of the track info dialog.
			 */
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog only while it shows; otherwise
				// the last stored value is saved below.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// playerType is read from preferences again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together here. serviceStarting blocks a second bind while the
		// first connection is pending, and onStop clears both flags when the player was bound.
		if ((!serviceBound) && (!serviceStarting)) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START",
				null, Audio437358.this, AudioService.class);
			serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. playConnection is called
			// back on the main thread once the binding is up.
			bindService(serviceIntent, playConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receiver.
		if (audioServiceReceiver == null) {
			// The receivers are registered with LocalBroadcastManager, so they see only broadcasts
			// sent through it in this process. Each one is created once per start and unregistered
			// in onStop.
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the set ringtone broadcast receiver.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		/**
		 * Register the playlist manager receiver.
		 */
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The UI is set from the current service state even before the connection arrives; without
		// a service it shows the stopped look.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it comes from the manager and the manager is idle, so
		// this save does not collide with a running save or expansion.
		if (playlistExpandable && !Audio437358_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled so its loop stops between tracks once the cache service below is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			// Unbind from the play service
			unbindService(playConnection);

			// Set binding state to false
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// audioCacheService is nulled here, while audioService keeps its reference after
			// unbinding.
			audioCacheService = null;
		}

		// Unregister the broadcast receiver.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set ringtone broadcast receiver.
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		/**
		 * If any playlist manager broadcast receiver is registered, unregister it.
		 */
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references cached in fields are dropped, so their next use looks them up again.
		titleView = null;
		seekBar = null;

		// Hide the refresh progress.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// -1 means no swatch color; any other value becomes the controls bar's background. The
		// text color is applied either way, and -1 there means the toolbar theme color.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Show the refresh progress indicator in the options menu.
	 */
	private void showRefreshProgress() {
		// progressRunning ends up true only when there was no menu item to expand. Example: called
		// from onCreate before the menu exists, it records true, and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		progressRunning = (refreshItem == null);
	}

	/**
	 * Hide the refresh progress indicator in the options menu.
	 */
	private void hideRefreshProgress() {
		// The flag is cleared in every case, so a menu built later does not show the spinner.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	/**
	 * Stop blinking the current time and leave it visible.
	 */
	private void stopBlink() {
		// Does nothing until setCurrentTime has found currentTimeView.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refresh UI based on the state of the audio service.
	 */
	private void refreshPlayerUi() {
		int duration;
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);

				// Without a track, the bar is only reset to zero; the title, times and ticker are
				// not touched.
				if (audioService.hasTrack()) {
					duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is refreshed from the service when no title view is cached, no
					// title has been set, or the title reads no-track. A blank or error text set
					// by the receiver is kept otherwise.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String time;
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						time = TimeFormatter.format(trackPosition);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					duration = audioService.getDuration();
					// A duration of -1 shows as "0:00".
					time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(time);

					if (audioService.isPlaying()) {
						// Starts progressTicker after one second when playing; from then on it
						// reposts itself.
						seekBar.postDelayed(progressTicker, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						// Only user drags seek, and only while the service plays this list. The
						// time label follows the drag either way while a service is bound.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Any other state shows the stopped look: a disabled bar, zero times, the no-track
				// title and no blinking.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Load playlist from internal storage.
	 */
	private void loadPlaylist(long maxAgeMs) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist. maxAgeMs is passed through as the MAX_AGE_MILLISECS extra.
		Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.action.LOAD",
			null, this, Audio437358_PlaylistManager.class);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

		startService(loadIntent);
	}

	/**
	 * Save playlist to internal storage.
	 */
	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself goes to the manager through
		// its static slot below, set before startService.
		Intent saveIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437358.PlaylistManager.action.SAVE",
			null, this, Audio437358_PlaylistManager.class);
		saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		/**
		 * Stash the playlist so the intent service can store it.
		 */
		Audio437358_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Save the list position and playback state.
	 */
	private void savePlaybackState() {
		// Does nothing before onCreate has set layoutManager.
		if (layoutManager != null) {
			// Save the current scroll position.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0 is stored instead and refreshPlaylistView
			// scrolls to the top.
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						AudioService.PlaybackState playerState = playlist.playbackState;
						editor.putString("playerState", playerState.name());
						// The playback state name and current index go to the same file as
						// listIndex.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Get the playlist repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs;
		String modeString;
		Playlist.RepeatMode repeatMode;

		prefs = getPrefs();
		repeatMode = null;
		if (prefs != null) {
			// A missing preference gives OFF, and a stored name that is not a RepeatMode constant
			// makes valueOf throw IllegalArgumentException. The playlist and service fallbacks
			// below apply only when getPrefs returns null.
			modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}

		// Use the suggested repeat mode if there's no user setting.
		if (repeatMode == null) {
			repeatMode = ((playlist != null) ? playlist.repeatMode
				: ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
		}

		return repeatMode;
	}

	/**
	 * Get the playlist shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs;
		String modeString;
		Playlist.ShuffleMode shuffleMode;

		prefs = getPrefs();
		shuffleMode = null;
		if (prefs != null) {
			// Same rules as getRepeatMode, with SEQUENTIAL as the default.
			modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}

		// Use the suggested shuffle mode if there's no user setting.
		if (shuffleMode == null) {
			shuffleMode = (playlist != null) ? playlist.shuffleMode
				: ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}

		return shuffleMode;
	}

	/**
	 * Returns true if the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// Whether the lists match is decided by isSamePlaylist rather than by comparing
		// references.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Implement PlaylistAdapter.ItemClickListener interface.
	 *
	 * @param itemPosition
	 */
	@Override
	public final void onItemClick(int itemPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (itemPosition < 0) {
			return;
		}
		playTrack(itemPosition);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Implement PlaylistAdapter.ContextMenuListener interface.
	 *
	 * @param itemPosition
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		AudioItem audioItem;

		// The group ids here match the cases in onContextItemSelected, and the item id carries the
		// position. Entries are added only for a valid index. The ringtone entry also needs
		// telephony, and the track info entry needs a non-null item.
		if (playlist != null) {
			if (playlist.isValidIndex(itemPosition)) {
				audioItem = playlist.getItem(itemPosition);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled) {
					if (hasTelephony()) {
						menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio437358_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes this activity and "material" to the shared static helper.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a resource array.
		String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return classNamesArray;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_REQUEST_CODE_WRITE_SETTINGS: {
				/**
				 * Continue the pending request if settings may now be written.
				 */
				if (!canWriteSettings()) {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				} else {
					if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
						saveTrackWithPermission(pendingPermissionRequest, pendingPermissionType);
					}
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before API 23, writing settings needs no runtime grant, so the result is true there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Settings.System.canWrite(this));
	}

	/**
	 * Returns true if this device may make voice calls.
	 *
	 * @return
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present, so the ringtone entry stays
		// available when the device cannot be asked.
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
}
