/*
 * Activity that lists a set of audio tracks and plays them through a bound AudioService, with an
 * AudioCacheService bound next to it for downloads and cache state. onCreate builds the playlist
 * from resource arrays or asks Audio437406_PlaylistManager to load or expand it. The manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, which is
 * handed to the service when both hold the same list. Clicks and context menu picks become intents
 * started on the services, and AudioServiceReceiver plus a one-second updater keep the controls in
 * step. Shuffle and repeat modes are kept in shared preferences and copied onto both playlists.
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
import android.media.AudioManager;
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
 * Handles clicks on the control bar and both callbacks of PlaylistAdapter; refreshPlaylistAdapter
 * creates the adapter with this activity as item click listener and as context menu listener.
 */
public class Audio437406 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
	 * from the open dialog and onPrepareDialog scrolls back to it, so a recreated dialog reopens
	 * where it was; showTrackInfo sets it to 0 for each new track.
	 */
	int trackInfoScrollY;

	/**
	 * These texts feed the track info dialog, and onPrepareDialog hides the heading, rule line and
	 * text of every section whose string is null or empty. showTrackInfo fills title, shoutcast
	 * and description and blanks artist, album and year; all six are saved and restored across
	 * recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is shown, read
	 * by onPrepareDialog to start the fetch, saved as a parcelable across recreation, and cleared
	 * when showTrackInfo runs or the fetch is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it; showTrackInfo sets it to null as soon as a result arrives.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on
	 * these two values.
	 */
	static final int TRACK_INFO_DIALOG = 2;

	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * -1 means not resolved yet. onCreate replaces it with AppNameResolver.resolveId.
	 */
	int themeColor = -1;

	private static boolean isEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True when the track resources must go through the playlist manager; it decides whether
	 * onCreate loads, onRestart reloads or expands, and onStop saves the playlist. Saved across
	 * recreation.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Request to start track 0 once playlist and service both exist; onCreate sets it false and
	 * each place that starts the track resets it afterwards.
	 */
	private boolean playFirstTrack;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item of the options menu, kept only while needRefresh is true; updateRefreshMenuItem
	 * expands its action view and stopRefreshAnimation collapses it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a requested refresh animation while refreshMenuItem does not exist yet;
	 * onCreateOptionsMenu replays it once the item is found. Saved across recreation under
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshPending;

	/**
	 * Whether the options menu keeps the refresh item; it follows playlistIsExpandable in onCreate
	 * and is saved across recreation.
	 */
	private boolean needRefresh;

	boolean showingTrackInfo;

	/**
	 * The activity's own playlist. When the service holds the same list, the service's instance is
	 * stored here, so changes made through this field also reach the service.
	 */
	private Playlist playlist;

	private CacheServiceHolder cacheServiceHolder;

	/**
	 * Looked up again in each refreshPlaybackUi and set to null in onStop; the progress updater
	 * and position broadcasts skip their update while it is null.
	 */
	private SeekBar seekBar;

	/**
	 * Cached on first use by setCurrentTimeText; it is also the view the blink timer hides and
	 * shows while playback is paused.
	 */
	private TextView currentTimeView;
	/**
	 * Obtained in onCreate and used to register the three receivers in onStart and unregister them
	 * in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private TextView totalTimeView;

	/**
	 * Cached by setTrackTitle. playTrackAt and onStop set it to null, which makes the next
	 * refreshPlaybackUi write the service's now playing text again.
	 */
	private TextView trackTitleView;

	/**
	 * Cancelled and dropped in onStop together with the service bindings.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Play and pause buttons, looked up lazily; updatePlayPauseButtons keeps exactly one of the
	 * two visible.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Default toolbar swatch, applied as the control bar background in onToolbarSwatchReady.
	 */
	private int controlsBackground;

	/**
	 * Request code and track index of a ringtone, notification or alarm request that waits on a
	 * permission answer; -1 in both means nothing is pending. Codes 1, 2 and 3 lead to set types
	 * 1, 2 and 4.
	 */
	private int permissionRequestCode = -1;

	private int permissionTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text put in the title view, recorded even when the view is missing. It is compared with
	 * the no_track string to decide whether the service's text may replace it, and saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * One toast reused by showToast, so a new message replaces the visible one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Tint for play, pause, prev, next, the time texts, the title and the shuffle or repeat
	 * indicator whose mode is on. applyThemeColors derives this and inactiveColor from the toolbar
	 * theme or swatch.
	 */
	private int activeColor = -536870913;

	/**
	 * Tint for the shuffle and repeat indicators whose mode is off.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Set when the playback connection delivers the service and cleared on disconnect or in
	 * onStop; playTrackAt binds again when it is false.
	 */
	private boolean serviceBound = false;

	/**
	 * Stops a second bind while one is in flight; onStart and playTrackAt set it, and onStop
	 * clears it after unbinding.
	 */
	private boolean bindRequested = false;

	/**
	 * Playback service obtained through the binder's serviceRef; it is null before binding and
	 * after onDestroy, so each use checks for null first.
	 */
	private AudioService audioService;

	/**
	 * True between the cache connection's onServiceConnected and onStop's unbind or a disconnect.
	 */
	private boolean cacheBound;

	/**
	 * Switches for the context menu entries and the share action; each entry is offered and
	 * handled only while its flag is true.
	 */
	private boolean canSetRingtone = true;

	private boolean canSetNotification = true;

	private boolean canSetAlarm = true;

	private boolean canShare = true;

	private boolean showShareAction = true;

	/**
	 * Visibility the blink runnable applies on its next tick; each tick toggles it.
	 */
	private boolean titleBlinkVisible = false;

	private AudioCacheService audioCacheService;

	/**
	 * Created on the thread that builds the activity; fetch callbacks post dialog and toast work
	 * through it.
	 */
	private final Handler handler = new Handler();

	private SetRingtoneReceiver setRingtoneReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Uri of a stream whose metadata fetch failed. isDifferentFromLastHtml compares against it so
	 * that stream's info is shown without a new fetch; it is volatile so a write from any thread
	 * is seen by the next read, and it is saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
	 * once, by the service connection or by refreshPlaylistAdapter, whichever runs with both
	 * playlist and service present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it adopts the service's playlist when it is the same
	 * list, or gives the activity's playlist to a service without one, then runs any pending auto
	 * play and redraws the indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// The binder exposes the service through serviceRef, so audioService can come out
			// null; every following step checks for that.
			Audio437406.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef
					.get();
			Audio437406.this.serviceBound = true;
			Audio437406.this.refreshPlaybackUi();
			// A paused session of this playlist starts the blinking time display again after the
			// activity comes back.
			if ((Audio437406.this.audioService != null)
					&& (Audio437406.this.isPlayingCurrentPlaylist())
					&& (Audio437406.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					&& (Audio437406.this.blinkTimer != null)) {
				Audio437406.this.blinkTimer.start();
			}
			if ((Audio437406.this.playlist != null)
					&& (Audio437406.this.audioService != null)) {
				Playlist servicePlaylist = Audio437406.this.audioService
						.getPlaylist();
				if ((servicePlaylist != null)
						&& (servicePlaylist.size() != 0)) {
					// For the same list the service's instance is taken over so both sides share
					// current index and playback state; a service playing an unrelated list is
					// left alone and the activity keeps its own.
					if (Audio437406.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio437406.this.playlist = servicePlaylist;
						Audio437406.this.audioService.startIndex = 0;
						Audio437406.this.audioService
								.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio437406.this.recyclerView
								.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no tracks takes this playlist, with autoplay off so nothing
					// plays until a track is chosen.
					Audio437406.this.audioService
							.setPlaylist(Audio437406.this.playlist);
					Audio437406.this.audioService.startIndex = 0;
					Audio437406.this.audioService.setAutoPlay(false);
				}
				// The track from the launch intent wins over playFirstTrack; both requests are
				// cleared so a later reconnect does not start playback again.
				if (Audio437406.this.autoPlayTrack >= 0) {
					Audio437406.this
							.playTrackAt(Audio437406.this.autoPlayTrack);
					Audio437406.this.autoPlayTrack = -1;
					Audio437406.this.playFirstTrack = false;
				} else if (Audio437406.this.playFirstTrack) {
					Audio437406.this.playTrackAt(0);
					Audio437406.this.playFirstTrack = false;
				}
			}
			// The indicators read the modes from preferences, so they are right even when no
			// playlist exists yet.
			Audio437406.this
					.updateShuffleIndicator(Audio437406.this
							.getShuffleMode());
			Audio437406.this.updateRepeatIndicator(Audio437406.this
					.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			Audio437406.this.serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it calls setCurrentFile with audio_cache.dat and
	 * then mergeAndDelete with the activity specific file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			Audio437406.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef
					.get();
			Audio437406.this.cacheBound = true;
			Audio437406.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio437406.this.audioCacheService
					.mergeAndDelete("Audio437406_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Both references are dropped on disconnect; onStop also sets audioCacheService to
			// null after unbinding.
			Audio437406.this.cacheBound = false;
			Audio437406.this.cacheServiceHolder = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current time view between visible and invisible; resetTitleBlink
			// stops the timer and leaves the view visible.
			if (Audio437406.this.currentTimeView != null) {
				if (Audio437406.this.titleBlinkVisible) {
					Audio437406.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio437406.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio437406.this.titleBlinkVisible = !Audio437406.this.titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it is playing, moving the seek bar and the
	 * current time. It stops posting itself once the service is not playing, and refreshPlaybackUi
	 * posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio437406.this.audioService != null) {
				if (Audio437406.this.seekBar != null) {
					int i = Audio437406.this.audioService.getPosition();
					// A position of -1 means none; the bar gets -1, which the progress bar clamps
					// to its minimum, and the text shows 0:00.
					if (i != -1) {
						Audio437406.this.seekBar.setProgress(i);
						Audio437406.this
								.setCurrentTimeText(TimeFormatter.format(i));
					} else {
						Audio437406.this.seekBar.setProgress(i);
						Audio437406.this.setCurrentTimeText("0:00");
					}
					if (Audio437406.this.audioService.isPlaying()) {
						Audio437406.this.seekBar.postDelayed(
								Audio437406.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the text passed to the listening_to string: the title with the non-empty artist,
	 * album and year in parentheses, then the uri for shareable items. Example: title T, artist A
	 * and year 1999 without album give "T (A, 1999)". Without a title the uri alone is used, and a
	 * null item passes an empty string.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String description = audioItem.title;
			if ((description != null) && (description.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				int i;
				// i, j and k hold 1 for a non-empty artist, album and year and 0 otherwise.
				if ((artist != null) && (artist.length() > 0)) {
					i = 1;
				} else {
					i = 0;
				}
				int j;
				if ((album != null) && (album.length() > 0)) {
					j = 1;
				} else {
					j = 0;
				}
				int k;
				if ((year != null) && (year.length() > 0)) {
					k = 1;
				} else {
					k = 0;
				}
				// Commas go only between parts that exist. Example: album X and year Y without
				// artist take the second branch and add " (X, Y)".
				if ((i != 0) || (j != 0) || (k != 0)) {
					description = description + " (";
					if (i != 0) {
						description = description + artist;
						if (j != 0) {
							description = description + ", " + album;
						}
						if (k != 0) {
							description = description + ", " + year;
						}
					} else if (j != 0) {
						description = description + album;
						if (k != 0) {
							description = description + ", " + year;
						}
					} else if (k != 0) {
						description = description + year;
					}
					description = description + ")";
				}
				// Shareable items get a space and their uri appended, so "T (A)" becomes "T (A)"
				// followed by the uri.
				if (audioItem.isShareable()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + audioItem.uri;
				}
				result = description;
			} else {
				// A track without title falls back to its uri; with neither, the text stays empty.
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					result = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Sets a ringtone, notification or alarm sound once writing to external storage is allowed.
	 * Codes 1, 2 and 3 become set types 1, 2 and 4 for startSetRingtoneService. Without the
	 * permission it keeps code and index and asks the system, first through a confirm dialog when
	 * the platform recommends a rationale, and onRequestPermissionsResult finishes the request.
	 */
	private void requestStoragePermissionAndSave(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
		// missing.
		if (android.support.v4.content.ContextCompat.
				checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= 0) {
			if (ActivityCompat.
					shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						// showConfirmDialog sends both buttons to this one listener, so the button
						// id decides: Cancel forgets the request, OK asks the system with the
						// stored code, and any other id forgets it as well.
						switch (i) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio437406.this.permissionRequestCode = -1;
								Audio437406.this.permissionTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.
										requestPermissions(Audio437406.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio437406.this.permissionRequestCode);
								return;
						}
						Audio437406.this.permissionRequestCode = -1;
						Audio437406.this.permissionTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio437406.this.permissionRequestCode = -1;
						Audio437406.this.permissionTrackIndex = -1;
					}
				});
			} else {
				// Without a rationale to show, the system prompt is requested directly with the
				// request code as the permission request code.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		}
		else {
			// Permission already granted: the stored code is translated to a set type and the job
			// starts at once.
			switch (requestCode) {
				case 1:
					startSetRingtoneService(trackIndex, 1);
					break;
				case 2:
					startSetRingtoneService(trackIndex, 2);
					break;
				case 3:
					startSetRingtoneService(trackIndex, 4);
					break;
			}
			// The request is done, so both markers return to -1.
			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAge as the
	 * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter starts an expansion.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.action.LOAD", null, this, Audio437406_PlaylistManager.class);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437406_playlist.json");
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Called with fetched metadata or with none; it clears the pending fetch at once and posts the
	 * dialog work to the handler. With real stream metadata the title gains the stream's song
	 * title and a block of listener statistics is built; otherwise only the item title is shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio437406.this.removeDialog(Audio437406.GETTING_TRACK_INFO_DIALOG);
					String shoutcastInfo;
					// TrackMetadata.empty() is compared by reference and handled the same as null.
					if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						// Example: title "Radio" with song "Song" gives "Radio", two line
						// separators, then "Song"; an empty song title leaves "Radio" alone.
						Audio437406.this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0
								? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle()
								: audioItem.title;
						// online != 0 selects the online status string; the following lines add
						// current and unique listeners, peak, maximum and bitrate, one per line.
						shoutcastInfo = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
					} else {
						Audio437406.this.trackInfoTitle = audioItem.title;
						shoutcastInfo = "";
					}
					Audio437406.this.trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked here, so onPrepareDialog hides those
					// three sections for this dialog.
					Audio437406.this.trackInfoArtist = "";
					Audio437406.this.trackInfoAlbum = "";
					Audio437406.this.trackInfoYear = "";
					Audio437406.this.trackInfoDescription = audioItem.description;
					Audio437406.this.trackInfoScrollY = 0;
					Audio437406.this.showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which reads the fields set above.
					Audio437406.this.showDialog(Audio437406.TRACK_INFO_DIALOG);
					Audio437406.this.isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity playlist and to the service's playlist, redraws the
	 * indicator, stores the mode under PLAYLIST_MODE and toasts a non-empty message. The service's
	 * list is shuffled only when playlist is null or hasSameOrder reports a different order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is stored by enum name; getShuffleMode parses it back with valueOf.
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Tints the shuffle button with activeColor while shuffling and inactiveColor for SEQUENTIAL.
	 * The default branch sets its own icon and tint and returns, skipping the shared
	 * setColorFilter at the end.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service first, then on the activity playlist, redraws the
	 * indicator, stores the mode under REPEAT_MODE and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
	 * differ in tint, inactive for OFF and active for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows an OK and Cancel dialog that sends both buttons to one listener, which tells them
	 * apart by its which argument; dismissing with back or an outside touch calls cancelListener
	 * instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * When the argument is true and the service holds this playlist, pause is shown and play
	 * hidden; in every other case play is shown and pause hidden. Callers pass
	 * audioService.isPlaying() or a state derived from a broadcast.
	 */
	private void updatePlayPauseButtons(boolean paused) {
		if ((!paused) || (!isPlayingCurrentPlaylist())) {
			paused = false;
		}
		else {
			paused = true;
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			if (paused != false) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			if (paused != false) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as different.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null) && (!String.valueOf(html).equals(lastBadHtml));
	}

	/**
	 * Resolves the file name through the cache service's path and checks the file on disk; false
	 * without a bound cache service or with a null or empty name.
	 */
	private boolean cacheFileExists(String fileName) {
		return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(this.audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Keeps the pending request, then on OK opens the system page for changing system settings for
	 * this package with request code 50. onActivityResult continues with the stored request if the
	 * permission was granted there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					Audio437406.this.permissionRequestCode = -1;
					Audio437406.this.permissionTrackIndex = -1;
					return;	
				case DialogInterface.BUTTON_POSITIVE:	
					// This is the Settings.ACTION_MANAGE_WRITE_SETTINGS action, and the package
					// uri selects this app's page.
					Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					settingsIntent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
					Audio437406.this.startActivityForResult(settingsIntent, 50);
					return;
				default:
					Audio437406.this.permissionRequestCode = -1;
					Audio437406.this.permissionTrackIndex = -1;
					return;
				}
				
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio437406.this.permissionRequestCode = -1;
				Audio437406.this.permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service. If the service's list differs
	 * from this.playlist but is the same playlist, the new list is moved to the track the service
	 * is on and takes its playback state; a service on an unrelated list keeps it because of the
	 * early return. A service without a playlist just receives the new one.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the service's current item;
					// otherwise the current item is searched in the new list by item and then by
					// uri, and -1 results when there is no current item or no match.
					if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state, so paused or playing
				// carries across the swap.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 asks for the text color of the toolbar theme; any other value becomes the active color
	 * directly. With -1 and no toolbar theme, activeColor keeps its previous value. The inactive
	 * color comes from the toolbar style and the active color, or equals the active color without
	 * a theme, and both are applied to every control present.
	 */
	private void applyThemeColors(int newThemeColor) {
		if (newThemeColor == -1) {
			int i = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (i != 0) {
				i = ThemeUtils.getThemeStyle(this, i);
				newThemeColor = ThemeUtils.getTextColor(i);
				this.activeColor = newThemeColor;
			}
		} else {
			this.activeColor = newThemeColor;
		}
		this.inactiveColor = this.activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int toolbarColor = ThemeUtils.getThemeStyle(this, themeId);
			this.inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, this.activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView) findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(this.activeColor);
		}
		label = (TextView) findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(this.activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		label = (TextView) findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks and then starts SetRingtoneService for one track; setTypes is 1, 2 or 4, labelled
	 * ringtone, notification and alarm by getSetTypeLabel. Each failure shows a long toast
	 * instead: no mounted external storage, no playlist, a bad index, a live stream, or a ringtone
	 * on a device without telephony.
	 */
	private void startSetRingtoneService(int trackIndex, int setTypes) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		boolean isMediaStateMounted = "mounted".equals(Environment.getExternalStorageState());
		if (isMediaStateMounted) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(setTypes)), Toast.LENGTH_LONG).show();
					}
					else if ((!isVoiceCapable()) && (setTypes == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item, the playlist folder and the set type travel as extras to the
						// service, which reports back through the RINGTONE_SET or ERROR
						// broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", setTypes);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(setTypes)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * Selects the index in the activity playlist, hands that playlist to the service and starts a
	 * play intent carrying the index. The item is read from the adapter, so nothing plays before
	 * the adapter exists or without a service; when not yet bound, the same intent is used to
	 * bind, otherwise the controls are refreshed at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index moves even when playback cannot start, so the selection still changes.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(index);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi write the new track's now
			// playing text.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * The literal is lowercased, so this always returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps set types 1, 2 and 4 to the ringtone, notification and alarm labels used in error
	 * toasts; any other value throws IllegalArgumentException, so callers must pass one of these
	 * three.
	 */
	private String getSetTypeLabel(int setTypes) {
		int stringId;
		switch (setTypes) {
			case 1:
				stringId = R.string.ringtone;
				break;
			case 2:
				stringId = R.string.notification_sound;
				break;
			case 4:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + setTypes);
		}
		return getString(stringId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so it is saved and compared later.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Builds a fresh playlist description with the stored modes, gives it to the manager through
	 * setCurrentPlaylist, then starts the EXPAND action with the file, title, description and type
	 * arrays and SAVE_AFTER_EXPANDING set. The refresh item shows progress until PLAYLIST_EXPANDED
	 * or an ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437406_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio437406/playlist_862328_245788_437406";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio437406_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437406_track_files);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437406_track_titles);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437406_track_descriptions);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437406_track_types);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437406_playlist.json");
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenuItem();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
	 * the row saved by savePlaylistState, then consumes a pending auto play request. Auto play
	 * starts only when the service is stopped, or paused on a different playlist, so a session the
	 * user has running on this list is kept.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437406);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				// listIndex is the first fully visible row, saved in onPause and before a refresh;
				// 0 when nothing was saved.
				int firstVisibleItem = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItem);
				}
			}
			if ((playlist != null) && (audioService != null)) {
				// autoPlayTrack is cleared whether or not it played; playFirstTrack is cleared by
				// the shared line below.
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (( audioService.isStopped() ) ||
							(audioService.isPaused() && !isCurrentPlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if(playFirstTrack){
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (( audioService.isStopped() ) ||
							(audioService.isPaused() && !isCurrentPlaylist)) {
						playTrackAt(0);
					}
				}
				else{
					return;
				}
				playFirstTrack = false;
			}
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat settings; the list position uses
	 * getPreferences, the activity's own file, instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.bralara.lagu.malaysia.lengkap.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException for a stored
	 * name that is not a RepeatMode constant. Since valueOf never returns null, the playlist and
	 * service fallbacks apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, and with a playlist its playback state name and current
	 * index, in the activity's own preferences. Does nothing before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// The layout manager reports -1 when no row is fully visible, for example on an empty
			// list; 0 is stored instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the bound service holds the same playlist as this activity, whatever its playback
	 * state; most control updates and every playback broadcast are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((this.audioService != null) && (this.playlist != null) && (this.playlist
				.isSamePlaylist(this.audioService.getPlaylist())));
	}

	/**
	 * Below API 23 the write settings permission is granted at install time, so true is returned
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A device counts as voice capable unless the telephony service reports PHONE_TYPE_NONE; a
	 * missing TelephonyManager also counts as capable.
	 */
	private boolean isVoiceCapable() {
		boolean voiceCapable = true;
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService("phone"));
		if ((telephonyManager != null)
				&& (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			voiceCapable = false;
		}
		return voiceCapable;
	}

	/**
	 * Starts the refresh animation by expanding the refresh item's action view; before
	 * onCreateOptionsMenu has found the item, refreshPending defers it.
	 */
	private void updateRefreshMenuItem() {
		this.refreshPending = false;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		} else {
			this.refreshPending = true;
		}
	}

	/**
	 * Collapses the action view if the item exists and always clears the deferred request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshPending = false;
	}

	/**
	 * Looks up the seek bar again and syncs the controls with the service. While the service holds
	 * this playlist it sets range, position, times and title from it, posts the updater while
	 * playing and attaches the seek listener; otherwise the controls are disabled, reset to 0:00
	 * and the no_track title, blinking stops and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (this.seekBar != null) {
			if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service's text replaces the title only when no view is cached, no text
					// is recorded or it reads no_track, so an error message set by a broadcast
					// stays.
					if ((this.trackTitleView == null)
							|| (this.statusText == null)
							|| (this.statusText
									.equals(getString(R.string.no_track)))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int i = this.audioService.getPosition();
					if (i != -1) {
						this.seekBar.setProgress(i);
						setCurrentTimeText(TimeFormatter.format(i));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 shows 0:00 as total time.
					int j = this.audioService.getDuration();
					if (j != -1) {
						setTotalTimeText(TimeFormatter.format(j));
					} else {
						setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(
									SeekBar bar,
									int progress,
									boolean fromUser) {
								// Only drags by the user seek, since setProgress from the updater
								// reports fromUser false. Seeking happens only for this playlist's
								// session, while the time text follows the thumb either way.
								if (((fromUser))
										&& (Audio437406.this.audioService != null)) {
									if (Audio437406.this.isPlayingCurrentPlaylist()) {
										Audio437406.this.audioService
												.seekTo(progress);
									}
									Audio437406.this
											.setCurrentTimeText(TimeFormatter
													.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(
									SeekBar bar) {
							}

							@Override
							public final void onStopTrackingTouch(
									SeekBar bar) {
							}
						});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Gives the current playlist object to the manager through its static setter, then starts the
	 * SAVE action for the JSON file; the manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.action.SAVE",
				null, this, Audio437406_PlaylistManager.class);
		intent.putExtra(
				"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
				"Audio437406_playlist.json");
		Audio437406_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Stops blinking and leaves the time visible; does nothing until currentTimeView has been
	 * looked up.
	 */
	private void resetTitleBlink() {
		if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; any other row starts that track through playTrackAt.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's menu with the row position as each item's id and a group id naming the
	 * action, which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share. An invalid position leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, the same rule startSetRingtoneService
			// applies.
			if ((this.canSetRingtone) && (isVoiceCapable())) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.canSetNotification) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio437406_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write settings page opened by
	 * requestWriteSettingsPermission. If the permission is now granted, the stored request
	 * continues to the storage permission step; otherwise it is forgotten. The superclass is
	 * called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((this.permissionRequestCode != -1)
						&& (this.permissionTrackIndex != -1)) {
					requestStoragePermissionAndSave(this.permissionRequestCode,
							this.permissionTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Routes clicks on the control bar. Play hands the playlist to the service and plays its
	 * current index, pause and stop send their actions to the service, and prev and next go
	 * through the service only while it plays this playlist, otherwise they move the local
	 * selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// The playlist is handed over on every play, so the service switches to this
					// list even if it was on another one.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					intent.putExtra(
							"com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
							(this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPrevAction(), null,
							this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null,
							this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist
							.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes with a confirming toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example OFF
				// becomes ONE_TRACK with the repeating_current_song toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action, as set in
	 * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass, and every
	 * handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is kept for onPrepareDialog, which reads pendingItem to start
						// the fetch.
						this.pendingItem = audioItem;
						// showDialog triggers onPrepareDialog, which starts the actual metadata or
						// tag fetch for pendingItem.
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 1:
				if (this.canSetRingtone) {
					// Ringtone, notification and alarm first need the write settings permission;
					// without it the settings page comes before the storage permission check.
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (this.canSetNotification) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (this.canSetAlarm) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// Shares the track description as plain text, or the listening_to string with the
				// app name when the description is empty; a missing item or playlist shows the
				// matching error toast instead.
				if (this.canShare) {
					int stringId = 0;
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist
								.getItem(position);
						if (audioItem != null) {
							String str = buildTrackDescription(audioItem);
							if (str.length() == 0) {
								str = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.themeColor));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", str);
						} else {
							stringId = R.string.error_could_not_get_selected_item;
						}
					} else {
						stringId = R.string.error_no_playlist;
					}
					if (intent != null) {
						startActivity(intent);
					} else {
						Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 11:
				// Download the track to the cache and play it once it is ready.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable())
							&& (!audioItem.type.isLiveStream())) {
						// Separate ids from IdGenerator are used as request codes for the play
						// PendingIntent and the playlist load PendingIntent.
						int requestId = IdGenerator.next();
						Playlist audioPlaylist = this.playlist;
						String title = audioItem.title;
						// The play intent, wrapped in a PendingIntent, goes to the cache service
						// as the autoplay intent; it carries the index, playlist id, manager
						// prefix and title, plus a PendingIntent that loads the playlist JSON.
						Intent intent = new Intent(
								"com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra(
								"com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
								position);
						intent.putExtra(
								"com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
								0);
						if (audioPlaylist != null) {
							intent.putExtra(
									"com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID",
									audioPlaylist.id);
						}
						intent.putExtra(
								"com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
								Audio437406_PlaylistManager
										.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							intent.putExtra(
									"com.bralara.lagu.malaysia.lengkap.extra.TITLE",
									title);
						}
						Intent loadIntent = Audio437406_PlaylistManager
								.createLoadIntent(this, "Audio437406_playlist.json");
						intent.putExtra(
								"com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent
								.getService(this, requestId, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent that starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true,
										pendingIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
										audioItem.uri);
								cacheIntent
										.putExtra(
												"com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY",
												true);
								cacheIntent
										.putExtra(
												"com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",
												pendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Queues a download of a cacheable, non-live track without autoplay, directly or
				// through a DOWNLOAD intent.
				if ((this.playlist != null)) {
					AudioItem audioItem = this.playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable())
							&& (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
									audioItem.uri);
							cacheIntent
									.putExtra(
											"com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY",
											false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent path for it.
				if ((this.playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both start the track at the position.
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the position is the current track of the playlist
				// the service holds.
				if ((this.audioService != null)
						&& (this.playlist != null)
						&& ((this.playlist.isSamePlaylist(this.audioService
								.getPlaylist())) && (this.playlist
								.isCurrentIndex(position)))) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((this.audioService != null)
						&& (this.playlist != null)
						&& ((this.playlist.isSamePlaylist(this.audioService
								.getPlaylist())) && (this.playlist
								.isCurrentIndex(position)))) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Rewind the track to its start.
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean changed = false;
					// For the current track of the service's playlist the service seeks to 0 as
					// well; for any other track only the cache progress is reset, which needs the
					// cache service. Either way the rows are redrawn afterwards.
					if ((this.playlist.isSamePlaylist(this.audioService
							.getPlaylist())) && (this.playlist
							.isCurrentIndex(position))) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached file, directly or through a DELETE intent when the cache
				// service is not bound.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Wires the controls and list, restores dialog and refresh state, then obtains the playlist.
	 * When the manager is idle, expandable resources start a load and plain ones build the
	 * playlist at once; when it is busy, its broadcast delivers the playlist later. Binding to the
	 * services happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		setToolbarTitle(R.string.Audio437406_activity_title);
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The control bar comes from a stub; with NO_ID as inflated id the inflated layout
			// keeps its own id.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = AppNameResolver
					.resolveId(this);
		}
		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Each key must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved pending item marks an interrupted fetch; it also makes the load below use a
			// max age of 0.
			if (this.pendingItem != null) {
				isGettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState
					.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();

		// Auto play is read from the intent only on a fresh start, so a rotation does not start
		// the track again.
		if ((intent != null) && (savedInstanceState == null)) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;
		if (!Audio437406_PlaylistManager
				.isLoadingOrExpanding(this)) {
			this.playlistIsExpandable = Playlist
					.isExpandable(this,
							R.array.Audio437406_track_types,
							R.array.Audio437406_track_files);
			if (this.playlistIsExpandable) {
				this.needRefresh = true;
				// 86,400,000 ms is one day; 0 is passed instead when track info was open or being
				// fetched.
				long maxAge = 86400000L;
				if (((this.showingTrackInfo)) || (isGettingTrackInfo)) {
					maxAge = 0L;
				}
				startPlaylistLoad(maxAge);
			} else {
				// A non-expandable track list needs no manager: the playlist is built from the
				// four resource arrays with the stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.storageKey = "Audio437406/playlist_862328_245788_437406";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(
						this,
						R.array.Audio437406_track_files,
						R.array.Audio437406_track_titles,
						R.array.Audio437406_track_descriptions,
						R.array.Audio437406_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.playlistId = getClass().getName();
				this.playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, a fresh start still works out whether refresh is needed;
			// after recreation those flags came from the bundle.
			if (savedInstanceState == null) {
				this.playlistIsExpandable = Playlist
						.isExpandable(this,
								R.array.Audio437406_track_types,
								R.array.Audio437406_track_files);
				this.needRefresh = this.playlistIsExpandable;
			}
			// An expansion in progress shows the refresh animation again.
			if (Audio437406_PlaylistManager
					.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * TRACK_INFO_DIALOG is an alert around the inflated info layout whose OK or cancel clears
	 * showingTrackInfo; GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel
	 * stops the fetch. Managed dialogs are reused by id until removeDialog, so their contents are
	 * set in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialogInterface, int i) {
									Audio437406.this.showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								DialogInterface dialogInterface) {
							Audio437406.this.showingTrackInfo = false;
						}
					}).create();
			return dialog;
		case GETTING_TRACK_INFO_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling acts only on a running task: it stops it, forgets task and item,
					// and removes the dialog so the next request creates a fresh one.
					if (Audio437406.this.pendingTask != null) {
						Audio437406.this.pendingTask.cancel(true);
						Audio437406.this.pendingTask = null;
						Audio437406.this.pendingItem = null;
						Audio437406.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Shows share as an always visible action when enabled, keeps the refresh item only when
	 * needRefresh is true and replays a deferred refresh animation once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				updateRefreshMenuItem();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A pending metadata or tag task is cancelled and dropped with the activity.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		// The blink timer stops and audioService is dropped; the binding itself is released in
		// onStop.
		this.blinkTimer.stop();
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Share, refresh, stop, go to current track and the three repeat modes with a playlist report
	 * themselves handled. The shuffle items change the mode but leave isItemDone false, so the
	 * superclass still sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean isItemDone = false;
		switch (id) {
		case R.id.share:
			// Share text prefers the service's now playing text, unless it is no_track, followed
			// by the shareable item's uri; with no service track it describes the playlist's
			// current item, and an empty result falls back to the app name.
			String trackInfo = "";
			if ((this.audioService != null)
					&& (this.audioService.hasTrack())) {
				String trackTitle = this.audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0)
						&& (!trackTitle.equals(getString(R.string.no_track)))) {
					trackInfo = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = this.audioService.getCurrentItem();
				if ((audioItem != null) && (audioItem.isShareable())) {
					if (trackInfo.length() > 0) {
						trackInfo = trackInfo + " ";
					}
					trackInfo = trackInfo + audioItem.uri;
				}
			} else if ((this.playlist != null)
					&& (this.playlist.getCurrentIndex() != -1)) {
				trackInfo = buildTrackDescription(this.playlist.getCurrentItem());
			}
			if (trackInfo.length() == 0) {
				trackInfo = getString(R.string.listening_to,
						AppNameResolver.getAppName(this, this.themeColor));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", trackInfo);
			startActivity(shareIntent);
			isItemDone = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding so the rebuilt list scrolls back to it.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			isItemDone = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}
			isItemDone = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isItemDone = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isItemDone = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isItemDone = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isItemDone = true;
			break;
		}
		if (isItemDone) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * List position and playlist state are saved whenever the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
	 * dialog. Each info section has a heading, a rule line and a text that are shown together when
	 * the text is non-empty and hidden together otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView = null;
		if (id == TRACK_INFO_DIALOG) {
			// Contents are written only while showingTrackInfo is true, which showTrackInfo sets
			// before calling showDialog.
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					textView = (TextView) this.trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						String text;
						if ((this.trackInfoTitle != null)
								&& (this.trackInfoTitle.length() > 0)) {
							text = this.trackInfoTitle;
						} else {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}
					View headingView = this.trackInfoView
							.findViewById(R.id.artist_heading);
					View lineView = this.trackInfoView
							.findViewById(R.id.artist_line);
					textView = (TextView) this.trackInfoView
							.findViewById(R.id.artist_text);
					if ((this.trackInfoArtist != null)
							&& (this.trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView
							.findViewById(R.id.album_heading);
					lineView = this.trackInfoView
							.findViewById(R.id.album_line);
					textView = (TextView) this.trackInfoView
							.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null)
							&& (this.trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView
							.findViewById(R.id.year_heading);
					lineView = this.trackInfoView
							.findViewById(R.id.year_line);
					textView = (TextView) this.trackInfoView
							.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null)
							&& (this.trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView
							.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView
							.findViewById(R.id.shoutcast_line);
					textView = (TextView) this.trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null)
							&& (this.trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView
							.findViewById(R.id.description_heading);
					lineView = this.trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) this.trackInfoView
							.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null)
							&& (this.trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved offset is posted so it is applied after the dialog's views
							// are laid out and the scroll range is known.
							final ScrollView scrollView = (ScrollView)(this.trackInfoView.findViewById(R.id.scrollview));
							if(scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Starts the fetch behind the progress dialog. Every outcome ends in the info dialog or
			// in an error toast, and both remove this dialog.
			AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				final AudioItem currentItem = audioItem;
				// Live streams go through MetadataFetchTask unless their uri matches the stream
				// that failed last time, in which case the info is shown at once with empty
				// metadata.
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(audioItem.uri)) {
						this.pendingItem = audioItem;
						// The listener also records a failing stream in lastBadHtml.
						MetadataFetchTask task = new MetadataFetchTask(
								new Audio437406MetadataListener(this, currentItem));
						this.pendingTask = task;
						task.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					this.pendingItem = audioItem;
					// The tags fill artist, album and year; without tags only title and
					// description are shown.
					TrackInfoCallback tagListener = new TrackInfoLoadListener(this, currentItem);
					// Asset tracks are read through an AssetFileDescriptor by AssetInfoTask; other
					// uris go to StreamInfoTask.
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(tagListener);
						this.pendingTask = task;
						try {
							String trackUri = "";
							// A non-empty playlist folder is prefixed to asset paths. Example:
							// folder "f" and uri "a.mp3" open "f/a.mp3". Without a playlist the
							// info is shown without tags.
							if (this.playlist == null) {
								throw new IOException("No playlist");
							}
							String folder = this.playlist.folder;
							if ((folder != null) && (!"".equals(folder))) {
								trackUri = folder + "/" + audioItem.uri;
							} else {
								trackUri = audioItem.uri;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackUri) });
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the info is still shown, without tags,
							// through the handler.
							this.pendingTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio437406FallbackInfoRunnable(this, currentItem));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(tagListener);
						this.pendingTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio437406.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
						Toast.makeText(Audio437406.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes; the shuffleSubMenu variable is reused for the repeat submenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu shuffleSubMenu;
		int submenuId = 0;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				boolean isSequential = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				if (isSequential) {
					submenuId = R.id.shuffle_mode_off;
				} else {
					submenuId = R.id.shuffle_mode_on;
				}
				shuffleItem = shuffleSubMenu.findItem(submenuId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			shuffleSubMenu = repeatItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatSubItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatSubItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatSubItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatSubItem = shuffleSubMenu.findItem(repeatSubItemId);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request from requestStoragePermissionAndSave: codes 1, 2 and 3
	 * start set types 1, 2 and 4 when the first result is granted (0). A denial does nothing more,
	 * and the pending markers return to -1 in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == 0)) {
				this.startSetRingtoneService(this.permissionTrackIndex, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == 0)) {
				this.startSetRingtoneService(this.permissionTrackIndex, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == 0)) {
				this.startSetRingtoneService(this.permissionTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * For expandable playlists, coming back from the background, an EXPANDED status expands again
	 * and a SAVED status reloads with a one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio437406_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores: the pending info item, the failed stream uri, the info dialog
	 * texts and scroll, the refresh flags and the title text. The scroll offset is read from the
	 * dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the playback and cache services once per start, registers the three local receivers
	 * that are not yet registered and refreshes the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if ((!this.serviceBound) && (!this.bindRequested)) {
			this.bindRequested = true;
			// Player type 0 goes with the START action; BIND_AUTO_CREATE creates the service if it
			// is not running.
			Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter;
		// Receivers go through LocalBroadcastManager, so they only see broadcasts sent inside this
		// app.
		if (this.audioServiceReceiver == null) {
			intentFilter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(this.audioServiceReceiver,
						intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			intentFilter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
						intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			intentFilter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
						intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters every receiver and forgets the cached views
	 * so onStart looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ((this.playlistIsExpandable)
				&& (!Audio437406_PlaylistManager
						.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		if (this.serviceBound) {
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A default swatch of -1 leaves the control bar background alone; the current swatch becomes
	 * the active color, and -1 there makes applyThemeColors use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultSwatch,
			int currentSwatch) {
		if (defaultSwatch != -1) {
			this.controlsBackground = defaultSwatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.controlsBackground);
			}
		}
		applyThemeColors(currentSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED replace the activity playlist with the
	 * manager's current one, reapply the stored modes, sync it to the service and rebuild the
	 * list; NOT_LOADED starts an expansion; ERROR stops the refresh animation when expanding
	 * failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist is replaced: the service receives the new list only
				// if it has no playlist or already holds this one.
				boolean syncToService = true;
				if ((Audio437406.this.audioService == null)
						|| ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(Audio437406.this.playlist)))) {
					syncToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio437406.this
						.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio437406.this
						.getShuffleMode();
				Playlist loadedPlaylist = Audio437406_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio437406.this.playlist = loadedPlaylist;
					Audio437406.this.playlist.repeatMode = repeatMode;
					Audio437406.this.playlist.shuffleMode = shuffleMode;
					Audio437406.this.syncPlaylistWithService(Audio437406.this.playlist);
					Audio437406.this.refreshPlaylistAdapter();
					Audio437406.this
							.updateShuffleIndicator(Audio437406.this.getShuffleMode());
					Audio437406.this.updateRepeatIndicator(Audio437406.this.getRepeatMode());
					// The loaded list is saved again through the manager before the service and
					// controls are updated.
					Audio437406.this.savePlaylist();
					if (syncToService) {
						Audio437406.this.audioService.setPlaylist(Audio437406.this.playlist);
						Audio437406.this.audioService.startIndex = 0;
					}
					Audio437406.this.refreshPlaybackUi();
					// A paused session of this playlist starts the blinking time, as on service
					// connect.
					if ((Audio437406.this.audioService != null)
							&& (Audio437406.this.isPlayingCurrentPlaylist())
							&& (Audio437406.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							&& (Audio437406.this.blinkTimer != null)) {
						Audio437406.this.blinkTimer.start();
					}
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio437406.this.expandPlaylist();
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean syncToService = true;
				if ((Audio437406.this.audioService == null)
						|| ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(Audio437406.this.playlist)))) {
					syncToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio437406.this
						.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio437406.this
						.getShuffleMode();
				Playlist expandedPlaylist = Audio437406_PlaylistManager
						.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio437406.this.playlist = expandedPlaylist;
					Audio437406.this.playlist.repeatMode = repeatMode;
					Audio437406.this.playlist.shuffleMode = shuffleMode;
					Audio437406.this.syncPlaylistWithService(Audio437406.this.playlist);
					Audio437406.this.refreshPlaylistAdapter();
					Audio437406.this
							.updateShuffleIndicator(Audio437406.this.getShuffleMode());
					Audio437406.this
							.updateRepeatIndicator(Audio437406.this.getRepeatMode());
					if (syncToService) {
						Audio437406.this.audioService
								.setPlaylist(Audio437406.this.playlist);
						Audio437406.this.audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager returned no playlist.
				Audio437406.this.stopRefreshAnimation();
			} else if (!"com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.bralara.lagu.malaysia.lengkap.Audio437406.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String status = intent
						.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);

					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio437406.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts from AudioService; all of them are ignored unless the service
	 * holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio437406.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
				intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState name; a null or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				// Stopped resets bar, time and buttons, stops blinking and blanks a real title,
				// while a no_track title stays.
				case Stopped:
					if (Audio437406.this.seekBar == null) {
						Audio437406.this.seekBar = (SeekBar) Audio437406.this
								.findViewById(R.id.seekbar);
					}
					if (Audio437406.this.seekBar != null) {
						Audio437406.this.seekBar.setProgress(0);
					}
					Audio437406.this.setCurrentTimeText("0:00");
					Audio437406.this.updatePlayPauseButtons(false);
					Audio437406.this.resetTitleBlink();
					if ((Audio437406.this.statusText != null)
							&& (!Audio437406.this.statusText
									.equals(Audio437406.this.getString(R.string.no_track)))) {
						Audio437406.this.setTrackTitle("");
					}
					break;
				// Preparing shows the new track's title and the pause button before playback
				// begins.
				case Preparing:
					if (Audio437406.this.audioService != null) {
						Audio437406.this
								.setTrackTitle(Audio437406.this.audioService
										.getNowPlayingText());
					}
					Audio437406.this.updatePlayPauseButtons(true);
					Audio437406.this.resetTitleBlink();
					if (Audio437406.this.seekBar != null) {
						Audio437406.this.seekBar.setProgress(0);
					}
					Audio437406.this.setCurrentTimeText("0:00");
					break;
				case Playing:
					Audio437406.this.refreshPlaybackUi();
					Audio437406.this.updatePlayPauseButtons(true);
					Audio437406.this.resetTitleBlink();
					break;
				// Paused shows play and starts the blinking time.
				case Paused:
					Audio437406.this.updatePlayPauseButtons(false);
					if (Audio437406.this.blinkTimer != null) {
						Audio437406.this.blinkTimer.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after each state change so the list marks the current item's
				// state.
				RecyclerView.Adapter adapter = Audio437406.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates are dropped while the seek bar is not looked up, for example
				// after onStop.
				if (Audio437406.this.seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION",
							0);
					Audio437406.this.seekBar.setProgress(seekPosition);
					Audio437406.this
							.setCurrentTimeText(TimeFormatter
									.format(seekPosition));
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, a real title is
				// blanked instead, matching the Stopped handling.
				if ((nowPlayingText == null)
						|| (nowPlayingText.length() == 0)) {
					nowPlayingText = Audio437406.this
							.getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (Audio437406.this.statusText != null)
						&& (!Audio437406.this.statusText.equals(Audio437406.this.getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				Audio437406.this.setTrackTitle(nowPlayingText);
			} else if (!"com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED"
					.equals(action)
					&& ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR"
							.equals(action))) {
				String errorMessage = intent
						.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio437406.this
							.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask<Boolean, AudioItem, Boolean> {
		/**
		 * Activity whose playlist and services the task reads; it must be set before execute,
		 * since doInBackground dereferences it.
		 */
		Audio437406 activity;

		/**
		 * Walks the playlist on a worker thread and corrects each cache entry: a downloaded flag
		 * without a usable file is cleared, and a DOWNLOADED state gets the flag when the file
		 * exists or falls back to NONE. With the player bound it also starts queued downloads and
		 * sets the playing item's state from the player. Returns whether anything changed.
		 */
		@Override
		protected final Boolean doInBackground(Boolean[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean hasChange = false;
			if ((currentPlaylist != null) && (this.activity.audioCacheService != null)) {
				// Cached files count only while the cache preference is on; with it off, every
				// flagged entry is cleared.
				boolean canUseCachedFiles = CachePreferences.isCacheEnabled();
				boolean canDownloadQueued = CachePreferences.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// The current item is taken from the service only when it holds this playlist;
					// otherwise AudioItem.empty() is compared.
					AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = this.activity.playlist.size();
					// isCancelled is checked on every step, so onStop's cancel ends the loop
					// early.
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem track = this.activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isSame = track.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(canUseCachedFiles && this.activity.cacheFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemFlag(uri, false);
										hasChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canUseCachedFiles && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									hasChange = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto download is on and
								// the track is cacheable and not live.
								if ((canDownloadQueued) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((track.isCacheable()) && (!track.type.isLiveStream())) {
										this.activity.audioCacheService.download(track.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!isCurrentPlaylist) || (!isSame))) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									hasChange = true;
								}
							}
							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other player state it is
							// left unchanged.
							if (isCurrentPlaylist && isSame) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setItemStatus(uri, newState);
								hasChange = true;
							}
						}
					}
				}
				else {
					// Without the player only the downloaded flag and the DOWNLOADED state are
					// reconciled; play states stay as they are.
					int itemCount = this.activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String filePath = track.uri;
							if (this.activity.audioCacheService.hasItem(filePath)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filePath);
								if (cacheItem.downloaded) {
									if (canUseCachedFiles && this.activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemFlag(filePath, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canUseCachedFiles && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(filePath, true);
									} else {
										this.activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
									}
								}
								hasChange = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return Boolean.valueOf(hasChange);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the task finished without cancel, found changes and the list
		 * view exists.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if ((!isCancelled()) && (((Boolean) result).booleanValue())
					&& (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
