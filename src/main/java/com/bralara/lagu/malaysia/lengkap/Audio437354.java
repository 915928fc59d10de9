/*
 * Shows one fixed audio playlist in a list, with playback controls, a seek bar, shuffle and repeat
 * toggles, and per-track context actions: setting a ringtone, notification or alarm sound,
 * sharing, track info, and cache download, pause, stop and delete. Playback runs in AudioService
 * and cached files in AudioCacheService; onStart binds both and onStop unbinds them, so
 * audioService, audioCacheService and playlist are shared fields that may be null at any time.
 * Building, loading and saving the playlist go through intents to Audio437354_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver; it installs the new
 * playlist and hands it to the service. Playback changes come back as broadcasts to
 * AudioServiceReceiver, which updates the title, buttons and seek bar only while the service is
 * playing this activity's playlist. Shuffle and repeat modes are kept in shared preferences and
 * applied to every playlist this activity builds or receives.
 */
package com.bralara.lagu.malaysia.lengkap;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import com.bralara.lagu.malaysia.lengkap.Playlist.AdvanceReason;
import com.bralara.lagu.malaysia.lengkap.Playlist.ExpandMode;
import com.bralara.lagu.malaysia.lengkap.Playlist.RepeatMode;
import com.bralara.lagu.malaysia.lengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons wired in onCreate, and is passed to PlaylistAdapter as
 * both item-click and context-menu listener in refreshList, so all user input arrives at onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio437354 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
	/**
	 * Reconciles the cache service's per-URI records with the files on disk and with the player's
	 * state, on a background thread. doInBackground returns a Boolean telling whether any record
	 * changed, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Owning activity. It must be assigned before execute, because doInBackground reads its
		 * playlist and services straight away without a null check on this field.
		 */
		Audio437354 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = audio.playlist;
			// Set whenever a cache record is changed; onPostExecute uses it to decide whether the
			// adapter is notified.
			boolean updated = false;
			if (playlist != null && audio.audioCacheService != null) {
				// When caching is turned off, every downloaded flag met below is cleared, even if
				// its file still exists.
				boolean keepCached = CachePreferences.isCacheEnabled();
				// When true, items whose record is still QUEUED are passed to download in the loop
				// below, provided they are cacheable and not live streams.
				boolean cancelQueued = CachePreferences.isAutoDownloadEnabled();
				// With a bound player, this branch also reconciles the PLAYING, STREAMING and
				// PAUSED states against the service's current item; the else branch checks only
				// flags and files.
				if (audio.audioService != null) {
					boolean isPlayingCurrent = audio.playlist
							.isSamePlaylist(audio.audioService.getPlaylist());
					AudioItem currentItem;
					// When another playlist is active, the comparison item is AudioItem.empty().
					// The later checks also test isPlayingCurrent, so in that case no item of this
					// list is treated as current.
					if (isPlayingCurrent)
						currentItem = audio.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = audio.playlist.size();

					for (int i = 0; i < count; i++) {
						// Checked once per item, so cancel(true) from onStop ends the walk early
						// while keeping the changes already made.
						if (isCancelled())
							break;

						AudioItem item = audio.playlist.getItem(i);
						// Null entries are skipped, so a playlist with gaps doesn't stop the walk.
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean current = item.isSameAs(currentItem);

						if (audio.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audio.audioCacheService
									.getCacheItem(uri);
							// A record flagged downloaded loses the flag when caching is off or
							// its file is no longer at the cache path.
							if (cacheItem.downloaded) {
								if (!keepCached
										|| !audio.isCachedFileAvailable(cacheItem.fileName)) {
									audio.audioCacheService.setItemFlag(uri,
											false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// The record is not flagged but is in the DOWNLOADED state. The
								// flag is restored if caching is on and the file exists; otherwise
								// the state goes back to NONE. Either way the record counts as
								// changed.
								if (keepCached
										&& audio.isCachedFileAvailable(cacheItem.fileName)) {
									audio.audioCacheService.setItemFlag(uri,
											true);
								} else {
									audio.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
								}

								updated = true;
							}
							// State is read after the flag fixes above, so a QUEUED record can be
							// started here in the same pass.
							CacheItem.CacheState state = cacheItem.state;
							if (cancelQueued
									&& state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									audio.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingCurrent || !current)) {
								// A PLAYING or STREAMING record that is not the service's current
								// item of this playlist is marked STOPPED, so rows left over from
								// an earlier track stop showing as active.
								audio.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// Only the item the service is currently on, within this playlist, reaches
						// the status update below.
						if (!isPlayingCurrent || !current) {
							continue;
						}
						// Example: the service is playing and isStreaming is true, so the state is
						// STREAMING; playing but not streaming gives PLAYING; paused gives PAUSED.
						// A stopped current item keeps its record unchanged.
						if (audio.audioService.isPlaying()) {
							if (audio.audioService.isStreaming()) {
								audio.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.STREAMING);
							} else {
								audio.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PLAYING);
							}
							updated = true;
						} else if (audio.audioService.isPaused()) {
							audio.audioCacheService.setItemStatus(uri,
									CacheItem.CacheState.PAUSED);
							updated = true;
						}
					}
				} else {
					// With no bound player, only the downloaded flag and the DOWNLOADED state are
					// reconciled; playback states stay as stored.
					int count = audio.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = audio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (audio.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audio.audioCacheService
									.getCacheItem(uri);
							// The flag stays only while caching is on and the file is present;
							// otherwise it is cleared and the record counts as changed.
							if (cacheItem.downloaded) {
								if (keepCached
										&& audio.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								audio.audioCacheService.setItemFlag(uri,
										false);
							} else {
								// Records that are neither flagged nor DOWNLOADED need no change.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCached
										&& audio.isCachedFileAvailable(cacheItem.fileName)) {
									audio.audioCacheService.setItemFlag(uri,
											true);
								} else {
									audio.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (audio.playlist != null) {
				AudioCacheService service = audio.audioCacheService;
			}

			// Every path ends here, so onPostExecute can always cast the result to Boolean.
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isUpdated = (Boolean) result;
			// Skipped after cancellation so that a stopped activity does not redraw its list.
			// recyclerView is null until onCreate assigns it.
			if (!isCancelled() && isUpdated && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playback broadcasts on the local broadcast manager; it is registered in onStart and
	 * unregistered in onStop. Each action is ignored while the service holds a different playlist,
	 * so playback started elsewhere leaves this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED"
						.equals(action)) {
					String state = intent
							.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
					intent
							.getIntExtra(
									"com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
									0);
					// The STATE extra must name a PlaybackState constant. Enum.valueOf throws on a
					// null or unknown name.
					switch (PlaybackState.valueOf(state)) {
					// Paused shows the play button and makes the elapsed time blink until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Playing calls updateControls, which re-reads duration and position and
					// schedules progressUpdater while the service plays.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// While a track prepares, the title comes from the service, the pause button
					// is shown and progress is reset to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService
									.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						String noTrack = getString(R.string.no_track);
						// The title is blanked only when it isn't already the no-track string, so
						// that string, when set by updateControls, survives a stop.
						if (statusText != null
								&& !statusText.equals(noTrack))
							setTrackTitle("");
						break;
					}
					// Redrawn after each state change so that row indicators follow it;
					// recyclerView is assumed to have been set by onCreate.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)

						adapter.notifyDataSetChanged();
				} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// The position is in the same units the seek bar's max was set from in
					// updateControls (audioService.getDuration), and it is also shown as formatted
					// elapsed time.
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent
							.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
					// Empty text falls back to the no-track string.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						// While the service is stopped and the title is not the no-track string,
						// the new text is replaced by an empty title, as in the Stopped case
						// above.
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
							String noTrack = getString(R.string.no_track);
							if (statusText != null && !statusText.equals(noTrack))
								text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR"
						.equals(action)) {
					// Errors are shown in place of the track title; a broadcast without a message
					// leaves the title as it is.
					String message = intent
							.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET"
					.equals(action))
				"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR"
						.equals(action);
		}
	}

	/**
	 * Receives the outcomes of the LOAD, EXPAND and SAVE requests sent to
	 * Audio437354_PlaylistManager. The new playlist is taken from the manager's static current
	 * playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Evaluated before the field is replaced; the local playlist declared below is not
				// in scope yet, so this compares the service's list with the old field. A service
				// with no playlist also counts as a match, so it receives the new list.
				boolean isPlayingCurrent = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences, so a loaded playlist gets the user's saved shuffle
				// and repeat settings, whatever it carried itself.
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();
				// This local shadows the field; Audio437354.this.playlist is used below to write
				// the field.
				Playlist playlist = Audio437354_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio437354.this.playlist = playlist;
					Audio437354.this.playlist.repeatMode = repeat;
					Audio437354.this.playlist.shuffleMode = shuffle;
					syncPlaylistWithService(Audio437354.this.playlist);
					refreshList();
					updateControlIndicators();
					// savePlaylist registers this object as the manager's current playlist again
					// and starts a SAVE request with it.
					savePlaylist();
					// As at each other place in this class where the service receives a playlist,
					// startIndex is reset to 0 right after setPlaylist.
					if (isPlayingCurrent) {
						audioService.setPlaylist(Audio437354.this.playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					// A paused session of this list needs blinking restarted, because
					// updateControls called just above does not start it.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist exists, so one is built from the resource arrays.
				// expandPlaylist's request ends in PLAYLIST_EXPANDED or ERROR back in this
				// receiver.
				expandPlaylist();
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handoff as the loaded case, but without saving or refreshing the controls;
				// the expand request already asked the manager to save afterwards.
				boolean isPlayingCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio437354_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio437354.this.playlist = playlist;
					Audio437354.this.playlist.repeatMode = repeatMode;
					Audio437354.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Audio437354.this.playlist);
					refreshList();
					updateControlIndicators();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(Audio437354.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress is collapsed after each expand result, whether or not a
				// playlist came back.
				hideRefreshMenu();
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusStr = intent
						.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws if the STATUS extra doesn't name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					// Only an expansion error needs the refresh progress hidden; other statuses
					// are ignored here.
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Older per-activity cache index. When the cache service binds, it is passed to mergeAndDelete
	 * after audio_cache.dat has been selected.
	 */
	private static final String FILENAME_CACHE = "Audio437354_cache.dat";
	/**
	 * File name given to the playlist manager for every load, expand and save request from this
	 * activity.
	 */
	private static final String FILENAME_JSON = "Audio437354_playlist.json";
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog;
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while metadata is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Returns the string audio_event, built from a lower-cased prefix and a fixed suffix.
	 */
	private static String sendAnalyticsEvent() {
		StringBuilder sb = new StringBuilder();
		sb.append("Audio".toLowerCase());
		sb.append("_event");
		return sb.toString();
	}

	/**
	 * -1 means unset; onCreate then fills it from AppNameResolver.resolveId, and share texts later
	 * pass it to AppNameResolver.getAppName.
	 */
	int accentColor;

	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. The bind completes after
	 * onStart returns, so every use tests for null.
	 */
	private AudioService audioService;

	/**
	 * True when the track resources have to be expanded by the playlist manager. It chooses load,
	 * save and refresh behaviour in onCreate, onRestart and onStop, and is carried across
	 * recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * The list shown on screen. It is replaced on LOADED and EXPANDED broadcasts, and by the
	 * service's own object when both describe the same playlist.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu holds the refresh item; showRefreshMenu and
	 * hideRefreshMenu expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
	 * then repeats showRefreshMenu.
	 */
	private boolean progressActive;
	/**
	 * Whether the refresh item stays in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Contents of the track info dialog. They are kept in fields and in the saved bundle so that
	 * onPrepareDialog can fill the dialog again after recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is up, and saved
	 * so that a recreated activity fetches it again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * hasNewMetadata compares an item's uri with this value; when they are equal, a live stream's
	 * info dialog opens with empty metadata instead of fetching.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text passed to setTrackTitle; it is compared with the no-track string and saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * When true, the first track is played once the service connects or the list is refreshed, and
	 * the flag is then cleared.
	 */
	private boolean autoPlayPending;

	/**
	 * -1 means no request pending. Otherwise it holds 1, 2 or 3 (ringtone, notification, alarm),
	 * which is also the permission request code.
	 */
	private int pendingPermissionAction = -1;

	/**
	 * Playlist index of the item chosen for a sound request, or -1; it is carried through the
	 * permission dialogs.
	 */
	private int pendingPermissionType = -1;

	private boolean retainingInstance;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	//initially set to stream
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when the cache service connects and cleared in onStop, so cache actions fall back to
	 * service intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheServiceHolder serviceHolder;

	private boolean cacheBound;
	private Toast toast;
	/**
	 * Initial tints; applyToolbarColors replaces them whenever a text color or a toolbar theme can
	 * be resolved.
	 */
	private int accentColorLight = -536870913;
	private int tintColor = -536870913;

	/**
	 * Set in onServiceConnected; onStop unbinds only when it is true.
	 */
	private boolean serviceBound;

	/**
	 * Set when onStart requests the bind, so a second onStart before the connection arrives does
	 * not bind again; onStop clears it together with serviceBound.
	 */
	private boolean serviceStarted;

	/**
	 * Feature switches, all true from the initializer; they decide which context and options menu
	 * entries appear and which actions run.
	 */
	private boolean ringtoneEnabled;

	private boolean notificationEnabled;

	private boolean alarmEnabled;

	private boolean shareEnabled;

	private boolean shareMenuEnabled;

	/**
	 * Visibility that the next blink tick applies to the elapsed-time view.
	 */
	private boolean blinkOn;

	/**
	 * Created when the instance is built, so runnables posted from fetch callbacks run on the
	 * thread that created the activity.
	 */
	private final Handler handler;

	/**
	 * Drives the blinking elapsed time while paused; started by startBlinking and stopped by
	 * stopBlinking and onDestroy.
	 */
	private BlinkTimer progressBlinker;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio437354.CacheSyncTask cacheUpdateTask;

	private int lastRotation;

	/**
	 * Track requested by the launching intent, or -1. It is consumed once, by onServiceConnected
	 * or by refreshList.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private Runnable progressUpdater;

	{
		// Runs for each new instance before any lifecycle call, setting defaults and building the
		// callbacks below; each callback captures this activity.
		accentColor = -1;
		this.serviceBound = false;
		this.serviceStarted = false;
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareEnabled = true;
		this.shareMenuEnabled = true;
		this.blinkOn = false;
		this.handler = new Handler();
		// Each tick flips the elapsed-time view between visible and invisible, so stopBlinking has
		// to force it visible again afterwards.
		this.progressBlinker = new BlinkTimer(new Runnable() {
			public final void run() {
				if (Audio437354.this.currentTimeView != null) {
					TextView currentView = Audio437354.this.currentTimeView;
					int visibility = Audio437354.this.blinkOn ? View.VISIBLE
							: View.INVISIBLE;
					currentView.setVisibility(visibility);
					Audio437354.this.blinkOn = !Audio437354.this.blinkOn;
				}
			}
		});
		this.lastRotation = -1;
		this.autoPlayTrack = -1;
		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name,
					IBinder service) {
				// The binder is cast to ServiceBinder and its serviceRef read; the result is
				// null-checked below before the service is used.
				Audio437354.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef
						.get();
				Audio437354.this.serviceBound = true;
				// The controls show the service's state at once, including a track already playing
				// when the screen opens.
				Audio437354.this.updateControls();
				if (audioService != null && isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState state = audioService
							.getPlaybackState();
					if (state == PlaybackState.Paused)
						startBlinking();
				}
				if (playlist != null && audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0) {
						// When the service already plays an equal playlist, the activity adopts
						// the service's object, so both share one current index and order.
						if (playlist.isSamePlaylist(serviceList)) {
							playlist = serviceList;
							// startIndex 0 and autoplay off keep the bind itself from starting
							// playback. Only the pending autoplay below may start a track.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								((PlaylistAdapter) adapter)
										.setPlaylist(serviceList);
							}
						}
					} else {
						// A service with no playlist, or an empty one, is given this list without
						// starting playback.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A track named by the launching intent takes precedence over generic
					// autoplay, and each is consumed once. Example: AutoPlayTrack=3 leads to
					// playTrack(3) here, and autoPlayTrack returns to -1 so that refreshList
					// doesn't play it again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}

				}

				updateControlIndicators();
			}

			@Override
			public final void onServiceDisconnected(
					ComponentName name) {
				// Only the bound flag is cleared here; audioService itself is cleared in
				// onDestroy.
				serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name,
					IBinder service) {
				// setCurrentFile runs before mergeAndDelete, so the merge goes into the file just
				// selected.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
						.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDelete(FILENAME_CACHE);
			}

			@Override
			public final void onServiceDisconnected(
					ComponentName name) {
				// serviceHolder is dropped together with the flag; audioCacheService is cleared in
				// onStop.
				cacheBound = false;
				serviceHolder = null;
			}
		};
		// Refreshes the seek bar and elapsed time, then reschedules itself a second later only
		// while the service is still playing, so a pause or stop ends the chain.
		this.progressUpdater = new Runnable() {
			public final void run() {
				if (audioService != null && seekBar != null) {
					int position = audioService.getPosition();
					// -1 is how the service reports an unknown position; the text then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(Audio437354.this.progressUpdater,
								1000L);
				}
			}
		};
	}

	/**
	 * Builds the share text "title (details) uri" inside the listening_to format. An item with no
	 * title uses its uri alone, and a null item passes an empty string to the format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String year = item.year;
				String comment = item.comment;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasComment = comment != null && comment.length() > 0;

				// Details are album, year and comment joined by ", ". Example: title Song, album
				// A, no year, comment C gives "Song (A, C)".
				if (hasAlbum || hasYear || hasComment) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
						if (hasComment) {
							details = details + ", " + comment;
						}
					} else if (!hasYear) {
						// Without an album, year leads; with neither album nor year, only the
						// comment fills the parentheses, e.g. "Song (C)".
						if (hasComment) {
							details = details + comment;
						}
					} else {
						details = details + year;
						if (hasComment) {
							details = details + ", " + comment;
						}
					}
					title = details + ")";
				}

				// Shareable items get their uri after a space. Example: "Song (A, C)" and uri u
				// give "Song (A, C) u".
				if (item.isShareable()) {
					nowPlaying = (title.length() > 0 ? title + " " : title)
							+ item.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Second step of setting a sound, after WRITE_SETTINGS is available; it needs
	 * WRITE_EXTERNAL_STORAGE. When that permission is missing, it requests it, directly or after a
	 * rationale dialog, using the action as request code so that onRequestPermissionsResult can
	 * finish the job. When granted, it sets the sound at once.
	 */
	private void setSoundWithPermission(int action, int itemIndex) {
		this.pendingPermissionAction = action;
		this.pendingPermissionType = itemIndex;
		int permissionStatus;
		permissionStatus = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		// 0 is PackageManager.PERMISSION_GRANTED.
		if (permissionStatus != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// -1 is the positive button and -2 the negative; showConfirmDialog
								// gives both buttons this one listener.
								case -1:
									ActivityCompat.requestPermissions(Audio437354.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionAction);
									break;
								case -2:
								default:
									pendingPermissionAction = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionAction = -1;
								pendingPermissionType = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					action);
			return;
		}
		switch (action) {
		case 1:
			setRingtoneFromItem(itemIndex, 1);
			break;
		case 2:
			setRingtoneFromItem(itemIndex, 2);
			break;
		case 3:
			// Action 3 becomes type 4, the alarm type that getRingtoneTypeName accepts; actions 1
			// and 2 pass through unchanged as ringtone and notification.
			setRingtoneFromItem(itemIndex, 4);
			break;
		default:
			break;
		}
		this.pendingPermissionAction = -1;
		this.pendingPermissionType = -1;
	}

	/**
	 * Asks the playlist manager service to load FILENAME_JSON, passing maxAgeMillis as the
	 * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.action.LOAD",
				null, this, Audio437354_PlaylistManager.class);
		loadIntent
				.putExtra(
						"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
						FILENAME_JSON);
		loadIntent
				.putExtra(
						"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the info dialog fields from the item and its optional stream metadata. Artist, album
	 * and year are always set to empty strings here, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
		String shoutcast = "";
		// Metadata counts as missing when it is null or is the very object that
		// TrackMetadata.empty() returns; the comparison is by reference.
		if ((trackMetadata != null)
				&& (trackMetadata != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the item title, a blank line, then the
			// song title.
			if (trackMetadata.getSongTitle().length() > 0)
				this.trackInfoTitle = (item.title + lineSeparator + lineSeparator + trackMetadata
						.getSongTitle());

			else
				this.trackInfoTitle = item.title;


			// A non-zero online field selects the online label. Listener counts, peak, maximum and
			// bitrate follow, each on its own line.
			if (trackMetadata.online != 0) {
				shoutcast = getString(R.string.metadata_status_online)
						+ lineSeparator;
			} else {
				shoutcast = getString(R.string.metadata_status_offline)
						+ lineSeparator;
			}
			shoutcast += getString(R.string.metadata_current_listeners,
					new Object[] { Integer.valueOf(trackMetadata.currentListeners),
							Integer.valueOf(trackMetadata.uniqueListeners) })
					+ lineSeparator + getString(R.string.metadata_peak_listeners,
							new Object[] { Integer.valueOf(trackMetadata.peakListeners) })
					+ lineSeparator + getString(R.string.metadata_max_listeners,
							new Object[] { Integer.valueOf(trackMetadata.maxListeners) })
					+ lineSeparator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackMetadata.bitrate) });
		} else {
			this.trackInfoTitle = item.title;

		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called when a metadata fetch completes. The task fields are cleared at once, and the dialog
	 * switch is posted to the handler so it runs on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		this.metadataTask = null;
		this.pendingTrackItem = null;
		// With no handler, nothing is shown and the progress dialog stays open.
		if (Audio437354.this.handler != null)
			Audio437354.this.handler
					.post(new Runnable() {
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							fillTrackInfo(item, trackMetadata);
							Audio437354.this.trackInfoScrollY = 0;
							showingTrackInfo = true;
							Audio437354.this.showDialog(DIALOG_TRACK_INFO);
							Audio437354.this.hasNewMetadata(item.uri);
						}
					});
	}

	/**
	 * Sequential and unknown modes reset the shuffle icon and give it the inactive tint; SHUFFLE
	 * keeps the current drawable and tints it with the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(accentColorLight,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, reshuffling when
	 * shuffle turns on, then stores the mode under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist controlPlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (controlPlaylist != null) {
			controlPlaylist.shuffleMode = mode;
			// The service list is shuffled only if its order differs from the local list just
			// shuffled, so a single object shared by both is shuffled once. With no local
			// playlist, it is shuffled unconditionally.
			if (mode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !controlPlaylist
							.hasSameOrder(playlist) : true)) {
				controlPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and unknown modes show the repeat icon with the inactive tint, ALL_TRACKS the same icon
	 * in the accent color, and ONE_TRACK the repeat-one icon in the accent color.
	 */
	private void updateRepeatIndicator(RepeatMode repeat) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeat) {
			case OFF:
				indicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				indicator.setColorFilter(accentColorLight,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColorLight,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;

			}
		}
	}

	/**
	 * The service gets the mode through its own setRepeatMode rather than a field on its playlist;
	 * the mode is then persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeat, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeat.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; dismissing
	 * with back or outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when state is true and the
	 * service holds this playlist. Both views are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean state) {
		boolean isPlaying;
		if (state && isPlayingCurrentPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(0);
			} else {
				this.pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty, so CacheSyncTask
	 * treats such records as having no file.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		if ((audioCacheService != null) && (fileName != null)
				&& (fileName.length() > 0))
			return new File(audioCacheService.getCachePath(fileName))
					.exists();
		return false;
	}

	/**
	 * True for any non-null uri other than lastBadHtml; a null uri gives false.
	 */
	private boolean hasNewMetadata(String uri) {
		if ((uri != null)
				&& (!uri.equals(lastBadHtml))) {
			return true;
		}
		return false;
	}

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queueing more toasts;
	 * empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
				return;
			}
		}
	}

	/**
	 * First step of setting a sound when WRITE_SETTINGS is not granted. After the user confirms,
	 * the system's manage-write-settings screen opens for this app, and onActivityResult continues
	 * with the pending fields saved here. Declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(int action, int itemIndex) {
		this.pendingPermissionAction = action;
		this.pendingPermissionType = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(
                        DialogInterface dialog,
                        int which) {
                    switch (which) {
                    case -2:
                        pendingPermissionAction = -1;
                        pendingPermissionType = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this app's own entry.
                        settingsIntent.setData(Uri.parse("package:".concat("com.bralara.lagu.malaysia.lengkap")
                        ));
                        Audio437354.this.startActivityForResult(
                                settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionAction = -1;
                        pendingPermissionType = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public final void onCancel(
                        DialogInterface dialog) {
                    pendingPermissionAction = -1;
                    pendingPermissionType = -1;
                }
            });
	}

	/**
	 * Callers pass this.playlist, so the field checked by isEqualTo and the parameter are the same
	 * object. The service always receives the list with startIndex 0, even when it had none
	 * before.
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		// The handoff is skipped only when either side is null.
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// The lists differ but describe the same playlist, so the service's current
				// position is carried into the new list. An unrelated service playlist makes the
				// method return without handing anything over.
				if (!serviceList.isEqualTo(this.playlist)) {
					if (!serviceList.isSamePlaylist(playlist)) {
						return;
					}
					// The service list's index is used only while it still points at the item the
					// service is on; otherwise the item is looked up in the new list with indexOf
					// and then by uri. Example: uri u sits at index 5 in the old list and at 2 in
					// the new one, so the current index becomes 2.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(
									serviceList.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = playlist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = playlist
										.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;
						}

					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The copied state is what savePlaylistState later stores as playerState.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The view is looked up once and cached; if it is missing, the call does nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Picks the accent and inactive tints and applies them to the control bar's icons and texts.
	 */
	private void applyToolbarColors(int textColor) {
		// -1 means no swatch color was given, so the toolbar theme's text color is used when the
		// theme attribute resolves; otherwise accentColorLight keeps its previous value.
		if (textColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemeStyle(this, themeResId));
				this.accentColorLight = textColor;
			}
		} else
			this.accentColorLight = textColor;
		this.tintColor = accentColorLight;
		int themeResId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			// The inactive tint is derived from the accent through the theme; shuffle and repeat
			// use it, and all other controls get the accent color.
			this.tintColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemeStyle(this, themeResId),
					this.accentColorLight);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColorLight,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(this.accentColorLight,
					PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColorLight);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.accentColorLight);
		}

		ImageView previousView = (ImageView) findViewById(R.id.prev);
		if (previousView != null) {
			previousView.setColorFilter(this.accentColorLight,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColorLight,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView
					.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView
					.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.accentColorLight);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for the ringtone type, that the device has a
	 * phone. Each failure shows a long toast and stops. On success, SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		if ("mounted".equals(Environment
				.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										new Object[] { getRingtoneTypeName(ringtoneType) }),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1 is the ringtone, refused when isPhone reports no phone radio.
					if ((!isPhone()) && (ringtoneType == 1)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this,
							SetRingtoneService.class);
					ringtoneIntent
							.putExtra(
									"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM",
									item);
					ringtoneIntent
							.putExtra(
									"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
					ringtoneIntent
							.putExtra(
									"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
						new Object[] { getRingtoneTypeName(ringtoneType) }),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Marks the index as current in the local playlist, hands the playlist to the service and
	 * starts it with a play intent carrying TRACK_INDEX. If no service is bound, it binds with
	 * that same intent.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView must already exist, which onCreate ensures.
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
		// Without an adapter item or a connected service, nothing plays, though the local current
		// index was already moved.
		if ((item == null)
				|| (audioService == null)) {
			return;
		}
		this.audioService.setPlaylist(this.playlist);
		this.audioService.startIndex = 0;
		this.audioService.setAutoPlay(false);
		Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService
				.getClass());
		playIntent
				.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
						trackIndex);
		startService(playIntent);
		// Dropping the cached view makes setTrackTitle look it up again on the next update.
		this.trackTitleView = null;
		if (!serviceBound) {
			serviceStarted = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateControls();
		}

	}

	/**
	 * statusText is updated even when the view is missing, so the title survives in
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names, used in the failure toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int rStrId = 0;
		switch (ringtoneType) {
		case 1:
			rStrId = R.string.ringtone;
			break;
		case 2:
			rStrId = R.string.notification_sound;
			break;
		case 4:
			rStrId = R.string.alarm_sound;
			break;
		// Any other type throws, so callers must pass only these three.
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(rStrId);
	}

	/**
	 * Asks the playlist manager to expand the tracks from the four resource arrays and save the
	 * result to FILENAME_JSON, then shows refresh progress until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio437354_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio437354/playlist_862328_245788_437354";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The manager's current playlist is set before the request starts, from an expander with
		// only the storage key, modes and id set.
		Audio437354_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra(
				"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio437354_track_files);
		expandIntent.putExtra(
				"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio437354_track_titles);
		expandIntent.putExtra(
				"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio437354_track_descriptions);
		expandIntent.putExtra(
				"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio437354_track_types);
		expandIntent.putExtra(
				"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
				FILENAME_JSON);
		expandIntent
				.putExtra(
						"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(expandIntent);
		showRefreshMenu();
	}

	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		} else if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					this.playlist, R.layout.audio_list_row_audio437354));
		} else {
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(this.playlist);
			}
		}
		// Activity-private preferences; listIndex is written by savePlaylistState.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay runs only after both the playlist and the service exist; otherwise the pending
		// request waits for onServiceConnected.
		if ((this.playlist != null) && (this.audioService != null)) {
			boolean isSamePlaylist;
			if (this.autoPlayTrack >= 0) {
				isSamePlaylist = this.playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist,
				// so a session of this list is not interrupted. Example: autoPlayTrack=2 with a
				// stopped service leads to playTrack(2); a playing service plays nothing, yet
				// autoPlayTrack is still reset.
				if ((this.audioService.isStopped())
						|| ((this.audioService.isPaused())
								&& (!isSamePlaylist))) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// With no pending autoplay there is nothing to consume, and the reset below is
				// skipped.
				if (!this.autoPlayPending)
					return;
				isSamePlaylist = this.playlist.isSamePlaylist(audioService
						.getPlaylist());
				if ((this.audioService.isStopped())
						|| ((this.audioService.isPaused())
								&& (!isSamePlaylist))) {
					playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, apart from the activity-private
	 * preferences used for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.bralara.lagu.malaysia.lengkap.AudioActivity", 0);
	}

	/**
	 * The stored name wins, with OFF as default; valueOf throws on a stored name that isn't a
	 * constant. The fallbacks below run only when the preference object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			shuffle = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffle = audioService.getShuffleMode();
				} else {
					shuffle = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffle;
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current index.
	 * Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0 is stored and the list reopens at the top.
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when both exist and the service's playlist isSamePlaylist with this one; the playback
	 * state is not consulted, so a stopped or paused service also counts.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null)
				&& (this.playlist != null)
				&& (this.playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 this permission is granted at install, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean success = true;
		if (Build.VERSION.SDK_INT >= 23) {
			success = Settings.System.canWrite(this);
		}
		return success;
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise any phone type except
	 * PHONE_TYPE_NONE (0) does.
	 */
	private boolean isPhone() {
		TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
		return (telephony == null) || (telephony.getPhoneType() != 0);
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu isn't built yet,
	 * progressActive makes onCreateOptionsMenu repeat this call.
	 */
	private void showRefreshMenu() {
		boolean isMenuNull = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			isMenuNull = false;
		}
		this.progressActive = isMenuNull;
	}

	/**
	 * Puts the seek bar at 0 and the elapsed time at 0:00, looking the seek bar up again if onStop
	 * cleared it.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh action view and drops any pending progress request.
	 */
	private void hideRefreshMenu() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressActive = false;
	}

	/**
	 * Re-reads all control state from the service. When the service holds this playlist, the seek
	 * bar is enabled and sized, the times are filled and the updater is scheduled while playing;
	 * otherwise the controls go back to the idle look with the no-track title.
	 */
	private void updateControls() {
		// Looked up again on each call because onStop clears the field.
		this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (this.seekBar != null)
			if ((this.audioService != null)
					&& (isPlayingCurrentPlaylist())) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service's text is used only when there is no title yet or it is the
					// no-track string, so an error message or a blank title from a broadcast
					// stays.
					if ((this.trackTitleView == null)
							|| (this.statusText == null)
							|| (this.statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int millis = this.audioService.getPosition();
					String timeText;
					// -1 means unknown and is shown as 0:00 at position 0; the same rule applies
					// to the duration below.
					if (millis != -1) {
						this.seekBar.setProgress(millis);
						timeText = TimeFormatter.format(millis);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					millis = this.audioService.getDuration();
					if (millis != -1) {
						timeText = TimeFormatter.format(millis);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					if (this.audioService.isPlaying()) {
						seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only while the
				// service holds this playlist; progress set by the updater has fromUser false, so
				// it never seeks.
				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public final void onProgressChanged(
									SeekBar seekBar, int progress,
									boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter
											.format(progress));
								}
							}

							public final void onStartTrackingTouch(
									SeekBar seekBar) {
							}

							public final void onStopTrackingTouch(
									SeekBar seekBar) {
							}
						});
				boolean playing = audioService.isPlaying();
				
				updatePlayPauseButtons(playing);
			} else {
				// Disabled at 0 so that a drag can't seek a playlist this screen doesn't control.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
	}

	/**
	 * Registers this.playlist as the manager's current playlist before starting SAVE, so the
	 * manager writes this object to FILENAME_JSON.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.action.SAVE",
				null, this, Audio437354_PlaylistManager.class);
		saveIntent
				.putExtra(
						"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
						FILENAME_JSON);
		Audio437354_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * The elapsed time blinks only while playback of this list is paused.
	 */
	private void startBlinking() {
		if (this.progressBlinker != null) {
			this.progressBlinker.start();
		}
	}

	/**
	 * Visibility is restored because the blinker may have stopped in its invisible phase. Nothing
	 * happens before currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if ((this.progressBlinker != null) && (this.currentTimeView != null)) {
			this.progressBlinker.stop();
			this.currentTimeView.setVisibility(0);
		}
	}

	/**
	 * Both indicators come from stored preferences, not from the current playlist object.
	 */
	private void updateControlIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView's NO_POSITION (-1), is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		sendAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id selects the action in onContextItemSelected, and its item id carries
	 * the playlist position. An invalid position leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (this.playlist.isValidIndex(position))) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu
						.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone, matching the check in
			// setRingtoneFromItem.
			if ((this.ringtoneEnabled) && (isPhone())) {
				menu
						.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio437354_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen. The permission is checked again directly; if it is now
	 * granted and a request is pending, flow continues to the storage-permission step, otherwise
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if ((pendingPermissionAction != -1)
						&& (pendingPermissionType != -1)) {
					setSoundWithPermission(pendingPermissionAction,
							pendingPermissionType);
				}
			} else {
				this.pendingPermissionAction = -1;
				this.pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play uses the local current index (0 without a playlist). Prev and next go to the service
	 * only while it holds this playlist; otherwise they move the local selection without starting
	 * playback.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		// if we clicked play
		if (id == R.id.play) {
			// if the service exists
			if (audioService != null) {
				// Handing over the playlist first makes play start this list even when the service
				// was playing another one.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// tell it to play
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// tell it which track
				playIntent
						.putExtra(
								"com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
				// Player type 0 is also what onStart and the download-autoplay intent send.
				playIntent
						.putExtra(
								"com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
								0);
				// play it
				startService(playIntent);
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, this.audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				// stop playing
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is on another playlist, only the highlighted row moves, and the
			// adapter redraws to show it.
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.next) {

			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else { // not indicator_shuffle
			if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
                    setRepeatMode(mode,
                            getString(R.string.repeat_is_off));
                    break;
                
                default:
                    break;
				}// end switch
			}
		}
	}

	/**
	 * The item id is the playlist index set in onCreateItemContextMenu. Handled groups return true
	 * directly; only groups 14 and 15 fall through to the analytics calls at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// -1 carries no position, so the selection goes to the superclass.
		if (itemId != -1) {
			int i = 0;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			// Groups 1 to 3 go straight to the storage-permission step when WRITE_SETTINGS is
			// granted, and ask for it otherwise; a disabled option just consumes the click.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
						return true;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				return true;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
						return true;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				return true;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
						return true;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				return true;
			case 4:
				if (!this.shareEnabled) {
					return true;

				}
				// Share text is built from the chosen item; when it comes out empty, the app's
				// name is used in the listening_to format instead.
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						String nowPlayingText = buildNowPlayingText(item);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(
									R.string.listening_to,
									AppNameResolver
											.getAppName(this, this.accentColor));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT",
								nowPlayingText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				return true;
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						boolean isLive = item.type.isLiveStream();
						// Only the item is stored here; onPrepareDialog for the progress dialog
						// starts the actual fetch.
						this.pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// Download with autoplay: a play intent carrying index, playlist id, manager prefix,
			// optional title and a pending playlist-load intent is wrapped in a PendingIntent and
			// passed to the download, through the bound cache service or a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// PendingIntent matching ignores extras, so a fresh request code from
						// IdGenerator keeps this one from reusing an earlier PendingIntent, with
						// its old extras, built for another track.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = item.title;
						Intent autoPlayIntent = new Intent(
								"com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
								null, this, AudioService.class);
						autoPlayIntent.putExtra(
								"com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
								itemId);
						autoPlayIntent
								.putExtra(
										"com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
										0);
						if (p != null) {
							autoPlayIntent
									.putExtra(
											"com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID",
											p.id);
						}
						// get the prefix of the playlist manager
						String pmPrefix = Audio437354_PlaylistManager.getActionPrefix();
						autoPlayIntent
								.putExtra(
										"com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
										pmPrefix);
						// get any specified title
						if (title != null && !title.isEmpty()) {
							autoPlayIntent
									.putExtra(
											"com.bralara.lagu.malaysia.lengkap.extra.TITLE",
											title);
						}
						// get a playlist load intent
						Intent playlistIntent = Audio437354_PlaylistManager.createLoadIntent(
								this, FILENAME_JSON);
						autoPlayIntent
								.putExtra(
										"com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												IdGenerator.next(), playlistIntent,
												0));
						// create a pending intent
						PendingIntent pendingService = PendingIntent
								.getService(this, requestCode, autoPlayIntent, 0);

						// Unlike the other groups, a started download breaks out of the switch to
						// the analytics calls at the end.
						if (pendingService != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true,
										pendingService);
							} else {
								// create a download intent
								Intent downloadIntent = new Intent(
										"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent
										.putExtra(
												"com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
												item.uri);
								downloadIntent
										.putExtra(
												"com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY",
												true);
								downloadIntent
										.putExtra(
												"com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",
												pendingService);
								startService(downloadIntent);
							}
							break;
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;
			// Plain download without autoplay, direct when the cache service is bound and by
			// intent otherwise; live streams and non-cacheable items are skipped.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri);
								return true;
							}
							Intent downloadIntent = new Intent(
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
											item.uri);
							downloadIntent
									.putExtra(
											"com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY",
											false);
							startService(downloadIntent);
						}
					}

				}
				return true;
			// Cancelling needs the bound cache service; without it the click is consumed and
			// nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(itemId);
				break;
			case 16:
				if ((this.audioService != null) && (this.playlist != null)) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds; autoplay is turned off first.
					i = ((this.playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (this.playlist.isCurrentIndex(itemId))) ? 1 : 0;
					if (i != 0) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(
								this.audioService.getPauseAction(), null, this,
								this.audioService.getClass());
						startService(pauseIntent);
					}
				}
				return true;
			case 17:
				if (this.audioService == null || this.playlist == null)
					return true;
				i = (this.playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(itemId)) ? 1 : 0;
				if (i == 0) 
					return true;
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			// Restart from the beginning: the service seeks to 0 when the row is current, and the
			// stored cache progress is reset whenever the cache service is bound. The list redraws
			// only if something was reset.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean playing = (playlist.isSamePlaylist(audioService
							.getPlaylist())) && (playlist.isCurrentIndex(itemId));
					if (playing) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(itemId), 0);
						}
						i = 1;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(itemId), 0);
						i = 1;
					}
					if (i != 0) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached file through the bound cache service, or by a DELETE intent when
			// it isn't bound.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
							return true;
						}
						Intent deleteIntent = new Intent(
								"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent
								.putExtra(
										"com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
										item.uri);
						startService(deleteIntent);
					}
				}
				return true;
			// Groups this activity doesn't add go to the superclass.
			default:
				return super.onContextItemSelected(menuItem);
			}
			sendAnalyticsEvent();
			getActivityTitleForAnalytics();
			return true;
		}
		return super.onContextItemSelected(menuItem);
		
	}

	/**
	 * Builds the controls and list, restores dialog, title and menu state from the bundle, then
	 * gets a playlist one of three ways: a load request for expandable resources, building it in
	 * place for fixed ones, or waiting for a manager already busy. Services are bound later, in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
		setToolbarTitle(R.string.Audio437354_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(8);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		View prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			((ImageButton) prevButton).setOnClickListener(this);
		}

		View nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			((ImageButton) nextButton).setOnClickListener(this);
		}

		View shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			((ImageButton) shuffleButton).setOnClickListener(this);
		}

		View repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			((ImageButton) repeatButton).setOnClickListener(this);
		}
		// when setting up a recyclerView
		this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		// use this setting to improve performance
		this.recyclerView.setHasFixedSize(true);
		// assign a layout manager
		this.layoutManager = new LinearLayoutManager(this);
		// set the manager
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Still -1 unless the initializer's default was changed, so it is resolved once here.
		if (this.accentColor == -1) {
			this.accentColor = AppNameResolver.resolveId(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressActive = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Read only on first creation, so a recreated activity doesn't autoplay again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent
					.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is re-armed only through the intent extra above, never from saved state.
		this.autoPlayPending = false;
		// While the manager is loading or expanding, a new request isn't sent; its broadcast will
		// deliver the playlist.
		if (!Audio437354_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437354_track_types,
					R.array.Audio437354_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 0 while track info is showing or pending, otherwise one day: 24 × 60 × 60 × 1000
				// = 86,400,000 ms.
				long expiration = (this.showingTrackInfo) || (gettingTrackInfo) ? 0
						: 86400000L;
				loadPlaylist(expiration);
			} else {
				// Fixed resources need no manager: the playlist is built from the arrays with the
				// stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.storageKey = "Audio437354/playlist_862328_245788_437354";
				expander = expander.fromResources(this, R.array.Audio437354_track_files,
						R.array.Audio437354_track_titles, R.array.Audio437354_track_descriptions,
						R.array.Audio437354_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		} else {
			// After recreation, the saved flags are kept; only a fresh start computes them again.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437354_track_types,
						R.array.Audio437354_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio437354_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	/**
	 * The info dialog inflates a fresh view, kept in trackInfoView for onPrepareDialog to fill;
	 * the progress dialog's cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int which) {
									// OK and cancel both clear showingTrackInfo, so the dialog
									// isn't reopened after recreation.
									Audio437354.this.showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio437354.this.showingTrackInfo = false;
						}
					}).create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (Audio437354.this.metadataTask != null) {
						Audio437354.this.metadataTask.cancel(true);
						Audio437354.this.metadataTask = null;
						Audio437354.this.pendingTrackItem = null;
						// Removing the managed dialog makes the next request build a new progress
						// dialog.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}

	}

	/**
	 * Share is shown as an action with an icon when enabled, and the refresh item is kept only
	 * when needRefreshAction is set. A progress request that came too early is replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressActive) {
				showRefreshMenu();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		if (this.progressBlinker != null) {
			this.progressBlinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * success true marks the item as consumed here; false sends it on to the superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.share: {
			String text = "";
			// Text is the listening_to format around the service's now-playing text, unless that
			// is the no-track string, plus the uri when shareable. Example: "Song" with shareable
			// uri u gives the formatted "Song", a space, then u.
			if ((audioService != null) && (this.audioService.hasTrack())) {
				String nowPlayingText = audioService.getNowPlayingText();
				if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
					String noTrack = getString(R.string.no_track);
					if (!nowPlayingText.equals(noTrack)) {
						text = getString(R.string.listening_to,
								nowPlayingText);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && (audioItem.isShareable())) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				// Without a service track, the local selection provides the text through
				// buildNowPlayingText.
				AudioItem audioItem = playlist.getCurrentItem();
				text = buildNowPlayingText(audioItem);
			}
			// An empty result falls back to the app's name in the listening_to format.
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppNameResolver.getAppName(this, this.accentColor));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", text);
			startActivity(shareIntent);
			break;
		}
		// if the user clicked the stop menu item
		case R.id.stop: {
			if (audioService != null) {
				// tell it to stop
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		// if the user clicked the refresh menu item
		case R.id.refresh: {
			// The scroll position is saved before expanding, so refreshList can return the list to
			// it.
			savePlaylistState();
			expandPlaylist();
        
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle items are applied and then still passed on to the superclass.
            success = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            success = false;
            break;
        }
        case R.id.repeat_mode_off: {
            if(playlist != null){
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else{
            	// Without a playlist, repeat changes aren't stored, and the item goes to the
            	// superclass.
            	success = false;
            	break;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if(playlist != null){
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }else{
             	success = false;
            	break;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if(playlist != null){
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }else{
             	success = false;
            	break;
            }
            break;
        }
        default:
            success = false;
            break;
		}
		if (!(!success)) {
			return true;
		} else {
			// if we get here then this isn't a special case.. act normally
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else{
				return false;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * Runs before each showDialog. For track info, each optional row is shown with its text only
	 * when that text is non-empty; for the progress dialog, it starts the matching metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless a dialog showing is recorded and its view was inflated by
			// onCreateDialog.
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					TextView textView = (TextView) this.trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (this.trackInfoTitle != null
								&& this.trackInfoTitle.length() > 0) {
							textView.setText(this.trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}

					}
					// show or hide the artist
					View artistHeading = this.trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView
							.findViewById(R.id.artist_text);
					// Artist, album, year, shoutcast and description each toggle their heading,
					// divider and text together.
					if ((this.trackInfoArtist != null)
							&& (this.trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					// show or hide the album
					View albumHeading = this.trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView
							.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null)
							&& (this.trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					// show or hide the year
					View yearHeading = this.trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView
							.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView
							.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null)
							&& (this.trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					// show or hide the shoutcast information
					View shoutcastHeading = this.trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null)
							&& (this.trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					// show or hide the description information
					View descriptionHeading = this.trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView
							.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null)
							&& (this.trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = ((ScrollView) this.trackInfoView
									.findViewById(R.id.scrollview));
							// Posted so that scrolling happens after layout, restoring the
							// position saved before recreation.
							if (scrollView != null) {
								// restore the saved scroll position once laid out
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView
												.scrollTo(
														0,
														Audio437354.this.trackInfoScrollY);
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
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The progress dialog starts the fetch for the item stored by the info context action
			// or restored from the bundle.
			AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// Live streams query stream metadata unless their uri equals lastBadHtml, in which
				// case empty metadata is shown at once.
				if (item.type.isLiveStream()) {
					if (hasNewMetadata(item.uri)) {
						this.pendingTrackItem = item;
						MetadataFetchTask.ResultListener listener = new Audio437354_MetadataListener(this,
								item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.metadataTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item,
								TrackMetadata.empty());
					}
				} else {

					this.pendingTrackItem = item;
					TrackInfoCallback listener = new Audio437354_TrackInfoListener(this,
							item);
					// Asset items are read from the app's assets; other items are read from their
					// uri.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.metadataTask = assetTask;
						try {
							String filePath = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// The playlist folder prefixes asset paths. Example: folder audio and
							// uri a.mp3 give audio/a.mp3.
							if ((folder != null)
									&& (!"".equals(folder))) {
								filePath = folder
										+ "/" + filePath;
							}
							AssetFileDescriptor descriptor = getAssets()
									.openFd(filePath);
							assetTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException exception) {
							exception.printStackTrace();
							this.metadataTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler
										.post(new Audio437354_BasicInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(
								listener);
						this.metadataTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to fetch, an error runnable is posted instead.
				if (this.handler != null) {
					this.handler.post(new Audio437354_InfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mitem = menu.findItem(R.id.shuffle_mode);
		if (mitem != null) {
			SubMenu smenu = mitem.getSubMenu();
			if (smenu != null) {
				MenuItem smitem = smenu
						.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (smitem != null) {
					smitem.setChecked(true);
				}
			}
		}
		mitem = menu.findItem(R.id.repeat_mode);
		if (mitem != null) {
			SubMenu smenu = mitem.getSubMenu();
			if (smenu != null) {
				RepeatMode repeat = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeat) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				MenuItem smitem = smenu.findItem(id);
				if (smitem != null) {
					smitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the actions 1 to 3 from setSoundWithPermission. A granted first result
	 * sets the sound for the saved item index as type 1, 2 or 4.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// An empty result array, as when the request is interrupted, counts as denied.
			if ((grantResults.length > 0) && (grantResults[0] == 0))
				setRingtoneFromItem(pendingPermissionType, 1);
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == 0))
				setRingtoneFromItem(pendingPermissionType, 2);
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == 0))
				setRingtoneFromItem(pendingPermissionType, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome.
		this.pendingPermissionAction = -1;
		this.pendingPermissionType = -1;
	}

	/**
	 * Back from a stopped state with an expandable list: an EXPANDED status starts a fresh
	 * expansion, a SAVED one a reload with a one-day maximum age, and other statuses leave the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio437354_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog, title and menu state that onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo",
					this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll position is read only while the info dialog is showing; otherwise the
		// previously stored value is kept in the field.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				this.progressActive);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState
				.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player and cache services once per start, registers the three receivers on the
	 * local broadcast manager if they aren't registered yet, and shows the current control state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Stored here; the intents in this class still send player type 0.
		this.playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceStarted)) {
			serviceStarted = true;
			Intent startIntent = new Intent(
					"com.bralara.lagu.malaysia.lengkap.audio.action.START",
					null, this, AudioService.class);
			startIntent
					.putExtra(
							"com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
							0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			filter
					.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter
					.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			filter
					.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			filter
					.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			filter
					.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}

		}

		if (this.playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
					.addAction("com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter
					.addAction("com.bralara.lagu.malaysia.lengkap.Audio437354.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}

		}

		// Until the bind completes, audioService is null and the controls show the idle state;
		// onServiceConnected refreshes them.
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cache task, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			if (!Audio437354_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// cancel(true) makes the running walk stop at its next isCancelled check, and
		// onPostExecute skips the redraw.
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}
		if (this.serviceBound) {
			unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		
		hideRefreshMenu();
	}

	/**
	 * primaryColor -1 means no color, and the control bar keeps its background. The text color is
	 * always applied; -1 there makes applyToolbarColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets audio_main as the layout for this screen.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
