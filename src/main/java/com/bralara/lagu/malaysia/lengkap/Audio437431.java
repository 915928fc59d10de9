/*
 * Runs a screen that lists audio tracks and drives playback by binding to AudioService and
 * AudioCacheService, sending them action intents through startService, and reacting to local
 * broadcasts. The playlist is either built directly from resource arrays or loaded and expanded by
 * Audio437431_PlaylistManager, whose result broadcasts PlaylistManagerReceiver turns into the
 * shared playlist field, the service's playlist and the RecyclerView adapter. Shuffle and repeat
 * choices are stored in shared preferences and copied onto both the local and the service
 * playlist. A context menu per track offers sharing, a track-info dialog filled by background
 * tasks, and setting the track as ringtone, notification or alarm after a write-settings and
 * storage-permission sequence. Services are bound and receivers registered in onStart, and all are
 * released in onStop.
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

import com.bralara.lagu.malaysia.lengkap.AudioService.PlaybackState;
import com.bralara.lagu.malaysia.lengkap.CacheItem.CacheState;
import com.bralara.lagu.malaysia.lengkap.Playlist.RepeatMode;
import com.bralara.lagu.malaysia.lengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio437431 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request codes 1 to 3 do double duty: they are the confirmAction values that
	 * saveRingtoneWithPermission switches on and the permission request codes that come back in
	 * onRequestPermissionsResult, so the two uses must stay in step.
	 */
	private static final int SET_RINGTONE_PERMISSION_ID = 1;

	private static final int SET_NOTIFICATION_PERMISSION_ID = 2;

	private static final int SET_ALARM_PERMISSION_ID = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone action.
	 */
	private static final int CONFIRM_WRITE_SETTINGS_PERMISSION_ID = 50;

	/**
	 * Same file name goes to the playlist manager for LOAD, EXPAND and SAVE, so all three operate
	 * on one stored playlist.
	 */
	private final static String PLAYLIST_FILENAME = "Audio437431_playlist.json";

	private static boolean initialFlag = true;

	/**
	 * Static checker consulted by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lowercases the fixed name and appends a suffix, so the result is "audio_event".
	 */
	private static String getEventName() {
		String activityName = "Audio";
		return activityName.toLowerCase() + "_event";
	}

	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * When true, track 0 is played once both the service and the playlist are available;
	 * onServiceConnected and refreshPlaylistAdapter consume it and reset it to false.
	 */
	private boolean pendingStartFirst;

	/**
	 * Set by stopRefreshAnimation when the refresh menu item does not exist yet, so
	 * onCreateOptionsMenu can apply the expanded state later; saved in the bundle as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshAnimating;

	/**
	 * Which of the three ringtone actions is waiting on a permission step; -1 means none. Cleared
	 * on cancel, denial or completion.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Playlist index the pending ringtone action applies to; -1 means none, and onActivityResult
	 * resumes only when both pending values are set.
	 */
	private int pendingPermissionTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The activity's working playlist; onServiceConnected replaces it with the service's instance
	 * when isSamePlaylist reports a match, so both sides then share one object.
	 */
	private Playlist playlist;

	/**
	 * Decides whether the playlist comes through the manager, is saved in onStop and is reloaded
	 * or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Active tint for controls and for enabled shuffle or repeat indicators; applyThemeColor
	 * overwrites it from the toolbar theme or swatch.
	 */
	private int primaryColor = -536870913;

	/**
	 * Tint for inactive indicators, derived in applyThemeColor from the theme and primaryColor.
	 */
	private int iconTintColor = -536870913;

	/**
	 * Looked up lazily; onStop sets it to null and updatePlaybackUi or the Stopped broadcast looks
	 * it up again.
	 */
	private SeekBar seekBar;

	private TextView totalTimeView;

	private TextView currentTimeView;

	/**
	 * True between onServiceConnected and onStop or a disconnect; playTrackAt binds again only
	 * while it is false.
	 */
	private boolean serviceBound = false;

	/**
	 * Guards onStart against issuing a second bind while a first one has not connected yet;
	 * cleared in onStop.
	 */
	private boolean serviceStarting = false;

	private AudioService audioService;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Cached title view; playTrackAt sets it to null so the next updatePlaybackUi rewrites the
	 * title from the service.
	 */
	private TextView trackTitleView;

	/**
	 * Last text passed to setTrackTitle; compared with the no_track string to decide whether a new
	 * title may replace it, and saved across recreation.
	 */
	private String statusText;

	/**
	 * These flags gate which context-menu entries are added and whether their selections act.
	 */
	private boolean showRingtoneAction = true;

	private boolean showNotificationAction = true;

	private boolean showAlarmAction = true;

	private boolean showShareAction = true;

	private boolean showShareButton = true;

	/**
	 * Toggled by the blinker runnable each time it runs, alternating the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so work posted from task callbacks to it runs on the thread that
	 * built the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	private boolean paused;

	/**
	 * Receives the AudioService once bound, adopts or hands over the playlist, then starts any
	 * requested autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Later code checks audioService for null, which allows for get() yielding no service
			// here.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first so they reflect the service's state before the playlist
			// hand-off below.
			updatePlaybackUi();
			// Nothing extra happens unless the service is playing this playlist; when it is paused
			// there, the blinker starts so the current time flashes.
			if (audioService == null || !isPlayingPlaylist())
				;
			else if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service already holds a playlist that isSamePlaylist matches, the activity
			// adopts that instance so its current index and state come from the service; otherwise
			// the local playlist is pushed to the service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						// Every hand-off in this class pairs setPlaylist with startIndex = 0
						// and, mostly, setAutoPlay(false); keep them together.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent takes priority over pendingStartFirst;
				// both are cleared so playback is triggered only once per request.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingStartFirst = false;
				} else if (pendingStartFirst) {
					playTrackAt(0);
					pendingStartFirst = false;
				}
			}

			// Indicators are read back through getShuffleMode and getRepeatMode, which prefer the
			// stored preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Reacts to AudioService broadcasts only while the service plays this activity's playlist, so
	 * broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
					intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
					// stateName must name a PlaybackState constant; valueOf throws on null or an
					// unknown name.
					switch (PlaybackState.valueOf(stateName)) {
					default:
						break;

					// While preparing, the title is taken from the service, the pause button
					// shows, the time is held visible and progress resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// The seek bar is looked up again here because onStop sets it to null.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						startBlinking();

						// The title is blanked on stop unless it already shows the no_track text,
						// which stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}

					// Every state change redraws all rows so each row's play state matches the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The broadcast position goes straight into the seek bar, whose maximum
						// updatePlaybackUi sets from getDuration, and into the current-time text.
						int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

				} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no_track string; while stopped, a real
					// title is blanked unless the status already shows no_track, matching the
					// Stopped branch above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && (audioService.getPlaybackState() == PlaybackState.Stopped)) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);

				} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}

	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Setting the current file comes before mergeAndDelete on the activity-specific file
			// name, so the merge has its target set first.
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio437431_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// Drops the holder as well, so nothing keeps the disconnected service handle.
			cacheServiceHandle = null;
		}

	};

	private boolean cacheServiceBound;

	private AudioCacheService cacheService;

	private CacheServiceHolder cacheServiceHandle;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles playlist manager results: a load or expansion installs the new playlist, a failed
	 * load starts an expansion, and an expansion error resets the refresh item.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean startPlayback = false;
			String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// startPlayback is decided before the playlist field is replaced, against the old
				// playlist: true only when the service has no playlist or already plays an equal
				// one, and always false without a service.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						startPlayback = true;
					} else {
						startPlayback = false;
					}
				} else {
					startPlayback = false;
				}

				// Modes are read before the swap and applied to the loaded playlist, so stored
				// playlist data does not override the user's shuffle and repeat choice.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode partyMode = getShuffleMode();

				Playlist loadedPlaylist = Audio437431_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = partyMode;

					// The service gets the playlist before the adapter refresh, because
					// refreshPlaylistAdapter may start autoplay and compares against
					// audioService.getPlaylist.
					attachPlaylistToService(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded playlist is written back through the manager; the expanded
					// case below skips this because expandPlaylist already asks the manager to
					// save after expanding.
					savePlaylist();

					if (startPlayback) {

						// startPlayback is only true when audioService is non-null, so this call
						// cannot hit a null service.
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService == null || !isPlayingPlaylist())
						;
					else if (audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						startPlayback = true;
					} else {
						startPlayback = false;
					}
				} else {
					startPlayback = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode partyMode = getShuffleMode();

				Playlist loadedPlaylist = Audio437431_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = partyMode;

					attachPlaylistToService(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (startPlayback) {

						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}
				}

				// Expansion has finished, so the refresh item leaves the state
				// stopRefreshAnimation put it in when expandPlaylist ran.
				startRefreshAnimation();

			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything, resetting the refresh item as a finished expansion would.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;

					case ERROR_EXPANDING:
						startRefreshAnimation();
						break;
					}
				}
			}
		}

	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track where possible
	private void attachPlaylistToService(Playlist loadedPlaylist) {
		// Callers assign playlist = loadedPlaylist before calling, so the comparisons below are
		// between the service's playlist and the newly loaded one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist that is a different playlist entirely is left alone and
					// the loaded one is not handed over.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item; otherwise the item is searched in the loaded playlist, first
					// as an item and then by URI. For example, if the playing track moved from
					// index 3 to 5 after reloading, indexOf finds 5.
					int oldTrack = servicePlaylist.getCurrentIndex();
					if (oldTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							oldTrack = loadedPlaylist.indexOf(serviceItem);
							if (oldTrack == -1) {
								oldTrack = loadedPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							oldTrack = -1;
						}
					}

					// An index of -1 or out of range leaves the loaded playlist's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(oldTrack)) {
						loadedPlaylist.setCurrentIndex(oldTrack);
					}
				}

				// The loaded playlist takes over the service's playback state so the UI and saved
				// state reflect what is actually playing.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);

			audioService.startIndex = 0;
		}
	}

	/**
	 * Each tick flips the current-time view: with blinkVisible false the first run hides it and
	 * sets the flag, the next run shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Polls the service once a second and re-posts itself on the seek bar only while the service
	 * is playing, so the loop ends by itself on pause or stop; updatePlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is still passed to the seek bar but the text shows 0:00
					// rather than formatting -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					boolean canSeek = audioService.isPlaying();
					if (canSeek) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Despite its name this stops the blinker and leaves the time shown steadily; callers use it
	 * for states where the time should not flash.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the local current index first, then needs both an adapter item at that position and a
	 * bound service; if either is missing it returns with only the local index changed.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (trackItem == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);

		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		// The play intent carries the track index; the same intent is reused below for binding, so
		// onServiceConnected runs once the started service is connected.
		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
		startService(serviceIntent);

		trackTitleView = null;

		if (serviceBound) {
			updatePlaybackUi();
		} else {
			serviceStarting = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the track position;
	 * onContextItemSelected decodes the pair. The track info entry appears only for a non-null
	 * item, the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneAction && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int menuItemId = menuItem.getItemId();
		// An item id of -1 carries no track position, so the base class handles it.
		if (menuItemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		switch (groupId) {
		default:
			return super.onContextItemSelected(menuItem);

		// Ringtone, notification and alarm share one flow: write-settings permission first, then
		// storage permission inside saveRingtoneWithPermission.
		case 1:
			if (showRingtoneAction) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(SET_RINGTONE_PERMISSION_ID, menuItemId);
				} else {
					requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_ID, menuItemId);
				}
			}
			return true;

		case 2:
			if (showNotificationAction) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(SET_NOTIFICATION_PERMISSION_ID, menuItemId);
				} else {
					requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_ID, menuItemId);
				}
			}
			return true;

		case 3:
			if (showAlarmAction) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(SET_ALARM_PERMISSION_ID, menuItemId);
				} else {
					requestWriteSettingsPermission(SET_ALARM_PERMISSION_ID, menuItemId);
				}
			}
			return true;

		case 4:
			if (showShareAction) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(menuItemId);
					if (audioItem != null) {
						// The share text comes from formatNowPlaying, with a fallback naming the
						// app when the text is empty.
						String message = formatNowPlaying(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;

		case 6:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(menuItemId);
				if (audioItem != null) {
					// Stores the item and opens progress dialog 3; onPrepareDialog for that id
					// picks up pendingItem and starts the fetch.
					audioItem.type.isLiveStream();
					this.pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;

		case 11:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(menuItemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own IdGenerator request code; PendingIntents
					// with the same request code and equal intents would be matched to one
					// another, letting one track's play request replace another's.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", menuItemId);
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437431_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
					}
					// A nested PendingIntent lets the player reload this activity's playlist file
					// when it starts playback after the download.
					Intent loadIntent = Audio437431_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY true and the play PendingIntent starts the cache service.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, playPendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		// Download only: same as above but without autoplay and without a play intent.
		case 12:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(menuItemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;

		case 13:
			// Cancelling needs the bound cache service; nothing is sent by intent here.
			if (this.playlist != null && cacheService != null) {
				AudioItem audioItem = this.playlist.getItem(menuItemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;

		case 14:
		case 15:
			playTrackAt(menuItemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service is playing.
		case 16:
			if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;

		case 17:
			if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;

		// Restarting progress: on the playing track it seeks to 0 and clears stored progress, on
		// any other track it only clears stored progress, and only the cache-service path counts
		// as a change there.
		case 18:
			if (audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(this.playlist.getUri(menuItemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(this.playlist.getUri(menuItemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(menuItemId);
				if (audioItem != null) {
					if (cacheService != null) {
						// Deletes through the bound service if present, otherwise via a DELETE
						// intent that starts the cache service.
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
				}
			}
			return true;
		}
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the service this playlist and asks for its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.startIndex = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

		} else if (id == R.id.prev) {
			// When the service is playing this playlist, prev and next go to the service;
			// otherwise only the local selection moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			ShuffleMode partyMode = getShuffleMode();
			if (partyMode == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			default:
				break;

			case ALL_TRACKS: // Change to OFF
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case OFF: // Change to ONE_TRACK
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK: // Change to ALL_TRACKS
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	/**
	 * Asks the manager to load the stored playlist file; maxAgeMillis is passed as
	 * MAX_AGE_MILLISECS, 0 from onCreate while track info is shown or pending, one day otherwise.
	 * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.action.LOAD", null, this, Audio437431_PlaylistManager.class);
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437431_PlaylistManager.class);

		// The manager is seeded with a playlist built from the expander, carrying the current
		// modes and the class name as id, before the EXPAND intent names the resource arrays to
		// fill it from.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio437431/playlist_862328_245788_437431";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio437431_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437431_track_files);
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437431_track_titles);
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437431_track_descriptions);
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437431_track_types);
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Puts the refresh item into its expanded action-view state, or records that it should be
		// once the menu exists.
		stopRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
	 * position saved by savePlaybackPosition, then starts any pending autoplay.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null) {
			return;
		}

		boolean isInitialAdapter = false;
		if (recyclerView.getAdapter() == null) {
			isInitialAdapter = true;
		} else {
			isInitialAdapter = false;
		}
		if (isInitialAdapter) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437431));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean needStartIndex = !playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay only starts when the service is stopped, or paused on a different
				// playlist; a paused track of this same playlist is left paused, and the request
				// is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && needStartIndex)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingStartFirst = false;
			} else if (pendingStartFirst) {
				boolean needStartIndex = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && needStartIndex)) {
					playTrackAt(0);
				}
				pendingStartFirst = false;
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; getPreferences below is a
	 * separate per-activity file holding list and player positions.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	// Returns the currently selected repeat mode. To change the repeat mode, call setRepeatMode.
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		// With prefs present the result is the stored name or the OFF default, so the playlist and
		// service fallbacks below apply only when prefs is null; a stored name that is not a
		// RepeatMode constant makes valueOf throw.
		RepeatMode savedMode = (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
		if (savedMode != null) {
			return savedMode;
		}

		if (playlist != null) {
			return playlist.repeatMode;
		} else if (audioService != null) {
			return audioService.getRepeatMode();
		} else {
			return RepeatMode.OFF;
		}
	}

	// Returns the currently selected shuffle mode. To change the shuffle mode, call setPlaylistMode.
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
		ShuffleMode savedMode = (prefs != null) ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		if (savedMode != null) {
			return savedMode;
		}

		if (playlist != null) {
			return playlist.shuffleMode;
		} else if (audioService != null) {
			return audioService.getShuffleMode();
		} else {
			return ShuffleMode.SEQUENTIAL;
		}
	}

	private void savePlaybackPosition() {
		// Save the list position (first completely visible item) and the player state
		if (layoutManager != null) {
			// -1 means no row is completely visible, which is stored as 0 so scrollToPosition gets
			// a valid index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor ed = settings.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further in its pause.
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when the service and the activity hold the same playlist by isSamePlaylist; most
	 * UI updates and broadcasts are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Applies a shuffle mode to the local and service playlists, updates the indicator, stores the
	 * choice for getShuffleMode and shows the message if one is given.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// When the service holds the same instance as playlist, which onServiceConnected
				// can arrange, the local shuffle above has already reordered it.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service and local playlist, updates the indicator and stores it
	 * under REPEAT_MODE; menu callers pass null so no toast appears.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", duration);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode partyMode) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int color;
			// SHUFFLE keeps the current drawable and takes the active colour; every other mode
			// resets the icon and uses the inactive tint.
			switch (partyMode) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = iconTintColor;
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = iconTintColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;
			}

			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK take
			// primaryColor and the rest iconTintColor. The final setColorFilter below overrides
			// the filters set inside the cases.
			switch (repeatMode) {
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				color = iconTintColor;
				break;

			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconTintColor;
				break;

			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			}

			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds title plus any of artist, album and year in parentheses, then the URI for shareable
	 * items, and inserts it into listening_to; for example title Song, artist A, album B gives
	 * "Song (A, B)". Without a title only the URI is used.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String msg = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				msg = trackTitle;

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					msg += " (";
					if (haveArtist) {
						msg += artist;
						if (haveAlbum) {
							msg += ", " + album;
						}
						if (haveYear) {
							msg += ", " + year;
						}

					} else if (haveAlbum) {
						msg += album;
						if (haveYear) {
							msg += ", " + year;
						}

					} else if (haveYear) {
						msg += year;
					}
					msg += ")";
				}

				if (audioItem.isShareable()) {
					String streamUrl = audioItem.uri;
					if (msg.length() > 0) {
						msg += " ";
					}

					msg += streamUrl;
				}
			} else {
				String streamUrl = audioItem.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					msg += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, msg);
	}

	/**
	 * Records the pending action, then either asks for storage permission, with an explanation
	 * first when the system suggests one, or performs the action at once and clears the pending
	 * values.
	 */
	private void saveRingtoneWithPermission(int confirmAction, int trackPosition) {

		pendingPermissionType = confirmAction;
		pendingPermissionTrack = trackPosition;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the storage permission is needed before asking for it
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the stored action type, so
							// onRequestPermissionsResult knows which ringtone kind to set.
							ActivityCompat.requestPermissions(Audio437431.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;

						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});

			} else {
				// confirmAction doubles as the request code, matching the cases in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, confirmAction);
			}

		} else {
			switch (confirmAction) {
			case SET_RINGTONE_PERMISSION_ID:
				setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION_PERMISSION_ID:
				setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM_PERMISSION_ID:
				setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Requires mounted external storage, a valid index, a non-live track, and telephony for the
	 * ringtone type; then SetRingtoneService receives the item, the playlist folder and the type,
	 * and reports back by broadcast.
	 */
	private void setAsRingtone(int position, int type) {

		String stateName = Environment.getExternalStorageState();
		boolean canSave = Environment.MEDIA_MOUNTED.equals(stateName);
		if (!canSave) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {

				AudioItem trackItem = null;
				if (playlist.isValidIndex(position)) {
					trackItem = playlist.getItem(position);
				}

				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type throws, and callers only
	 * pass the three handled types.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is only shown when playing and the service is on this playlist; exactly
		// one of play and pause is visible.
		playing = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Checks on disk that the cache path for the given name exists; false without a bound cache
	 * service or with a null or empty name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. Without the service
	 * playing this playlist everything resets to no track; otherwise range, position, times and
	 * title come from the service.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the current one only when no title view is
					// cached, no status exists or the status is the no_track text, so an error
					// text set by a broadcast survives.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeText;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeText = TimeFormatter.format(totalTime);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);

					// Only a playing service starts the once-a-second progress loop.
					boolean canSeek = audioService.isPlaying();
					if (canSeek) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call; user drags seek the service only while
				// it plays this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser && audioService != null) {
							boolean canSeek = isPlayingPlaylist();
							if (canSeek) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so saved state still carries the
		// latest text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Retained across orientation changes
	int trackInfoScrollY;

	// Retained across orientation changes
	String trackInfoTitle;

	// Retained across orientation changes
	String trackInfoAlbum;

	// Retained across orientation changes
	String trackInfoArtist;

	// Retained across orientation changes
	String trackInfoYear;

	// Retained across orientation changes
	String trackInfoShoutcast;

	// Retained across orientation changes
	String trackInfoDescription;

	private View trackInfoView;

	/**
	 * -1 marks an unresolved value; onCreate fills it from AppNameResolver.resolveId and it is
	 * passed to getAppName for share fallbacks.
	 */
	int accentColor = -1;

	/**
	 * True while the track info dialog is open; OK or cancel clear it, and while true onCreate
	 * loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose info is being fetched; saved as GettingTrackInfo so a recreated activity can
	 * resume the fetch.
	 */
	AudioItem pendingItem;

	/**
	 * Running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;

	private int toolbarColor;

	// Retained across orientation changes
	volatile String lastBadHtml;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; read only on a
	 * fresh start.
	 */
	private int autoPlayTrack = -1;

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
		boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	/**
	 * With the menu item present its action view is expanded; before onCreateOptionsMenu has run,
	 * refreshAnimating is set so the menu applies the state when it is built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the refresh item's action view and clears the deferred flag, undoing
	 * stopRefreshAnimation.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * False for null and for the value recorded in lastBadHtml, which onPrepareDialog uses to skip
	 * fetching a stream already known to fail.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fetch and, on the handler's thread, closes progress dialog 3, fills the
	 * trackInfo fields from the item and metadata, and opens dialog 2, whose onPrepareDialog
	 * copies those fields into the view.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);

					String shoutcastText = "";
					// TrackMetadata.empty() is compared by identity as the marker for "no
					// metadata".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String description = metadata.getSongTitle();
						// description is dereferenced, so getSongTitle must not return null.
						if (description.length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// online non-zero selects the online text; the listener counts and bitrate
						// are formatted into the resource strings, one per line.
						shoutcastText = String.valueOf(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = shoutcastText;

					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(audioItem.uri);
				}

			});
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio437431_activity_title);

		// The controls stub is inflated before the button lookups below, since those views come
		// from the inflated layout.
		ViewStub buttonsView = (ViewStub) findViewById(R.id.music_controls);
		if (buttonsView != null) {
			buttonsView.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id given in its own layout instead of taking
			// one from the stub.
			buttonsView.setInflatedId(View.NO_ID);
			if (buttonsView.inflate() == null) {
				buttonsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		ImageButton iv = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is used without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppNameResolver.resolveId(this);
		}

		// State written by onSaveInstanceState is restored before the playlist decision below,
		// which depends on showingTrackInfo and pendingItem.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent ownIntent = getIntent();
		// Autoplay is only taken from a fresh launch, so recreating after rotation does not replay
		// the request.
		if (ownIntent != null && savedInstanceState == null) {
			autoPlayTrack = ownIntent.getIntExtra("AutoPlayTrack", -1);

			ownIntent.getBooleanExtra("fromNotification", false);
		}

		pendingStartFirst = false;

		// While the manager is already loading or expanding, the activity only sets its flags and
		// waits for the result broadcast instead of starting another request.
		if (Audio437431_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio437431_track_types, R.array.Audio437431_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio437431_PlaylistManager.isExpanding(this)) {
				stopRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio437431_track_types, R.array.Audio437431_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload immediately while track info is shown or pending, otherwise accept a playlist up to one day old
				long maxAgeMillis = showingTrackInfo || pendingItem != null ? 0 : 86400000L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio437431/playlist_862328_245788_437431";
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio437431_track_files, R.array.Audio437431_track_titles, R.array.Audio437431_track_descriptions, R.array.Audio437431_track_types);
				filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.playlistId = getClass().getName();
				playlist = filledExpander.build();

				refreshPlaylistAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColor take its colours from the toolbar theme; onToolbarSwatchReady
		// can later reapply with a real colour.
		applyThemeColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio437431_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below API level 23 writing system settings needs no runtime grant, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Records the pending action and, on confirmation, opens the system write-settings screen for
	 * this package; the answer is checked in onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(int confirmAction, int trackPosition) {

		pendingPermissionType = confirmAction;
		pendingPermissionTrack = trackPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				default:
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
					startActivityForResult(intent, CONFIRM_WRITE_SETTINGS_PERMISSION_ID);
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CONFIRM_WRITE_SETTINGS_PERMISSION_ID:
			// The result code is ignored and canWrite is checked again; if allowed, the pending
			// action continues to the storage-permission step.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					saveRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else { // Permission denied
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case SET_RINGTONE_PERMISSION_ID:
			// An empty grantResults array, as when the request is interrupted, counts as denial;
			// pending values are cleared after every outcome.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case SET_NOTIFICATION_PERMISSION_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case SET_ALARM_PERMISSION_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Expandable playlists are refreshed on return: re-expanded when the manager last
		// expanded, or reloaded with a one-day age when it last saved.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio437431_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog 2 copies the trackInfo fields into its view, showing each section only when its text
	 * is non-empty; dialog 3 starts fetching info for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				String title = trackInfoTitle;

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content;
							// scrolling earlier would have no height to scroll within.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String url = audioItem.uri;

					// Live streams get a metadata fetch unless the URL matches lastBadHtml, in
					// which case empty metadata is shown at once.
					if (isNewHtml(url)) {
						pendingItem = audioItem;

						// The listener also records a failing stream in lastBadHtml.
						MetadataFetchTask metaTask = new MetadataFetchTask(new Audio437431MetadataListener(this, audioItem));
						pendingTask = metaTask;
						metaTask.execute(new String[] { url });

					} else { // Known bad page
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingItem = audioItem;

					TrackInfoCallback listener = new Audio437431TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset()) { // File
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							String path = audioItem.uri;

							// A non-empty playlist folder prefixes the asset path, so folder audio
							// and uri a.mp3 open audio/a.mp3.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(3);

										String description = getString(R.string.metadata_status_offline);
										String title = audioItem.title;
										trackInfoTitle = title;
										trackInfoShoutcast = description;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}

								});
							}
						}
					} else { // On-demand stream
						// Non-asset, non-live items are read by a stream info task from their URI.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						pendingTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					}
				}

			} else {
				// No pending item: the progress dialog is closed and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(3);
							showToast(getString(R.string.error_could_not_get_selected_item));
						}

					});
				}
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;

		case 2:
			LayoutInflater dialogLayoutInflater = LayoutInflater.from(this);
			int trackInfoDialogLayoutResID = R.layout.audio_track_info;
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = dialogLayoutInflater.inflate(trackInfoDialogLayoutResID, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}

			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}

			});
			AlertDialog infoDialog = builder.create();
			dialog = infoDialog;
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running task and forgets the item,
					// so no info dialog follows.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}

			});
			dialog = progressDialog;
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed when the share
		// button is off.
		if (showShareButton) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and a deferred expanded state is applied now
		// that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				stopRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				// Marks the submenu entries matching the stored shuffle and repeat modes as
				// checked.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
			break;

		// The list position is saved before expanding so the rebuilt adapter scrolls back to it.
		case R.id.refresh: {
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
			break;

		case R.id.share: {
			String message = "";
			// Share prefers the service's now-playing text and shareable URI, falls back to the
			// local current item, and finally to a message naming the app.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0) {
					String text = !trackTitle.equals(getString(R.string.no_track)) ? trackTitle : "";
					if (text.length() > 0) {
						message = getString(R.string.listening_to, text);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					String streamUrl = audioItem.uri;
					if (message.length() > 0) {
						message += " ";
					}
					message += streamUrl;
				}
			} else if (playlist != null) {
				int track = playlist.getCurrentIndex();
				if (track != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = formatNowPlaying(audioItem);
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			handled = true;
		}
			break;

		case R.id.stop: {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
		}
			break;

		case R.id.repeat_mode_all: {
			// Repeat items only count as handled when a playlist exists; otherwise the base class
			// also receives them.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
			break;

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
			break;

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
			break;

		// Shuffle items change the mode but leave handled false, so the base class is also called
		// for them.
		case R.id.shuffle_mode_off: {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
		}
			break;

		case R.id.shuffle_mode_on: {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
		}
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void applyThemeColor(int swatchColor) {
		// For -1 the text colour of the toolbar theme becomes primaryColor; when no theme is found
		// primaryColor keeps its previous value. The inactive tint is then derived from the theme
		// and primaryColor.
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
				primaryColor = swatchColor;
			}
		} else {
			primaryColor = swatchColor;
		}
		iconTintColor = primaryColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
		}

		// Tint the player controls
		ImageView iv;
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int bodyColor) {

		// -1 means no header colour; otherwise the controls panel takes it as background.
		if (headerColor != -1) {
			toolbarColor = headerColor;

			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(bodyColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view at save time so it can be restored
		// by onPrepareDialog.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound once per start; serviceStarting prevents duplicate binds until
		// onStop resets it.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent startIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only if not already registered; onStop unregisters and clears
		// each, so every start registers them anew.
		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If audioService is null at this point the controls show the reset no-track state until
		// onServiceConnected refreshes them.
		updatePlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves list position and player state whenever the activity leaves the foreground.
		savePlaybackPosition();
		paused = false;
	}

	void savePlaylist() {
		Intent serviceIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437431.PlaylistManager.action.SAVE", null, this, Audio437431_PlaylistManager.class);
		serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager's current playlist is set before SAVE starts, so the service saves this
		// instance.
		Audio437431_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Skips saving while the manager is busy, so the save does not run alongside an
			// expansion or another save.
			if (!Audio437431_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		startRefreshAnimation();
	}

	@Override
	protected void onDestroy() {

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// The blinker is stopped before the base onDestroy so its runnable no longer touches the
		// current-time view.
		blinker.stop();

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Reconciles cache-service records with the playlist off the main thread and returns whether
	 * any record changed; the activity field must be set before execution. onPostExecute redraws
	 * the list when something changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Audio437431 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() is compared against instead of the service's current item
					// when the service is on another playlist.
					AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.cacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
								// A downloaded flag is cleared when caching is off or the file is
								// gone; a DOWNLOADED state without the flag is set to flagged if
								// the file exists and caching is on, otherwise reset to NONE.
								if (cacheItem.downloaded) {
									if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(filename, false);
										updated = true;
									}

								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(filename, true);
									} else {
										activity.cacheService.setItemStatus(filename, CacheState.NONE);
									}
									updated = true;
								}

								CacheState status = cacheItem.state;
								// Queued items download when auto-download is on; a PLAYING or
								// STREAMING status on anything but the track being played is reset
								// to STOPPED.
								if (downloadQueued && status == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!playingPlaylist || !isPlayingItem)) {
									activity.cacheService.setItemStatus(filename, CacheState.STOPPED);
									updated = true;
								}
							}

							// Mirror the service's playback state on the playing track
							if (playingPlaylist && isPlayingItem) {
								CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									cacheState = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
								} else {
									// A track that is neither playing nor paused keeps its cache
									// status.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(filename, cacheState);
								updated = true;
							}
						}
					}

				} else {
					// Without a service only the downloaded flags and states are reconciled;
					// playback statuses are left alone.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							if (activity.cacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
								if (cacheItem.downloaded) {
									if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(filename, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(filename, true);
									} else {
										activity.cacheService.setItemStatus(filename, CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled task or no change leaves the list as it is.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
