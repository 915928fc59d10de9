/*
 * Drives a screen that lists an audio playlist and controls its playback through a bound
 * AudioService, with AudioCacheService tracking downloaded copies of tracks. onCreate builds the
 * player controls and either builds the playlist straight from resource arrays or asks the
 * Audio437303_PlaylistManager service to load it, falling back to expanding it. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes both.
 * PlaylistManagerReceiver installs each loaded or expanded playlist, and AudioServiceReceiver
 * mirrors playback state onto the seek bar, buttons and title. The activity's playlist field and
 * the service's playlist are kept in step, and many steps first check isPlayingCurrentPlaylist.
 * Context menu actions cover track info dialogs, setting a track as a ringtone, notification or
 * alarm sound (after permission prompts), sharing, and cache downloads.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
 * The activity is its own click listener for the player buttons, and the PlaylistAdapter reports
 * row taps and asks it to build each row's context menu through the two PlaylistAdapter
 * interfaces.
 */
public class Audio437303
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Starts at -1 and is resolved once in onCreate with AppNameResolver.resolveId; later it is
	 * passed to AppNameResolver.getAppName to build the fallback share text.
	 */
	int themeColor;
	/**
	 * Background colour applied to the music controls once onToolbarSwatchReady delivers a colour
	 * other than -1.
	 */
	private int toolbarColor;
	/**
	 * Row index read from the "AutoPlayTrack" intent extra on a fresh start; -1 means nothing to
	 * play. The first of onServiceConnected or refreshPlaylistView to find both a playlist and a
	 * service consumes it and resets it to -1, so the track starts at most once.
	 */
	private int autoPlayTrack;

	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity for
	 * "material" can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set by cacheServiceConnection on connect and cleared on disconnect or in onStop, which also
	 * drops audioCacheService; callers check audioCacheService for null before using it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a bind
	 * already in flight, so onStart and playTrack do not bind a second time before the connection
	 * arrives; onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;

	private AudioService audioService;
	private ServiceConnection audioServiceConnection;
	/**
	 * Non-null exactly while registered with the LocalBroadcastManager; onStart creates and
	 * registers it and onStop unregisters it and sets it back to null. The two receivers below
	 * follow the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's own playlist. It is swapped for the service's instance when both describe the
	 * same playlist, and for the manager's current playlist each time a load or expansion is
	 * broadcast.
	 */
	private Playlist playlist;
	private PlayerType playerType;
	private int lastRotation;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;

	/**
	 * Remembers a set-as-sound request while permission prompts or the system settings screen are
	 * up. The type uses the menu codes 1 ringtone, 2 notification, 3 alarm; -1 in both fields
	 * means no request is pending, and every path that finishes or abandons the request resets
	 * both.
	 */
	private int pendingRingtoneType;
	private int pendingTrackIndex;

	/**
	 * One Toast is created lazily and reused; showToast only replaces its text before showing it
	 * again.
	 */
	private Toast toast;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu when the refresh action is wanted.
	 * progressPending records that the refresh animation was asked for before that item existed,
	 * so onCreateOptionsMenu can start it later; it is also saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * Tints for the player icons and texts. They start with a fixed value and are replaced by
	 * applyThemeColors, which runs at the end of onCreate and again when the toolbar swatch is
	 * ready.
	 */
	private int activeColor;
	private int inactiveColor;

	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;

	/**
	 * playlistExpandable is true when the track resources need the manager to expand them; it
	 * decides whether onRestart reloads and onStop saves. pendingPlayback, when set, asks for
	 * track 0 to start once both the playlist and the service exist.
	 */
	private boolean playlistExpandable;
	private boolean pendingPlayback;
	private CacheServiceHolder cacheStatus;
	private CacheSyncTask cacheTask;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * blinkVisible is flipped on each blinker tick to flash the current-time text while playback
	 * is paused. handler is created with the activity and is where the track-info results are
	 * posted so dialogs are shown from the thread that built it.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinker;
	private final Handler handler;
	/**
	 * Repeats itself every second while the service plays; see the constructor.
	 */
	private Runnable progressUpdater;

	/**
	 * URL of the last live stream whose metadata fetch reported an error. A later track-info
	 * request for that same URL skips the network fetch and shows empty metadata. It is saved
	 * under the key "LastBad7Html".
	 */
	volatile String lastFailedUrl;

	/**
	 * State backing the track info dialog. showingTrackInfo says the dialog is up, trackInfoItem
	 * is the item whose info is being fetched, and the text fields fill the dialog's sections; all
	 * of these except the task are saved in onSaveInstanceState so the dialog or the fetch can
	 * come back after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Mirrors the text last passed to setTrackTitle, even when no title view was found, so it can
	 * be saved and reapplied and compared against the "no track" string.
	 */
	private String statusText;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Builds the service connections, the blinker and the progress updater once per activity, so
	 * every bind and every post reuses the same objects, and puts every pending index and request
	 * to its empty value of -1 or null.
	 */
	public Audio437303()
	{
		themeColor = -1;
		lastRotation = -1;
		autoPlayTrack = -1;
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		toast = null;
		// Placeholder tint kept only until applyThemeColors replaces both colours at the end of
		// onCreate.
		activeColor = -536870913;
		inactiveColor = -536870913;
		playerType = PlayerType.STREAM;

		//[ Initialize Settings
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		//]

		//[ Initialize service connections
		serviceBound = false;
		serviceBindRequested = false;
		// Connection to the player service, used for both binds in onStart and playTrack.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder carries a reference to the service; code below checks audioService
				// for null before using it, and refreshPlayerUi handles a null service by showing
				// the stopped state.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				refreshPlayerUi();

				//[ If the service is already playing, display the blinker
				if(audioService != null && isPlayingCurrentPlaylist())
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						if(blinker != null)
							blinker.start();
				//]

				//[ Check if we need to start playback from onCreate
				if(playlist != null && audioService != null) {
					// A service with no playlist, or an empty one, is given this activity's
					// playlist without starting it. When the service already holds the same
					// playlist, the activity adopts the service's instance instead, so the current
					// index and playback state are read from one shared object and the adapter
					// shows that object too.
					Playlist svc_playlist = audioService.getPlaylist();
					if((svc_playlist == null) || (svc_playlist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						if(playlist.isSamePlaylist(svc_playlist)) {
							playlist = svc_playlist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if(adapter != null)
								adapter.setPlaylist(svc_playlist);
						}
					}

					// The intent's track wins over pendingPlayback; both are cleared so the start
					// happens once. Example: AutoPlayTrack 4 plays row 4 and pendingPlayback is
					// ignored.
					if(autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingPlayback = false;
					} else if(pendingPlayback) {
						playTrack(0);
						pendingPlayback = false;
					}
				}
				//]

				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
		};

		// Connection to the cache service, bound in onStart next to the player service.
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				// The service is given "audio_cache.dat" as its current file before
				// "Audio437303_cache.dat" is passed to mergeAndDelete, so that call runs with the
				// shared file already set.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio437303_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				// cacheStatus is dropped with the connection; cacheBound alone is reset here, and
				// onStop clears audioCacheService.
				cacheStatus = null;
			}
		};
		//]

		//[ UI updater
		blinkVisible = false;
		handler = new Handler();
		// Each tick shows the time text if blinkVisible is set, otherwise hides it, then flips the
		// flag, so consecutive ticks alternate visible and hidden. Nothing happens until
		// currentTimeView has been looked up.
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if(currentTimeView != null) {
					currentTimeView.setVisibility((blinkVisible)? android.view.View.VISIBLE : android.view.View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		// Reads the service position into the seek bar and time text, then posts itself again 1000
		// ms later only while the service reports playing, so the loop ends on its own after a
		// pause or stop. It also ends when seekBar is null, which onStop causes.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if((audioService != null) && (seekBar != null)) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the text then reads "0:00".
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		};
		//]

		//[ Broadcast receivers
		audioServiceReceiver = null;
		setRingtoneReceiver = null;
		playlistManagerReceiver = null;
		//]

		//[ Misc.
		cacheTask = null;
		retainingInstance = false;
		statusText = null;
		showingTrackInfo = false;
		trackInfoScrollY = 0;
		trackInfoItem = null;
		trackInfoTask = null;
		trackInfoView = null;
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		//]
	}

	/**
	 * Returns the string "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position)
	{
		if(position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if(playlist != null) {
			if(playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if(item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(MENUGROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if(ringtoneEnabled && hasTelephony())
					contextMenu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				if(notificationEnabled)
					contextMenu.add(MENUGROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				if(alarmEnabled)
					contextMenu.add(MENUGROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				if(shareEnabled)
					contextMenu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);

			}
		}
	}

	/**
	 * Builds the share text for one item. A titled item gives the title, then any of album, artist
	 * and year in that order inside one pair of parentheses separated by ", ", then the URI when
	 * the item is shareable. Example: title "Song", album "Hits", no artist, year "1999",
	 * shareable URI "u" gives "Song (Hits, 1999) u". An untitled item gives its URI alone. The
	 * text is then placed into the listening_to string, and a null item gives that string
	 * formatted with "".
	 */
	private String buildTrackText(AudioItem item)
	{
		boolean have_parentheses = false;
		String result = "";

		if(item != null) {
			if((item.title != null) && (item.title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean have_parts = (album != null) && (album.length() > 0);
				boolean have_artist = (artist != null) && (artist.length() > 0);
				boolean have_year = (year != null) && (year.length() > 0);

				result = item.title;
				if(have_parts || have_artist || have_year) {
					have_parentheses = true;
					result = result + " (";
				}

				if(have_parts) {
					result = result + album;
					if(have_artist) {
						result = result + ", " + artist;
					}

					if(have_year) {
						result = result + ", " + year;
					}
				} else if(have_artist) {
					result = result + artist;
					if(have_year) {
						result = result + ", " + year;
					}
				} else if(have_year) {
					result = result + year;
				}

				if(have_parentheses)
					result = result + ")";

				if(item.isShareable()) {
					if(result.length() > 0)
						result = result + " ";
					result = result + item.uri;
				}
			} else if((item.uri != null) && (item.uri.length() > 0)) {
				result = item.uri;
			}
		}

		// Wrapping happens even for an empty result, so the returned text holds at least the
		// listening_to string.
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Asks the playlist manager service to load "Audio437303_playlist.json", passing maxAgeMillis
	 * as the largest accepted age. The answer comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR; onCreate passes 0 when track info is being
	 * restored.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		//[ Start service to load playlist
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.action.LOAD", null, this, Audio437303_PlaylistManager.class);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437303_playlist.json");
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		//]
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. The expander result,
	 * carrying the saved shuffle and repeat modes and this class name as its id, is put into the
	 * manager's static slot before the EXPAND intent is sent with the four array ids.
	 * PlaylistManagerReceiver reads the manager's current playlist back on PLAYLIST_EXPANDED, and
	 * that broadcast or an ERROR_EXPANDING error stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		//[ Start service to expand playlist
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437303_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio437303/playlist_862328_245788_437303";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio437303_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437303_track_files);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437303_track_titles);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437303_track_descriptions);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437303_track_types);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437303_playlist.json");
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		//]

		startRefreshAnimation();
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then sends SAVE for the
	 * same JSON file; the slot has to hold the playlist when the intent is sent, which is why the
	 * setter comes first.
	 */
	private void savePlaylist()
	{
		//[ Start service to save playlist
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.action.SAVE", null, this, Audio437303_PlaylistManager.class);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437303_playlist.json");
		Audio437303_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		//]
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist on later ones. It then
	 * scrolls to the row saved by savePlaybackState under "listIndex" in this activity's own
	 * preferences (0 when absent), and finally handles a deferred start.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437303));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		//[ Restore scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings != null) {
			final int position = settings.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
		//]

		//[ Check if we need to start playback from onCreate
		if((playlist != null) && (audioService != null)) {
			// The requested track starts only if the service is stopped, or paused on a different
			// playlist. Example: service paused on this same playlist gives refreshed true, so
			// nothing restarts, yet autoPlayTrack is still cleared so a later refresh does not try
			// again.
			if(autoPlayTrack >= 0) {
				boolean refreshed = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !refreshed))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// With no pending start this returns before the pendingPlayback reset below, which
				// then has nothing to reset.
				if(!pendingPlayback)
					return;
				boolean refreshed = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !refreshed))
					playTrack(0);
			}
			pendingPlayback = false;
		}
		//]
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's. The service copy is
	 * shuffled only when its order differs from the activity's; when both fields hold the same
	 * object, it was just shuffled, hasSameOrder is true and it is not shuffled a second time. The
	 * mode is saved as "PLAYLIST_MODE" and a toast appears only for a non-empty message, so the
	 * menu calls, which pass null, stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		//[ Save shuffle mode
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value on the next
				// call.
				editor.commit();
			}
		}
		//]

		if((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Sets the mode on the service and the playlist, redraws the indicator, saves it as
	 * "REPEAT_MODE" and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null) audioService.setRepeatMode(mode);
		if(playlist != null) playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		//[ Save the new repeat mode
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		//]

		if((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Saved preferences win: without a stored value the default name SEQUENTIAL is used, so the
	 * playlist and service fallbacks run only when getPrefs gives null. A stored name that is not
	 * a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		//[ Load saved playlist state
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		//]

		return mode;
	}

	/**
	 * Same order as getShuffleMode: the "REPEAT_MODE" preference with OFF as default, then the
	 * playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		//[ Load saved playlist state
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		//]

		return mode;
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position and playback state for this activity only.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences result = null;
		result = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", MODE_PRIVATE);
		return result;
	}

	/**
	 * Stores the first fully visible row as "listIndex", with -1 (no row fully visible) stored as
	 * 0, plus the playlist's playback state name and current index. Nothing is stored without a
	 * layout manager.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1) position = 0;

			//[ Save the view's current position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);

					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
			//]
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the track and state the service
	 * already has. With no service playlist, loaded goes over as it is. When the service's
	 * playlist differs from the activity's, it must at least be the same playlist as loaded, or
	 * the method returns without handing anything over; the service's current track is then
	 * located in loaded before the switch.
	 */
	private void updateLoadedPlaylist(Playlist loaded)
	{
		if((audioService != null) && (loaded != null)) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.prepare();
				if(!current.isEqualTo(playlist)) {
					if(!current.isSamePlaylist(loaded))
						return;

					//[ Find the service's current track in the loaded playlist
					int index = current.getCurrentIndex();
					// The service's index is trusted only if the item there is still the service's
					// current item. Otherwise the current item is searched for in loaded, first by
					// item and then by URL. Example: if service index 3 holds a track other than
					// the one playing, indexOf(currentItem) is tried, and indexOfUri if that gives
					// -1.
					if((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = loaded.indexOf(currentItem);
							if(index == -1)
								index = loaded.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					// An index loaded does not accept leaves loaded's own current index unchanged.
					if(loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
					//]
				}
				// The new instance takes over the service's Playing, Paused or other state so the
				// UI reads the same state after the swap.
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			// startIndex is reset to 0 each time the service's playlist is replaced in this class.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the seek bar up on every call because onStop clears it. When the service plays this
	 * activity's playlist, the bar, times, title and buttons follow the service and a user drag
	 * seeks; otherwise every control shows the stopped "no track" state and the rows are redrawn.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view is cached, no
					// status is known, or the status is the "no track" text, so an error message
					// shown by the ERROR broadcast is kept.
					if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String position;
					int pos = audioService.getPosition();
					// Example: position 83000 gives progress 83000 and the text TimeFormatter
					// produces for it; -1 gives progress 0 and "0:00". The duration below is
					// handled the same way.
					if(pos != -1) {
						seekBar.setProgress(pos);
						position = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTimeText(position);

					String duration;
					int dur = audioService.getDuration();
					if(dur != -1) {
						duration = TimeFormatter.format(dur);
					} else {
						duration = "0:00";
					}
					setTotalTimeText(duration);

					if(audioService.isPlaying()) {
						// Starts the once-per-second progressUpdater loop, which stops itself when
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				//[ Support changing positions
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser) {
							if(audioService != null) {
								if(isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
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
				//]

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows are redrawn so per-row playback marks are cleared in the stopped state.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Clears the bar and time text, looking the bar up again if onStop dropped it.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * statusText is set before the view lookup so the text survives even when the view is not
	 * found.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * A swatch of -1 means take the text colour of the toolbar theme; any other value is used
	 * directly. The inactive colour is derived from the active one by ThemeUtils when a toolbar
	 * theme exists, otherwise it equals the active colour. Transport buttons and time texts get
	 * the active colour, the shuffle and repeat indicators the inactive one until their update
	 * methods re-tint them.
	 */
	private void applyThemeColors(int swatch)
	{
		//[ Get the theme's main color
		if(swatch == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		} else {
			activeColor = swatch;
		}
		//]

		//[ Try to adjust swatch for text and background
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
		}
		//]

		//[ Modify player drawables to match theme
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(activeColor);
		//]
	}

	/**
	 * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode reset the
	 * shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			switch(mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both active; OFF
	 * and any other mode show the plain icon inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			switch(mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					//[ Set color filter to resource
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if((message != null) && (message.length() > 0)) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
	 * maps each playback state onto the buttons, blinker and seek bar and then redraws the rows;
	 * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent event) {
			String action = event.getAction();

			if(!isPlayingCurrentPlaylist())
				return;

			if("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
				String value = event.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
				event.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

				// The state name must be a PlaybackState constant; valueOf throws
				// IllegalArgumentException for any other name.
				switch(AudioService.PlaybackState.valueOf(value)) {
					// Preparing already shows the pause button, clears the bar and stops the
					// flashing so the new track starts from "0:00".
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
					case Playing:
						refreshPlayerUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused starts the flashing time text; Playing and Stopped stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null)
							blinker.start();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						//[ Clear a status text other than "no track"
						if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						//]
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = event.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//[ Get the text to show in the UI
				String text = event.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
				if((text != null) && (text.length() != 0)) {
					// While stopped, any incoming text blanks the title unless the title already
					// shows "no track". Example: stopped with title "Song A", text "Song A"
					// becomes "". A null or empty text always shows "no track".
					if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				//[ Display the text
				setTrackTitle(text);

				//]
			} else if("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
				String message = event.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent event) {
			String action = event.getAction();

			if("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Drives the playlist life cycle: a load that finds nothing leads to an expansion, and both a
	 * load and an expansion install the manager's current playlist, carry over the saved modes,
	 * sync the service and redraw. Only a load also saves the playlist and refreshes the player
	 * controls and blinker.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent event) {
			String action = event.getAction();

			if("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the previous playlist; a service with no playlist also counts as the
				// same.
				boolean isSame = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(Audio437303.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio437303_PlaylistManager.getCurrentPlaylist();
				if(playlist != null) {
					// The saved preference modes override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio437303.this.playlist = playlist;
					updateLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					//[ Save the loaded playlist
					savePlaylist();
					//]

					//[ Hand the playlist to the service if it had the same one
					if(isSame) {
						// isSame can be true only with a non-null service, so audioService is safe
						// to use here.
						audioService.setPlaylist(Audio437303.this.playlist);
						audioService.startIndex = 0;
					}
					//]

					//[ Refresh state after possibly changing playlist
					refreshPlayerUi();
					//]

					//[ If the service is already playing, display the blinker
					if(audioService != null && isPlayingCurrentPlaylist())
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							if(blinker != null)
								blinker.start();
					//]
				}
			} else if("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSame = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(Audio437303.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio437303_PlaylistManager.getCurrentPlaylist();
				if(playlist != null) {
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio437303.this.playlist = playlist;
					updateLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					//[ Hand the playlist to the service if it had the same one
					if(isSame) {
						audioService.setPlaylist(Audio437303.this.playlist);
						audioService.startIndex = 0;
					}
					//]
				}

				stopRefreshAnimation();
			} else if("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.ERROR".equals(action)) {
				String state_name = event.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if(state_name != null) {
					// Only an expansion error stops the refresh animation, since only
					// expandPlaylist starts it; load and save errors are left alone. A status name
					// outside PlaylistStatus makes valueOf throw IllegalArgumentException.
					PlaylistStatus state = PlaylistStatus.valueOf(state_name);
					switch(state) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent event) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's record of each playlist item with the
	 * files on disk and with the current playback state, returning true if any record changed so
	 * onPostExecute can redraw the rows. The activity field must be set before execute, since
	 * doInBackground dereferences it at once; cancelling stops the loop at the next item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio437303 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean update = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

				if(activity.audioService != null) {
					boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared against each
					// item instead of the service's current item.
					AudioItem currentItem = (isSame)? activity.audioService.getCurrentItem() : AudioItem.empty();
					for(int index = 0, count = activity.playlist.size(); index < count; index++) {
						if(isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(index);
						if(item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							//[ If we have cached the track, but it is
							//[ no longer cached, unpin it.
							if(activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if(cacheItem.downloaded) {
									boolean exists = cacheEnabled
											&& (activity.audioCacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();

									if(!exists) {
										activity.audioCacheService.setItemFlag(url, false);
										update = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = cacheEnabled
											&& (activity.audioCacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();

									if(exists) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									update = true;
								}
								//]

								//[ Download queued tracks
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only with auto-download enabled and
								// only when cacheable and not a live stream.
								if(downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
									if(item.isCacheable()) {
										if(!item.type.isLiveStream()) {
											activity.audioCacheService.download(item.uri);
										}
									}
								} else if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									//[ Unmark as playing if one of these
									//[ things happened:
									//[
									//[ . We are NOT playing the playlist
									//[ . We are on a different song
									//]
									if(!isSame || !isCurrent) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
								//]
							}
							//]

							//[ If we are currently playing
							//[ this item, check the playback state
							//[ with respect to the caching.
							if(isSame && isCurrent) {
								// The current item gets STREAMING or PLAYING while the service
								// plays, PAUSED while paused, and no change when stopped.
								CacheItem.CacheState newState = null;

								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if(activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}

								if(newState != null) {
									activity.audioCacheService.setItemStatus(url, newState);
									update = true;
								}
								//]
							}
							//]
						}
					}
				} else {
					// With no player service only the file checks run. Records that are already
					// consistent hit continue and leave update untouched. Example: downloaded flag
					// set and file present gives continue, so the row is not counted as changed.
					for(int index = 0, count = activity.playlist.size(); index < count; index++) {
						if(isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(index);
						if(item != null) {
							String url = item.uri;

							if(activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if(cacheItem.downloaded) {
									boolean exists = cacheEnabled && activity.isCachedPath(cacheItem.fileName);
									if(!exists) {
										activity.audioCacheService.setItemFlag(url, false);
									} else {
										continue;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = cacheEnabled && activity.isCachedPath(cacheItem.fileName);
									if(exists)
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								} else {
									continue;
								}
								update = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(update);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean update = ((Boolean) result).booleanValue();
			// A cancelled task leaves the rows alone even if records changed.
			if(!isCancelled()) {
				if(update && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The pause button shows only when playing is
	 * requested and the service is playing this activity's playlist; buttons not yet found are
	 * looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		//[ Update play button
		playing = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(ImageView.GONE);
			} else {
				playButton.setVisibility(ImageView.VISIBLE);
			}
		}
		//]

		//[ Update pause button
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(ImageView.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageView.GONE);
			}
		}
		//]
	}

	/**
	 * True when the service holds the same playlist as the activity, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean result = false;
		if(audioService != null) {
			if(playlist != null)
				if(playlist.isSamePlaylist(audioService.getPlaylist()))
					result = true;
		}
		return result;
	}

	/**
	 * From API 23 the system write-settings grant is checked; earlier versions need no grant, so
	 * true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean result;

		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Needs the storage permission first. Without it the request is remembered and the permission
	 * is asked for, through a confirm dialog when Android wants a rationale shown, with the menu
	 * code 1, 2 or 3 as request code; onRequestPermissionsResult finishes the job. With the
	 * permission, the menu code is turned into the sound type the service takes: 1 to 1, 2 to 2, 3
	 * to 4, matching RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private void setTrackAsSound(int type, int index)
	{
		//[ Ask permission if needed on
		//[ Marshmallow and newer
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		int permissionResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionResult != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int buttonId)
					{
						switch(buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								String[] permissionList = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat.requestPermissions(Audio437303.this, permissionList, pendingRingtoneType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Declining or dismissing the dialog forgets the request so no
								// later callback acts on it.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				String[] permissionList = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissionList, type);
			}
			return;
		}
		//]

		//[ Start the service to save the audio file
		switch(pendingRingtoneType) {
			case 1: startSetSoundService(pendingTrackIndex, 1); break;
			case 2: startSetSoundService(pendingTrackIndex, 2); break;
			case 3: startSetSoundService(pendingTrackIndex, 4); break;
			default:
				break;
		}
		// The request is done, so both pending fields return to -1.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		//]
	}

	/**
	 * Expands the refresh action view if the menu exists; otherwise progressPending is set so
	 * onCreateOptionsMenu starts the animation once the item is created.
	 */
	private void startRefreshAnimation()
	{
		boolean pending = true;

		//[ Start refresh animation
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		progressPending = pending;
		//]
	}

	private void stopRefreshAnimation()
	{
		//[ Stop refresh animation
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
		//]
	}

	/**
	 * Moves the activity's playlist to index, then takes the row's item from the adapter; without
	 * an adapter or item nothing is sent. The service gets the playlist and a play intent naming
	 * the index, and is bound if the binding was dropped. recyclerView must already exist, which
	 * onCreate ensures.
	 */
	private void playTrack(int index)
	{
		//[ Update service
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem) adapter.getItem(index) : null;
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
				startService(intent);

				// The title view is dropped so the next setTrackTitle looks it up again.
				trackTitleView = null;
				if(!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
		//]
	}

	/**
	 * Managed dialogs: GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel aborts
	 * the fetch and removes the dialog, so the next show rebuilds it; TRACK_INFO inflates the info
	 * layout into trackInfoView, which onPrepareDialog fills, and both of its exits clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch(id) {
			case DialogIds.GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DialogIds.GETTING_TRACK_INFO);
						}
					}
				});
				result = progressDialog;
				break;
			}
			case DialogIds.TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						;
				result = builder.create();
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Runs each time a managed dialog is shown. For GETTING_TRACK_INFO it starts a fetch that fits
	 * trackInfoItem: a live stream uses MetadataFetchTask unless its URL failed last time, an
	 * asset uses AssetInfoTask on the opened file, and other items use StreamInfoTask. Each result
	 * handler posts back to handler, which removes the progress dialog and shows TRACK_INFO.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DialogIds.GETTING_TRACK_INFO:
			{
				AudioItem item = trackInfoItem;
				if(item != null) {
					boolean isLive = item.type.isLiveStream();
					if(isLive) {
						String url = item.uri;
						boolean newUrl = isNewFailedUrl(url);
						// A URL equal to lastFailedUrl goes straight to the dialog with empty
						// metadata instead of fetching again.
						if(newUrl) {
							trackInfoItem = item;
							StreamInfoResultHandler resultHandler = new StreamInfoResultHandler(item);
							MetadataFetchTask task = new MetadataFetchTask(resultHandler);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						trackInfoItem = item;
						AssetFileResultHandler resultHandler = new AssetFileResultHandler(item);
						if(item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(resultHandler);
							trackInfoTask = task;
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							try {
								// Asset paths are relative to the playlist folder when one is set.
								if(folder != null && !"".equals(folder))
									url = folder + "/" + url;
								// Example: folder "songs" and uri "a.mp3" open the asset
								// "songs/a.mp3"; a null or empty folder opens "a.mp3".
								AssetFileDescriptor fd = getAssets().openFd(url);
								task.execute(new AssetFileDescriptor[] { fd });
							} catch(IOException exc) {
								// An asset that cannot be opened clears the fetch state and
								// reports the track as invalid through a post.
								exc.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if(handler != null)
									handler.post(new InvalidTrackRunnable(item));
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(resultHandler);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item, the progress dialog gives way to a message.
					if(handler != null)
						handler.post(new Runnable() {
							@Override
							public final void run()
							{
								removeDialog(DialogIds.GETTING_TRACK_INFO);
								showMessage(getString(R.string.track_has_no_title));
							}
						});
				}
				break;
			}
			case DialogIds.TRACK_INFO:
				// Filled only while showingTrackInfo is set. Each section's heading, divider and
				// text are shown together when its text is non-empty and all hidden otherwise; the
				// title falls back to the "no title" string.
				if(showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					//[ Show / hide artist info
					View head = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
						if(head != null)
							head.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(head != null)
							head.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
					//]

					//[ Show / hide album info
					head = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(head != null)
							head.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(head != null)
							head.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
					//]

					//[ Show / hide year info
					head = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(head != null)
							head.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(head != null)
							head.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
					//]

					//[ Show / hide shoutcast info
					head = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(head != null)
							head.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(head != null)
							head.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
					//]

					//[ Show / hide description
					head = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(head != null)
							head.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							//[ Restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The saved scroll offset is applied in a post so it runs after
								// the description has been laid out and the view can scroll that
								// far.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							//]
						}
					} else {
						if(head != null)
							head.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
					//]
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Needs the time view to have been found; it leaves the time visible so a stop during a hidden
	 * tick does not keep it hidden.
	 */
	private void stopBlinking()
	{
		if((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(android.view.View.VISIBLE);
		}
	}

	/**
	 * Dialog ids passed to showDialog and removeDialog.
	 */
	private static class DialogIds {
		static final int GETTING_TRACK_INFO = 3;
		static final int TRACK_INFO = 2;
	}

	/**
	 * Back from the system write-settings screen: a granted request resumes through
	 * setTrackAsSound, which may still ask for the storage permission; a refused one is forgotten.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
			case REQUEST_CODE_CHANGE_WRITE_SETTINGS:
			{
				boolean granted = canWriteSettings();
				if(granted) {
					if((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
						setTrackAsSound(pendingRingtoneType, pendingTrackIndex);
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: the controls are inflated before buttons are looked up, the list view is set
	 * up before anything can fill it, saved state is read before the playlist is loaded so the
	 * load age and flags can depend on it, and theme colours are applied last once all views
	 * exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean showDetails = false;

		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		//[ Initialize toolbar
		setToolbarTitle(R.string.Audio437303_activity_title);
		//]

		//[ Inflate UI
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1, View.NO_ID, lets the inflated layout keep its own root id.
			viewStub.setInflatedId(-1);
			View sub = viewStub.inflate();
			if(sub == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		//[ Initialize player button icons
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		//]

		//[ Initialize shuffle indicator
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		//]

		//[ Initialize repeat indicator
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		//]

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		//[ Load theme color
		if(this.themeColor == -1)
			this.themeColor = AppNameResolver.resolveId(this);
		//]

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a track-info fetch was under way, which later forces a
			// fresh playlist load.
			if(trackInfoItem != null) showDetails = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		//[ Configure from intent action
		Intent intent = getIntent();
		// Only a fresh start reads the intent, so recreation after rotation does not replay the
		// auto-play request.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		//]

		pendingPlayback = false;
		// When the manager is not already expanding, an expandable playlist is loaded from its
		// saved file and any other playlist is built directly from the resource arrays.
		if(!Audio437303_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio437303_track_types, R.array.Audio437303_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Example: a restored track-info dialog or fetch gives 0; otherwise the limit is
				// 86400000 ms, that is 24 hours.
				long maxAge = ((showDetails || showingTrackInfo) ? 0 : 86400000);
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Audio437303/playlist_862328_245788_437303";
				builder = builder.fromResources(this, R.array.Audio437303_track_files, R.array.Audio437303_track_titles, R.array.Audio437303_track_descriptions, R.array.Audio437303_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// During an expansion the flags are recomputed only on a fresh start, because
			// recreation restored them from the bundle.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio437303_track_types, R.array.Audio437303_track_files);
			}

			//[ Show the action bar refresh animation if
			//[ we are currently saving/expanding
			if(Audio437303_PlaylistManager.isSavingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		android.widget.LinearLayout layout = (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		//[ Get rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			lastRotation = display.getRotation();
		//]

		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * For an expandable playlist, a manager status of EXPANDED rebuilds the playlist again and
	 * returns; SAVED reloads it with the 24-hour age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio437303_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The list position and playback state are saved each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds both services once per start, registers the three receivers, and then refreshes the
	 * controls; until onServiceConnected arrives the controls may show the stopped state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		//[ Get player type from user preferences
		playerType = PodcastPreferences.getPlayerType(this);

		//[ Initialize service connections
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		//]

		//[ Register for AudioService broadcasts while client is in the
		//[ foreground.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = null;
			intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		//]

		//[ Register for SetRingtoneService broadcasts
		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter = null;
			intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		//]

		//[ Register for PlaylistManager broadcasts
		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = null;
			intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437303.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		//]

		//[ Check status
		refreshPlayerUi();
		//]
	}

	/**
	 * A save is skipped while the manager is loading or expanding. The cache task is cancelled,
	 * services unbound and receivers unregistered so no broadcast reaches a stopped screen.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		//[ Unregister receivers and unbind from service
		if(playlistExpandable && !Audio437303_PlaylistManager.isLoadingOrExpanding(this))
			savePlaylist();
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(this.serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		//]

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		// The blinker is stopped so it does not keep ticking after the activity is gone.
		blinker.stop();

		super.onDestroy();
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; the text colour is applied
	 * either way, and a text colour of -1 makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the dialog only while
	 * it is showing; otherwise the last stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if(trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio437303_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Checks in order external storage, playlist, item at trackIndex, live stream and, for a
	 * ringtone, telephony, showing a toast and stopping at the first failure. type uses the
	 * RingtoneManager values 1, 2 or 4; SetRingtoneService receives the item, the playlist folder
	 * and the type.
	 */
	@SuppressWarnings("deprecation")
	private void startSetSoundService(int trackIndex, int type)
	{
		//[ Check if the SD card is available
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		//]

		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if(playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);

		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		boolean isLive = item.type.isLiveStream();
		if(isLive) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		} else if(!hasTelephony() && (type == 1)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	/**
	 * Shuffle items leave handled false, so super also sees them after the mode is set. Repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId()) {
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.refresh:
			{
				handled = true;
				// The list position is saved before expanding, so the refreshed list can scroll
				// back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Prefers the service's now-playing text and current URI when the service has a track;
			// otherwise the activity playlist's current item goes through buildTrackText. Example:
			// service text "Song A" with a shareable URI u gives the listening_to text for "Song
			// A" followed by " u". Empty text falls back to listening_to with the app name.
			case R.id.share:
			{
				String title;
				String trackTitle;

				String res = "";
				//[ Get the playing track, if one is playing
				if((audioService != null) && audioService.hasTrack()) {
					trackTitle = audioService.getNowPlayingText();
					if((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						res = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if((currentItem != null) && currentItem.isShareable()) {
						if(res.length() > 0) {
							res = res + " ";
						}
						res = res + currentItem.uri;
					}
				} else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					title = buildTrackText(playlist.getCurrentItem());
					res = title;
				}
				//]

				if(res.length() == 0)
					res = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
				title = res;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(item))
				return true;
			return false;
		}

		return true;
	}

	/**
	 * Checks the submenu entry matching the saved shuffle mode and the saved repeat mode; a repeat
	 * mode outside the three cases checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu toolbarMenu)
	{
		//[ Update the state of the checkable items
		MenuItem item = toolbarMenu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem thatItem = subMenu.findItem(id);
				if(thatItem != null) {
					thatItem.setChecked(true);
				}
			}
		}

		item = toolbarMenu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem thatItem = subMenu.findItem(id);
				if(thatItem != null) {
					thatItem.setChecked(true);
				}
			}
		}
		//]

		return super.onPrepareOptionsMenu(toolbarMenu);
	}

	/**
	 * The share action is either forced onto the toolbar with its icon or removed. The refresh
	 * item is kept only when a refresh action is needed; keeping the reference lets
	 * startRefreshAnimation work and starts an animation that was asked for before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu toolbarMenu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, toolbarMenu);

		//[ Show share button on toolbar if enabled
		if(shareMenuEnabled) {
			MenuItem item = toolbarMenu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			toolbarMenu.removeItem(R.id.share);
		}
		//]

		//[ Show the refresh action button
		if(needRefreshAction) {
			this.refreshMenuItem = toolbarMenu.findItem(R.id.refresh);

			//[ Start progress
			if(progressPending)
				startRefreshAnimation();
			//]
		} else {
			this.refreshMenuItem = null;
			toolbarMenu.removeItem(R.id.refresh);
		}
		//]

		return super.onCreateOptionsMenu(inflater, toolbarMenu, false);
	}

	/**
	 * The request codes are the menu codes passed by setTrackAsSound; 1, 2 and 3 become sound
	 * types 1, 2 and 4. An empty grant array counts as refused. The pending request is cleared
	 * whatever the outcome, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantStatus)
	{
		boolean granted;

		switch(requestCode) {
			case 1:
				granted = (grantStatus.length > 0) && (grantStatus[0] == PackageManager.PERMISSION_GRANTED);
				if(granted)
					startSetSoundService(pendingTrackIndex, 1); /* Ringtone */
				break;
			case 2:
				granted = (grantStatus.length > 0) && (grantStatus[0] == PackageManager.PERMISSION_GRANTED);
				if(granted)
					startSetSoundService(pendingTrackIndex, 2); /* Notification sound */
				break;
			case 3:
				granted = (grantStatus.length > 0) && (grantStatus[0] == PackageManager.PERMISSION_GRANTED);
				if(granted)
					startSetSoundService(pendingTrackIndex, 4); /* Alarm sound */
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantStatus);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Decodes the menu built by onCreateItemContextMenu: group is the action, item id the row.
	 * Sound actions first check the write-settings grant and detour to the settings screen when it
	 * is missing. Pause, stop and reset act on the service only when the row is the current track
	 * of the playlist it plays.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		// The item id is the track position set by onCreateItemContextMenu. An id of -1 is never a
		// position, so it goes to super.
		int trackIndex = item.getItemId();
		if(trackIndex != -1) {
			int group = item.getGroupId();
			switch(group) {
				case MENUGROUP_TRACKINFO:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							audioItem.type.isLiveStream();
							this.trackInfoItem = audioItem;
							// Records the item first, since onPrepareDialog reads trackInfoItem to
							// choose how to fetch its details.
							showDialog(DialogIds.GETTING_TRACK_INFO);
						}
					}
					break;
				case MENUGROUP_RINGTONE:
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							setTrackAsSound(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case MENUGROUP_NOTIFICATION_SOUND:
					if(notificationEnabled) {
						if(canWriteSettings()) {
							setTrackAsSound(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case MENUGROUP_ALARM_SOUND:
					if(alarmEnabled) {
						if(canWriteSettings()) {
							setTrackAsSound(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case MENUGROUP_SHARE:
					if(shareEnabled) {
						Intent intent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null) {
								String text = buildTrackText(audioItem);
								if(text.length() == 0)
									text = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null)
							startActivity(intent);
					}
					break;
				case MENUGROUP_PLAY_FROM_START:
				case MENUGROUP_PLAY:
				{
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case MENUGROUP_PAUSE:
					if(audioService != null) {
						boolean pause = isPlayingCurrentPlaylist();
						if(pause)
							pause = playlist.isCurrentIndex(trackIndex);
						if(pause) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							break;
						}
					}
					break;
				case MENUGROUP_STOP:
					if(audioService != null) {
						boolean stop = isPlayingCurrentPlaylist();
						if(stop)
							stop = playlist.isCurrentIndex(trackIndex);
						if(stop) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							break;
						}
					}
					break;
				case MENUGROUP_RESET:
					if((audioService != null) && (playlist != null)) {
						boolean reset = isPlayingCurrentPlaylist();
						if(reset)
							reset = playlist.isCurrentIndex(trackIndex);
						if(reset) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// Reset seeks the playing track to 0 and clears the cache service's
							// stored progress for that row; for a row that is not playing only the
							// stored progress is cleared.
							audioService.seekTo(0);

							if(audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);

							//[ Update the UI
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
								break;
							}
						} else if(audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							//[ Update the UI
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				case MENUGROUP_DOWNLOAD:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							// Only cacheable, non-live items can be downloaded, through the bound
							// cache service or, when unbound, through a DOWNLOAD intent without
							// autoplay.
							if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case MENUGROUP_FORCE_DOWNLOAD:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								//[ Create the intent to play the track
								int postExecCode = IdGenerator.next();
								Playlist pl = playlist;
								String title = audioItem.title;

								Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
								if(pl != null)
									playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", pl.id);
								playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437303_PlaylistManager.getActionPrefix());
								if((title != null) && !title.isEmpty())
									playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);

								// The play intent carries the playlist id, the manager's action
								// prefix and a PendingIntent for loading the playlist file, and is
								// itself wrapped as the action to run after the download.
								Intent loadIntent = Audio437303_PlaylistManager.buildLoadIntent(this, "Audio437303_playlist.json");
								playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								PendingIntent postExec = PendingIntent.getService(this, postExecCode, playIntent, 0);
								if(postExec != null) {
									//]

									if(audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, postExec);
									} else {
										Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", postExec);
										startService(cacheIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
									result = true;
									break;
								}
							}
						}
					}
					break;
				case MENUGROUP_CANCEL_DOWNLOAD:
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case MENUGROUP_DELETE:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
								startService(intent);
								result = true;
								break;
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Play hands the activity's playlist to the service and plays its current index, or 0 with no
	 * playlist. Prev and next go to the service when it plays this playlist; otherwise they only
	 * move the activity playlist's cursor and redraw the rows. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null) {
			switch(view.getId()) {
				case R.id.play:
					if(audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if(audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if(audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if(isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if(isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();
					String message;
					if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
						mode = Playlist.ShuffleMode.SHUFFLE;
						message = getString(R.string.audio_shuffle_is_on);
					} else {
						mode = Playlist.ShuffleMode.SEQUENTIAL;
						message = getString(R.string.audio_shuffle_is_off);
					}
					setShuffleMode(mode, message);
					break;
				}

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					String message = null;
					Playlist.RepeatMode newMode = null;
					switch(repeatMode) {
						case ALL_TRACKS:
							newMode = Playlist.RepeatMode.OFF;
							message = getString(R.string.repeat_is_off);
							break;
						case OFF:
							newMode = Playlist.RepeatMode.ONE_TRACK;
							message = getString(R.string.repeating_current_song);
							break;
						case ONE_TRACK:
							newMode = Playlist.RepeatMode.ALL_TRACKS;
							message = getString(R.string.repeating_all_songs);
							break;
						default: break;
					}
					if(newMode != null) {
						setRepeatMode(newMode, message);
					}
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony()
	{
		android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = (telephony == null) || (telephony.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Example: with lastFailedUrl "a", url "a" gives false and "b" gives true; a null url gives
	 * false.
	 */
	private boolean isNewFailedUrl(String url)
	{
		boolean result = (url != null) && !url.equals(lastFailedUrl);
		return result;
	}

	/**
	 * One listener serves both buttons and tells them apart by buttonId; cancelListener covers
	 * back-press and outside touches.
	 */
	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create();
		builder.show();
	}

	/**
	 * Stores the request, then asks before opening the system write-settings screen for this
	 * package; onActivityResult resumes or forgets the request on return.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int buttonId)
			{
				switch(buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
						startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	/**
	 * Callers pass the RingtoneManager values 1, 2 or 4, never the menu code 3; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type)
	{
		int id;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * False without a bound cache service or a non-empty name; otherwise whether the file at the
	 * service's cache path exists.
	 */
	private boolean isCachedPath(String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& (new File(audioCacheService.getCachePath(path))).exists();
	}

	/**
	 * Feeds a live-stream metadata fetch into showTrackInfo; an error first records the URL as
	 * failed so the next request for it skips the fetch.
	 */
	private class StreamInfoResultHandler implements MetadataFetchTask.ResultListener {
		AudioItem item;

		StreamInfoResultHandler(AudioItem argItem) { super(); item = argItem; }
		public final void onError(String url, int code)
		{
			lastFailedUrl = item.uri;
			showTrackInfo(item, TrackMetadata.empty());
		}

		public final void onResult(TrackMetadata metadata)
		{
			showTrackInfo(item, metadata);
		}
	}

	/**
	 * Posted to replace the progress dialog with an error naming the track whose info could not be
	 * read.
	 */
	private class InvalidTrackRunnable implements Runnable {
		AudioItem item;

		InvalidTrackRunnable(AudioItem argItem) { super(); item = argItem; }

		@Override
		public final void run()
		{
			removeDialog(DialogIds.GETTING_TRACK_INFO);
			String message = getString(R.string.could_not_get_info_on_invalid_track, item.title);
			showMessage(message);
		}
	}

	private void showMessage(String text)
	{
		android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.error).setMessage(text).setPositiveButton(android.R.string.ok, null).create();
		builder.show();
	}

	/**
	 * Receives asset tag results. Both outcomes clear the fetch fields first, then post to handler
	 * so the dialogs change on that thread.
	 */
	private class AssetFileResultHandler implements TrackInfoCallback {
		AudioItem item;

		AssetFileResultHandler(AudioItem argItem) { super(); item = argItem; }

		public final void failed()
		{
			trackInfoTask = null;
			trackInfoItem = null;
			if(handler != null)
				handler.post(new InvalidTrackRunnable(item));
		}
		public final void onTrackInfo(TrackInfo metadata)
		{
			trackInfoTask = null;
			trackInfoItem = null;

			// A file without tags gives null, as does each tag the file lacks, and the dialog
			// hides null and empty sections alike.
			final String extractedAlbum = (metadata != null) ? metadata.album : null;
			final String extractedArtist = (metadata != null) ? metadata.artist : null;
			final String extractedYear = (metadata != null) ? metadata.year : null;

			//[ Show the track info with the extracted metadata
			if(handler != null) {
				// Title and description come from the playlist item, album, artist and year from
				// the tags; shoutcast is blank and the scroll starts at the top.
				handler.post(new Runnable() {
					@Override
					public final void run()
					{
						removeDialog(DialogIds.GETTING_TRACK_INFO);
						trackInfoTitle = item.title;
						trackInfoAlbum = extractedAlbum;
						trackInfoArtist = extractedArtist;
						trackInfoYear = extractedYear;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DialogIds.TRACK_INFO);
					}
				});
			}
			//]
		}
	}

	/**
	 * Fills the dialog fields for a stream and shows TRACK_INFO from a post. Real metadata adds
	 * the song title after a blank line and a block of status, listener and bitrate lines.
	 * Example: item "Radio X" with song "Tune" gives "Radio X", two line separators, then "Tune".
	 * Artist, album and year are blanked for streams.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(DialogIds.GETTING_TRACK_INFO);

					String shoutcast;
					if((metadata != null) && (metadata != TrackMetadata.empty())) {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0)? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
						shoutcast = getString((metadata.online != 0)? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogIds.TRACK_INFO);

					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Group ids for the row context menu; onContextItemSelected switches on them. The codes 1 to 3
	 * passed to setTrackAsSound and used as permission request codes have the same values as the
	 * first three groups.
	 */
	private static final int MENUGROUP_RINGTONE = 1;
	private static final int MENUGROUP_NOTIFICATION_SOUND = 2;
	private static final int MENUGROUP_ALARM_SOUND = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACKINFO = 6;
	private static final int MENUGROUP_FORCE_DOWNLOAD = 11;
	private static final int MENUGROUP_DOWNLOAD = 12;
	private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENUGROUP_PLAY_FROM_START = 14;
	private static final int MENUGROUP_PLAY = 15;
	private static final int MENUGROUP_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_RESET = 18;
	private static final int MENUGROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50;
}
