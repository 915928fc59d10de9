/*
 * Hosts an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by sending intents to AudioService while mirroring
 * that service's state back into the controls. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop undoes all of it, so every service
 * field is null-checked before use. When the playlist is expandable, loading, expanding and saving
 * are requests to Audio437288_PlaylistManager, and the result comes back as a broadcast that swaps
 * in a new Playlist instance. Shuffle and repeat modes live in shared preferences and are pushed
 * into both the local playlist and the service's. Context-menu entries share text, show track info
 * through numbered dialogs, drive cache downloads and set ringtones after a write-settings and
 * storage permission chain.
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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * One instance acts as the click listener for the transport buttons and as both PlaylistAdapter
 * callbacks; refreshAdapter passes this activity for all of them when it builds the adapter.
 */
public class Audio437288 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the seek bar, time texts, title and play/pause buttons;
	 * onStart registers it for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
	 * TRACK_CHANGED and ERROR, and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts from a service that is playing some other playlist are dropped entirely,
			// so the controls only ever reflect this screen's list; isPlayingThisPlaylist is also
			// false while audioService is null, so nothing is shown before the service connects.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
				intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a name that is not a PlaybackState constant and for a
				// missing STATE extra, so every STATE_CHANGED sender must include a valid state
				// name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				// A new track is starting: show its title from the service, show the pause button,
				// reset progress to zero and stop any pause blink left over from the previous
				// track.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText()); 
					} 
					updatePlayPauseButtons(true); 
					stopBlinking(); 
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					} 
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop clears the seekBar reference, so a Stopped broadcast arriving after a
					// restart looks the view up again before resetting it.
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar); 
					} 
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					} 
					setCurrentTimeText("0:00"); 
					updatePlayPauseButtons(false); 
					stopBlinking(); 
					// The title is blanked unless it already shows the no-track text, so a stopped
					// player leaves an empty title rather than the name of the track that was
					// playing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(""); 
					} 
					break;
				case Playing:
					// refreshPlaybackUi re-reads duration, position and title from the service and
					// schedules progressUpdater, which then keeps the seek bar moving once per
					// second.
					refreshPlaybackUi(); 
					updatePlayPauseButtons(true); 
					stopBlinking();
					break;
				case Paused:
					// Paused is the only state that starts the blink of the current-time text;
					// Preparing, Stopped and Playing each stop it.
					updatePlayPauseButtons(false); 
					startBlinking();
					break;
				default:
					break;
				} 
				// Every state change rebinds all rows so the adapter can redraw them against the
				// service's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				} 
			} 
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is put straight into the seek bar, whose maximum refreshPlaybackUi
				// set from getDuration, so it must be in the same units as the duration; it is
				// ignored while the seek bar has not been looked up.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition); 
					String positionString = TimeFormatter.format(seekPosition); 
					setCurrentTimeText(positionString);
				} 
			} 
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string; for a stopped
				// service a real title is blanked instead, unless the no-track text is already
				// shown, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} 
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = ""; 
					} 
				} 
				setTrackTitle(nowPlayingText);
			} 
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action))
			{
			} 
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE"); 
				// A null error message leaves the current title in place; otherwise the error text
				// replaces it.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage); 
				} 
			} 
		} 
	} 

	/**
	 * Applies results from the PlaylistManager service. LOADED and EXPANDED both take the new list
	 * from Audio437288_PlaylistManager.getLoadedPlaylist, reapply the stored shuffle and repeat
	 * modes, sync it into AudioService and rebind the adapter; NOT_LOADED falls back to expanding
	 * from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction(); 
			boolean serviceIsUsingOurPlaylist = false; 
			if ("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the swap below, using the old playlist field: the service counts
				// as ours when it holds no playlist or the same playlist as this screen.
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist(); 
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
					{
						serviceIsUsingOurPlaylist = true;
					} 
				} 
				// Modes are taken from preferences rather than from the loaded data, so the user's
				// latest choice overrides whatever was stored with the list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio437288_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs after the playlist field already points at the new list;
					// syncServicePlaylist carries the service's current track over into it when
					// the service is playing this playlist.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// savePlaylistToFile registers this list with the manager through
					// setLoadedPlaylist and sends a SAVE request for the same JSON file.
					savePlaylistToFile();
					// Only a service that was idle or already on this playlist is pointed at the
					// new instance, with startIndex reset to 0; a service playing another list
					// keeps it.
					if (serviceIsUsingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					} 
					refreshPlaybackUi(); 
					// refreshPlaybackUi never starts the blink itself, so a paused service on this
					// list needs it restarted after the controls are rebuilt.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					} 
				} 
			} 
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from the resource arrays through an
				// EXPAND request; its result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist(); 
			} 
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding; the refresh
				// spinner is stopped whether or not a playlist came back.
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist(); 
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
					{
						serviceIsUsingOurPlaylist = true;
					} 
				} 
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio437288_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceIsUsingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					} 
				} 
				stopRefreshAnimation(); 
			} 
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{ 
			} 
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has a visible effect, stopping the refresh spinner; load
				// and save errors change nothing. valueOf throws if the STATUS extra is not a
				// PlaylistStatus name.
				String statusString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS"); 
				if (statusString != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING: 
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					} 
				} 
			} 
		} 
	} 

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction(); 
			if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
			} 
		} 
	} 

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The list this screen shows. It is replaced by PlaylistManager results and, after
	 * onServiceConnected, may be the very instance AudioService holds, so cursor and mode changes
	 * made here are then seen by the service too.
	 */
	private Playlist playlist;
	private CacheSyncTask syncTask;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in the connection callback; bindRequested stops onStart from
	 * binding again while a bind is still in flight. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * -1 means the app name resource has not been resolved yet; onCreate resolves it once and the
	 * share paths use it for the fallback text.
	 */
	private int appNameId = -1;
	private int accentColor = -536870913;
	private int toolbarColor;
	private int toolbarTint = -536870913;
	private int rotation = -1;
	/**
	 * Contents of the track-info dialog (id 2), filled by showTrackInfo and saved in
	 * onSaveInstanceState so the dialog can be refilled after the activity is recreated.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; null when no fetch
	 * is pending. pendingTask is the running fetch, cancelled when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Last text given to setTrackTitle, kept even while titleView is null so it survives
	 * recreation and can be compared against the no-track string.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private CacheServiceHolder pendingCacheEntry;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	/**
	 * refreshNeeded keeps the refresh menu item in the menu; refreshSpinning records a spin
	 * requested before that menu item existed, so onCreateOptionsMenu can start it.
	 */
	private boolean refreshNeeded;
	private boolean refreshSpinning;
	private boolean resumeFromRetain;
	private boolean playlistExpandable;
	/**
	 * Auto-play requests: autoPlayTrack is a track index from the launching intent, -1 meaning
	 * none, and autoPlayPending asks for track 0. Each is consumed once the service and the
	 * playlist are both available.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private MenuItem refreshMenuItem;
	private Toast toast = null;
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and row index kept across the
	 * write-settings screen and the storage permission prompt; both are -1 when no request is
	 * outstanding.
	 */
	private int requestCode = -1;
	private int permissionIndex = -1;
	/**
	 * Stream URL checked by isDifferentBadHtml: when a live-stream item has this URL, no metadata
	 * fetch is started and the dialog shows empty metadata.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM; 
	/**
	 * Visibility the current-time text gets on the next blink tick; it flips after each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so runnables posted here run on the UI thread.
	 */
	private final Handler handler = new Handler(); 

	private static boolean defaultFlag = true;

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Builds "audio_event" by lower-casing the activity type and adding a suffix.
	 */
	private static String getAnalyticsEventName()
	{
		String activityType = "Audio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Background pass that reconciles AudioCacheService entries with the playlist and with the
	 * files on disk, returning whether any entry changed so onPostExecute can redraw the list.
	 * With AudioService bound it also marks the playing row and turns stale playing or streaming
	 * marks into STOPPED; without it only the download flags are repaired.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio437288 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{ 
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheIntegrity = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// The service's current item only matters when it is playing this list;
					// otherwise AudioItem.empty() stands in so no row counts as current.
					boolean isUsingAppPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); 
					AudioItem currentItem = isUsingAppPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// without the integrity check the kept file counts as missing
									boolean fileExists = cacheIntegrity && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists)
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									} 
								} 
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheIntegrity && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
									{
										activity.cacheService.setItemFlag(url, true);
									} 
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									} 
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when auto-download is on, but only
								// cacheable, non-live ones; a PLAYING or STREAMING mark on any row
								// other than the one the service is actually playing becomes
								// STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									} 
								} 
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!isUsingAppPlaylist || !isCurrentItem)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									} 
								}
							} 
							// The playing row's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other service state
							// service stays null and nothing is written.
							if (isUsingAppPlaylist && isCurrentItem)
							{
								CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
								AudioCacheService service = null;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.cacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									} 
									else
									{
										service = activity.cacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									} 
								} 
								else if (activity.audioService.isPaused())
								{
									service = activity.cacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								} 
								if (service != null)
								{
									service.setItemStatus(url, cacheState);
									changed = true;
								} 
							} 
						} 
					} 
				} 
				else 
				{
					// Without the audio service there is no current item to compare, so only the
					// downloaded flag and DOWNLOADED state are repaired here.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.hasItem(url))
							{
								boolean fileExists;
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									fileExists = cacheIntegrity && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists)
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} 
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									fileExists = cacheIntegrity && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
									{
										activity.cacheService.setItemFlag(url, true);
									} 
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									} 
									changed = true;
								}
							} 
						} 
					} 
				} 
			} 
			return Boolean.valueOf(changed); 
		} 

		@Override
		protected final void onCancelled()
		{
		} 

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled pass, such as the one onStop cancels, skips the redraw; only a pass that
			// changed at least one entry triggers a full list redraw.
			if (isCancelled())
			{
				return;
			} 
			if (changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		} 
	} 

	/**
	 * Connection to AudioService: the binder exposes the service through serviceRef, and once
	 * connected the controls, the pause blink, the shared playlist and any pending auto-play are
	 * settled in that order.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service; 
			audioService = (AudioService)binder.serviceRef.get(); 
			serviceBound = true; 
			refreshPlaybackUi(); 
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			} 
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist(); 
					// A service already holding a non-empty list keeps it; if that list is this
					// screen's playlist, the service's instance replaces the local one so both
					// share one cursor, and the adapter is pointed at it. An empty or missing
					// service list is replaced by this screen's list with auto-play off.
					if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
					{
						boolean isUsingAppPlaylist = playlist.isSamePlaylist(audioServicePlaylist); 
						if (isUsingAppPlaylist)
						{
							playlist = audioServicePlaylist; 
							audioService.startIndex = 0; 
							audioService.setAutoPlay(false); 
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
							if (adapter != null)
							{
								adapter.setPlaylist(audioServicePlaylist);
							}
						} 
					} 
					else
					{
						audioService.setPlaylist(playlist); 
						audioService.startIndex = 0; 
						audioService.setAutoPlay(false); 
					} 
					// An explicit track from the launching intent wins over the generic auto-play
					// request; both are cleared afterwards so a later reconnect does not play
					// again.
					if (autoPlayTrack >= 0)
					{ 
						playTrackAt(autoPlayTrack); 
						autoPlayTrack = -1; 
						autoPlayPending = false;
					} 
					else if (autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false; 
					} 
				} 
			} 
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		} 

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		} 
	}; 

	/**
	 * Connection to AudioCacheService: it names the shared cache file and then hands the
	 * per-screen cache file to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service; 
			cacheService = (AudioCacheService)binder.serviceRef.get(); 
			cacheBound = true; 
			cacheService.setCurrentFile("audio_cache.dat"); 
			cacheService.mergeAndDelete("Audio437288_cache.dat"); 
		} 

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Disconnection drops the pending cache entry along with the bound flag.
			cacheBound = false; 
			pendingCacheEntry = null; 
		} 
	}; 

	/**
	 * Each tick flips the current-time text between visible and invisible; stopBlinking forces it
	 * back to visible so a stop mid-blink never leaves it hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			} 
		} 
	});

	/**
	 * Polls the service position, shows it on the seek bar and as text, and re-posts itself on the
	 * seek bar every 1000 ms while the service is playing, so the chain ends by itself once
	 * playback stops. A position of -1 is still passed to the seek bar but shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null)
			{
				return;
			} 
			int position = audioService.getPosition();
			String positionText;
			if (position != -1)
			{
				seekBar.setProgress(position);
				positionText = TimeFormatter.format(position); 
			} 
			else
			{
				seekBar.setProgress(position);
				positionText = "0:00";
			}
			setCurrentTimeText(positionText); 
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			} 
		} 
	}; 

	/**
	 * Row taps play the tapped row; negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		} 
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	} 

	/**
	 * Builds a row's context menu. The group id names the action and the item id is the row index,
	 * which onContextItemSelected reads back: group 6 track info, 1 ringtone, 2 notification
	 * sound, 3 alarm, 4 share. Nothing is added for an invalid index, and a null item gets a
	 * generic header and no track-info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			String title; 
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				title = item.title;
				menu.setHeaderTitle(title);
				// group 6: track info
				menu.add(6, 
						 index, 
						 Menu.NONE, 
						 R.string.audio_context_menu_track_info);
			} 
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} 
			if (ringtoneEnabled)
			{
				// The ringtone entry needs both its feature switch and a phone radio, because
				// setAsRingtoneType refuses ringtones without telephony.
				if (hasTelephony()) 
				{
					menu.add(1, 
							 index, 
							 Menu.NONE, 
							 R.string.audio_context_menu_ringtone); 
				} 
			} 
			if (notificationEnabled)
			{
				menu.add(2, 
						 index, 
						 Menu.NONE, 
						 R.string.audio_context_menu_notification_sound); 
			} 
			if (alarmEnabled)
			{
				menu.add(3, 
						 index, 
						 Menu.NONE, 
						 R.string.audio_context_menu_alarm_sound); 
			}
			if (shareEnabled)
			{
				menu.add(4, 
						 index, 
						 Menu.NONE, 
						 R.string.audio_context_menu_share);
			} 
		} 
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

	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now granted and a request is still remembered, the flow resumes at the
	 * storage check with the saved type and row; otherwise the remembered request is discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (this.requestCode != -1)
				{
					if (permissionIndex != -1)
					{
						checkPermissionThenSet(this.requestCode, permissionIndex);
					} 
				} 
			} 
			else
			{
				this.requestCode = -1;
				permissionIndex = -1;
			} 
		} 
		super.onActivityResult(requestCode, resultCode, data);
	} 

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	} 

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		} 
		Intent intent = null;
		int id = v.getId(); 
		if (id == R.id.play)
		{
			// Play hands the whole playlist to the service and starts at the playlist's current
			// index, or 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0; 
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex); 
				intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} 
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			} 
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			} 
		} 
		else if (id == R.id.prev)
		{
			// While the service plays this list, prev goes through the service; otherwise only the
			// local cursor moves and the rows are redrawn, without starting playback. Next below
			// follows the same rule.
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} 
			else
			{
				if (playlist != null)
				{
					playlist.previous(); 
					RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					} 
				} 
				else
				{ 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} 
			} 
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} 
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					} 
				} 
				else
				{ 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} 
			} 
		} 
		else if (id == R.id.indicator_shuffle)
		{ 
			Playlist.ShuffleMode newMode;
			// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				String shuffleMessage = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(newMode, shuffleMessage);
			} 
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				String shuffleMessage = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(newMode, shuffleMessage);
			} 
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) 
			{
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK; 
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF; 
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		} 
	} 

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index and the group id is the action. Index -1 and unknown groups
		// go to the superclass; every handled group returns true.
		int index = item.getItemId(); 
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		} 
		boolean tracked = false;
		Intent intent = null;
		switch (item.getGroupId())
		{
		case 6:
			// track info
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(3);
				} 
			} 
			break;
		case 1:
			// Ringtone, notification and alarm each run the permission chain with their own
			// request code: straight to the storage check when system settings are writable,
			// otherwise through the write-settings screen first.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					checkPermissionThenSet(1, index);
				} 
				else
				{
					requestWriteSettingsPermission(1, index);
				}     
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					checkPermissionThenSet(2, index);
				} 
				else
				{
					requestWriteSettingsPermission(2, index);
				}     
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					checkPermissionThenSet(3, index);
				} 
				else
				{
					requestWriteSettingsPermission(3, index);
				}     
			}
			break;
		case 4:
			if (shareEnabled)
			{
				// errorStringId stays 0 when a send intent is built; a missing item or playlist
				// sets it so a toast is shown instead.
				int errorStringId = 0;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String nowPlayingText = formatNowPlaying(audioItem);
						if (nowPlayingText.length() == 0)
						{
							String appName = AppNameResolver.getAppName(this, appNameId);
							String shoutOut = getString(R.string.listening_to, appName);
							nowPlayingText = shoutOut;
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} 
					else
					{
						errorStringId = R.string.error_could_not_get_selected_item; 
					}
				}
				else
				{
					errorStringId = R.string.error_no_playlist;
				}
				if (intent != null)
				{
					startActivity(intent); 
				}
				else
				{
					if (errorStringId != 0)
					{
						Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show(); 
					}
				}
			}
			break;
		case 11:
			// download, then play
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
				{
					int playRequest = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437288_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
					}
					// A PendingIntent for loading this screen's saved playlist file travels inside
					// the play request as well.
					Intent loadIntent = Audio437288_PlaylistManager.newLoadIntent(this, "Audio437288_playlist.json");
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, playRequest, playIntent, 0);
					if (playPendingIntent != null)
					{
						// With the cache service bound the download is requested directly;
						// otherwise a DOWNLOAD intent starts the service with the same URI,
						// auto-play on and the same play PendingIntent.
						if (cacheService != null)
						{
							cacheService.download(selectedItem.uri, false, true, playPendingIntent); 
						}
						else 
						{
							intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
												null, 
												getApplicationContext(),
												AudioCacheService.class);
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
											selectedItem.uri); 
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent); 
						}
						tracked = true;
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				} 
			} 
			break; 
		case 12:
			// download
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(selectedItem.uri); 
					}
					else 
					{
						intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
											null, 
											getApplicationContext(),
											AudioCacheService.class);
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
										selectedItem.uri); 
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
						startService(intent); 
					}
				}
			}
			break;
		case 13:
			// cancel download
			if (playlist != null && cacheService != null) 
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					cacheService.cancelDownload(selectedItem.uri); 
				}
			}
			break;
		// Groups 14 and 15 both play the row and count for analytics.
		case 14:
		case 15:
			playTrackAt(index);
			tracked = true;
			break;
		case 16:
			// pause
			if (audioService != null)
			{
				if (playlist != null)
				{ 
					boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist()); 
					if (playlistsMatch && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0; 
						audioService.setAutoPlay(false); 
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); 
						startService(intent);
					} 
				} 
			} 
			break;
		case 17:
			// stop
			if (audioService != null)
			{
				if (playlist != null)
				{ 
					boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist()); 
					if (playlistsMatch && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0; 
						audioService.setAutoPlay(false); 
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
						startService(intent);
					} 
				} 
			} 
			break;
		case 18:
			// restart
			if (audioService != null)
			{
				if (playlist != null)
				{ 
					boolean handled = false;
					boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist()); 
					if (playlistsMatch && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false); 
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(index), 0); 
						} 
						handled = true; 
					} 
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(index), 0); 
						handled = true;
					} 
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						} 
					}
				} 
			} 
			break;
		case 19:
			// delete
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index); 
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.uri); 
					}
					else 
					{
						intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
											null, 
											getApplicationContext(),
											AudioCacheService.class);
						intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
										audioItem.uri); 
						startService(intent); 
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (tracked)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} 
		return true;
	} 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Wires the controls, restores dialog and status state, then obtains the playlist: an
		// expandable list is loaded from file or awaited from a manager job already running, while
		// a fixed list is built at once from resources.
		super.onCreate(savedInstanceState); 
		broadcastManager = LocalBroadcastManager.getInstance(this); 
		setToolbarTitle(R.string.Audio437288_activity_title); 
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls); 
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls); 
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady later looks up as R.id.music_controls.
			controlsStub.setInflatedId(View.NO_ID);
			View layoutView = controlsStub.inflate(); 
			if (layoutView == null)
			{
				controlsStub.setVisibility(View.GONE); 
			} 
		} 
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play); 
		} 
		if (playButton != null)
		{
			playButton.setOnClickListener(this); 
		} 
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause); 
		} 
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this); 
		} 
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev); 
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this); 
		} 
		ImageButton nextButton = (ImageButton)findViewById(R.id.next); 
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this); 
		} 
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle); 
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this); 
		} 
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat); 
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this); 
		} 
		// recyclerView is used without null checks from here on, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler); 
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppNameResolver.resolveId(this); 
		} 
		boolean savedShowingTrackInfo = false; 
		// Saved state restores the track-info fields, the refresh menu flags and the title; a
		// pending fetch item also counts as showing track info when choosing the file age below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");  
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); 
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				savedShowingTrackInfo = true; 
			} 
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); 
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); 
			statusText = savedInstanceState.getString("StatusText"); 
			if (statusText != null)
			{
				setTrackTitle(statusText); 
			} 
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} 
		Intent intent = getIntent();
		// Auto-play extras are read only on a fresh start, so recreating the activity does not
		// play the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		} 
		autoPlayPending = false; 
		// With no manager job running this decides how the list is obtained; otherwise the running
		// job's broadcast will deliver the list and only the refresh flags are set here.
		if (!Audio437288_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
													   R.array.Audio437288_track_types,
													   R.array.Audio437288_track_files); 
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Allowed age of the saved file: 0 while track info is being shown, otherwise
				// 86400000 ms, which is 24 hours.
				loadPlaylistFromFile(savedShowingTrackInfo || showingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// A fixed list is built synchronously from the four resource arrays with the
				// stored modes, the storage key and this class name as its id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this); 
				builder.storageKey = "Audio437288/playlist_862328_245788_437288"; 
				Playlist.PlaylistExpander expander = builder.fromResources(this,
											   R.array.Audio437288_track_files,
											   R.array.Audio437288_track_titles,
											   R.array.Audio437288_track_descriptions,
											   R.array.Audio437288_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC; 
				expander.shuffleMode = getShuffleMode(); 
				expander.repeatMode = getRepeatMode(); 
				expander.playlistId = getClass().getName();
				playlist = expander.build(); 
				refreshAdapter(); 
			} 
		} 
		else
		{ 
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
														   R.array.Audio437288_track_types,
														   R.array.Audio437288_track_files); 
				refreshNeeded = playlistExpandable;
			} 
			// An expanding job shows the spinner; if the menu does not exist yet,
			// startRefreshAnimation only records the request.
			if (Audio437288_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation(); 
			} 
		} 
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout); 
		AdManager.loadBanner(this, contentAdLayout); 
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		} 
		// -1 makes applyTheme take the accent color from the toolbar theme.
		applyTheme(-1);
	} 

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info and dialog 3 is the fetch progress; each is created once and
		// refilled in onPrepareDialog whenever it is shown.
		Dialog dialog = null;
		AlertDialog.Builder dialogBuilder;
		switch (id)
		{ 
		case 2:
			// track info
			LayoutInflater inflater = LayoutInflater.from(this); 
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null); 
			dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.track_info_dialog_title); 
			dialogBuilder.setView(trackInfoView); 
			dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Dismissing either way clears showingTrackInfo, so the dialog
									// is not treated as open after recreation.
									showingTrackInfo = false; 
								} 
							} 
						); 
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								} 
							}
						);
			dialog = dialogBuilder.create(); 
			break; 
		case 3:
			// progress while track info is fetched
			ProgressDialog progressDialog = new ProgressDialog(this); 
			progressDialog.setMessage(getString(R.string.getting_track_info)); 
			progressDialog.setIndeterminate(true); 
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
											   {
												   @Override
												   public void onCancel(DialogInterface dialog)
												   {
													   // Cancelling the progress dialog cancels the fetch
													   // and removes the dialog so the next showDialog(3)
													   // builds a fresh one; with no task pending, the
													   // cancel does nothing more.
													   if (pendingTask != null)
													   {
														   pendingTask.cancel(true);
														   pendingTask = null; 
														   pendingItem = null; 
														   removeDialog(3); 
													   } 
												   } 
											   } 
										   ); 
			dialog = progressDialog; 
			break; 
		default:
			dialog = super.onCreateDialog(id);
		} 
		return dialog;
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item stays only when shareMenuShown is set; the refresh item stays only when
		// refreshNeeded is set, and a spin requested earlier is started now that the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareMenuItem;
		if (shareMenuShown)
		{
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp); 
			} 
		} 
		else
		{
			menu.removeItem(R.id.share);
		} 
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshAnimation(); 
			}
		} 
		else
		{
			refreshMenuItem = null; 
			menu.removeItem(R.id.refresh);
		} 
		return super.onCreateOptionsMenu(inflater, menu, false);
	} 

	@Override
	protected void onDestroy()
	{
		// Cancels any track-info fetch and stops the blinker; the service reference is dropped
		// here, while unbinding already happened in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null; 
		} 
		pendingItem = null; 
		audioService = null; 
		if (blinker != null)
		{
			blinker.stop();
		} 
		super.onDestroy();
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null; 
		boolean handled = false; 
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			} 
			handled = true;
			break;
		case R.id.share:
			String nowPlayingText = "";
			// Share text comes from the service's current track when it has one, with the URI
			// appended for shareable items; otherwise from the playlist's current item. Empty text
			// falls back to the listening-to message with the app name.
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null)
				{
					if (trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					} 
				} 
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable())
				{
					if (nowPlayingText.length() > 0)
					{ 
						String spaceText = " ";
						nowPlayingText += spaceText;
					} 
					nowPlayingText += audioItem.uri;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem(); 
					nowPlayingText = formatNowPlaying(audioItem);
				} 
			} 
			if (nowPlayingText.length() == 0)
			{
				String appName = AppNameResolver.getAppName(this, appNameId);
				String shoutOut = getString(R.string.listening_to, appName); 
				nowPlayingText = shoutOut; 
			} 
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.refresh:
			// Refresh stores the list position and playback state, then rebuilds the playlist
			// through the manager.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// Shuffle menu choices leave handled false, so super.onOptionsItemSelected also sees
			// them, and pass no message, so no toast appears.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); 
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); 
			break;
		case R.id.repeat_mode_off:
			// Repeat choices are only handled when a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null); 
				handled = true;
			} 
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); 
				handled = true;
			} 
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); 
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
			handled = true;
			break;
		default:
			break;
		} 
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			} 
			return false;
		} 
		return true;
	} 

	@Override
	protected void onPause()
	{
		super.onPause(); 
		// List position and playback state are written on every pause, so refreshAdapter can
		// scroll back after any restart.
		savePlaybackState(); 
		resumeFromRetain = false; 
	} 

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For dialog 2 each section (artist, album, year, stream statistics, description) is shown
		// with its heading and rule only when its text is non-empty; the title always shows, with
		// a placeholder when empty. For dialog 3 this starts the fetch that later fills those
		// fields.
		super.onPrepareDialog(id, dialog); 
		if (id == 2)
		{ 
			if (showingTrackInfo)
			{ 
				if (trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text); 
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						} 
						else
						{
							String hasNoTitle = getString(R.string.track_has_no_title); 
							textView.setText(hasNoTitle);
						} 
					} 
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View rule = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text); 
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						} 
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						} 
					} 
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.GONE);
						} 
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						} 
					} 
					heading = trackInfoView.findViewById(R.id.album_heading); 
					rule = trackInfoView.findViewById(R.id.album_line); 
					textView = (TextView)trackInfoView.findViewById(R.id.album_text); 
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						} 
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						} 
					} 
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.GONE);
						} 
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						} 
					} 
					heading = trackInfoView.findViewById(R.id.year_heading); 
					rule = trackInfoView.findViewById(R.id.year_line); 
					textView = (TextView)trackInfoView.findViewById(R.id.year_text); 
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						} 
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						} 
					} 
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.GONE);
						} 
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						} 
					} 
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					rule = trackInfoView.findViewById(R.id.shoutcast_line); 
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						} 
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						} 
					} 
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.GONE);
						} 
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						} 
					} 
					heading = trackInfoView.findViewById(R.id.description_heading); 
					rule = trackInfoView.findViewById(R.id.description_line); 
					textView = (TextView)trackInfoView.findViewById(R.id.description_text); 
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{ 
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						} 
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE); 
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview); 
							if (scrollView != null)
							{
								// Posted so the scroll is applied after the new description text
								// has been laid out.
								scrollView.post(new Runnable()
												{
													@Override
													public final void run()
													{
														scrollView.scrollTo(0, trackInfoScrollY);
													} 
												} 
											); 
							} 
						} 
					} 
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						} 
						if (rule != null)
						{
							rule.setVisibility(View.GONE);
						} 
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						} 
					} 
				} 
			} 
		} 
		else if (id == 3)
		{
			// Without a pending item, such as after a cancelled fetch, the dialog is removed on a
			// later message rather than while it is still being prepared, with a toast.
			if (pendingItem == null)
			{
				if (handler != null)
				{
					handler.post(new Audio437288ToastRunnable(this));
				}
				return;
			} 
			
			// A live stream gets a metadata fetch unless its URL equals lastBadHtml, in which case
			// empty metadata is shown at once.
			final AudioItem item = pendingItem;
			if (item.type.isLiveStream())
			{ 
				if (isDifferentBadHtml(item.uri))
				{
					pendingItem = item;
					MetadataFetchTask task = new MetadataFetchTask(new Audio437288MetadataListener(this, item));
					pendingTask = task; 
					task.execute(new String[] {item.uri});
				} 
				else
				{
					showTrackInfo(item, TrackMetadata.empty());
				}           
				return;
			} 
			pendingItem = item; 
			TrackInfoCallback listener = new Audio437288TrackInfoCallback(this, item);

			// Bundled assets are read through a file descriptor, prefixed with the playlist folder
			// when one is set; anything else is fetched by URI through StreamInfoTask.
			if (item.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(listener); 
				pendingTask = task; 
				try
				{
					String url = item.uri; 
					String folder = playlist != null ? playlist.folder : null; 
					if (folder != null && !"".equals(folder))
					{
						url = folder + "/" + url; 
					} 
					task.execute(new AssetFileDescriptor[] {getAssets().openFd(url)}); 
				} 
				catch (IOException exception)
				{ 
					// If the asset cannot be opened, the pending fetch is cleared and a fallback
					// runnable is posted with the item.
					exception.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (handler != null)
					{
						handler.post(new Audio437288FallbackInfoRunnable(this, item));
					} 
				} 
			} 
			else
			{
				StreamInfoTask task = new StreamInfoTask(listener);
				pendingTask = task; 
				task.execute(new String[] {item.uri});
			} 
		} 
	} 

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem item;
		SubMenu subMenu;
		MenuItem subMenuItem;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int shuffleId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleId = R.id.shuffle_mode_off;
				} 
				else
				{
					shuffleId = R.id.shuffle_mode_on;
				} 
				subMenuItem = subMenu.findItem(shuffleId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				} 
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode(); 
				int repeatId = R.id.repeat_mode_off; 
				switch (repeatMode) 
				{
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single; 
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all; 
					break;
				default:
					break;
				} 
				subMenuItem = subMenu.findItem(repeatId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				} 
			}
		} 
		return super.onPrepareOptionsMenu(menu);
	} 

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are those checkPermissionThenSet used; a grant maps them to
		// RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm) for the remembered row.
		// The pending request is cleared whatever the outcome.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				int itemIndex = permissionIndex;
				setAsRingtoneType(itemIndex, 1);
			} 
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				int itemIndex = permissionIndex;
				setAsRingtoneType(itemIndex, 2);
			} 
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				int itemIndex = permissionIndex;
				setAsRingtoneType(itemIndex, 4);
			} 
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.requestCode = -1;
		permissionIndex = -1;
	} 

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning to an expandable list re-syncs it with the manager: a list whose status is
		// EXPANDED is expanded again, a SAVED one is reloaded with a 24-hour age limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio437288_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist(); 
			} 
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 86400000L; 
				loadPlaylistFromFile(maxAgeMillis);
			}
		}
	} 

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	} 

	@Override
	protected void onResume()
	{
		super.onResume();
	} 

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a restart for a configuration change; onPause clears the flag again.
		resumeFromRetain = true; 
		return super.onRetainCustomNonConfigurationInstance();
	} 

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The dialog's scroll position is captured only while track info is showing; otherwise no
		// value is written and onCreate restores 0.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		} 
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{ 
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY(); 
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				} 
			} 
		} 
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	} 

	@Override
	protected void onStart()
	{
		// Binds both services once per start and registers the three receivers, each guarded by a
		// null check so a repeated onStart does not register twice; the controls are then redrawn
		// from whatever service state is known.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this); 
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the result arrives later in
			// playbackConnection, which sets serviceBound.
			Intent serviceIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START",
											  null,
											  this,
											  AudioService.class);
			serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	} 

	@Override
	protected void onStop()
	{
		// Saves an expandable list unless the manager is already saving or expanding, cancels the
		// sync task, unbinds both services and unregisters all three receivers. titleView and
		// seekBar are dropped so they are looked up again after a restart.
		super.onStop();
		if (playlistExpandable && !Audio437288_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		} 
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		} 
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		} 
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		} 
		titleView = null; 
		seekBar = null; 
		stopRefreshAnimation();
	} 

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch)
	{
		// -1 means no toolbar swatch, leaving the controls background unchanged; the accent is
		// passed on either way, where -1 again means take it from the theme.
		if (toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			} 
		}
		applyTheme(accentSwatch);
	}

	@Override
	protected boolean isDetailActivity()
	{
		boolean isDetailActivity = false;
		return isDetailActivity;
	} 

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	} 
	
	@Override
	protected void onUserLeaveHint()
	{
	} 

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main); 
	} 
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	} 

	@Override
	protected boolean isToolbarEnabled()
	{
		boolean enableToolbar = true;
		return enableToolbar;
	} 

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio437288_activity_title);
	} 

	@Override
	public void onDelayedAdLoad()
	{ 
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout); 
		AdManager.loadBanner(this, adLayout); 
	} 
	
	/**
	 * Remembers the request and asks the user to open the system write-settings screen for this
	 * package; the answer returns through onActivityResult with code 50, and declining or
	 * cancelling clears the remembered request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int index)
	{
		requestCode = ringtoneType;
		permissionIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public final void onClick(DialogInterface dialog, int which)
									  {
										  switch (which)
										  {
										  case DialogInterface.BUTTON_POSITIVE:
											  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											  intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
											  startActivityForResult(intent, 50);
											  return;
										  case DialogInterface.BUTTON_NEGATIVE:
											  requestCode = -1;
											  permissionIndex = -1;
											  return;
										  default:
											  requestCode = -1;
											  permissionIndex = -1;
										  } 
									  } 
								  }, 
								  new DialogInterface.OnCancelListener()
								  {
									  @Override
									  public final void onCancel(DialogInterface dialog)
									  {
										  requestCode = -1;
										  permissionIndex = -1;
									  } 
								  }); 
	} 

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 there is no runtime write-settings permission, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	} 
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		// The same listener serves both buttons and tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	} 

	/**
	 * Second step of the chain. With storage permission already granted it maps the request code
	 * to a RingtoneManager type and sets the sound at once; otherwise it asks for the permission,
	 * showing a rationale first when the system says to, and leaves the remembered request for
	 * onRequestPermissionsResult.
	 */
	private void checkPermissionThenSet(int ringtoneType, int index)
	{
		requestCode = ringtoneType;
		permissionIndex = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation? 
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String permissionMessage = getString(R.string.file_save_permission_request); 
				showConfirmDialog(permissionMessage,
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public final void onClick(DialogInterface dialog, int which)
									  {
										  switch (which)
										  {
										  case DialogInterface.BUTTON_POSITIVE:
											  String permission2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
											  // requestCode here is the field, still holding the
											  // ringtone type stored above, and becomes the
											  // permission request code.
											  ActivityCompat.requestPermissions(Audio437288.this,
																				new String[] {permission2},
																				requestCode);
											  break; 
										  case DialogInterface.BUTTON_NEGATIVE:
											  requestCode = -1;
											  permissionIndex = -1;
											  break; 
										  default:
											  requestCode = -1;
											  permissionIndex = -1;
										  } 
									  } 
								  }, 
								  new DialogInterface.OnCancelListener()
								  {
									  @Override
									  public final void onCancel(DialogInterface dialog)
									  {
										  requestCode = -1;
										  permissionIndex = -1;
									  } 
								  }); 
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
											  new String[]{permission},
											  ringtoneType);
			return;
		}
		switch (ringtoneType)
		{
		case 1:
			setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		requestCode = -1;
		permissionIndex = -1;
	} 
	
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony; otherwise any phone type other
		// than NONE does.
		boolean value = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			value = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
		} 
		return value;
	} 
	
	private void setAsRingtoneType(int index, int ringtoneType)
	{
		// Checks in order mounted external storage, a playlist, a valid index, a non-live item and
		// telephony for ringtones, toasting the first failure; SetRingtoneService then does the
		// work with the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null; 
				if (playlist.isValidIndex(index))
				{
					selectedItem = playlist.getItem(index); 
				} 
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						// getTypeName accepts only the three RingtoneManager types, which are the
						// only values both callers pass.
						String typeName = getTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM",
									selectedItem); 
					setRingtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER",
									 playlist.folder); 
					setRingtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
					startService(setRingtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	} 

	private void setTotalTimeText(String text)
	{
		// The view is looked up on first use and kept; onStop does not clear this reference.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total); 
		} 
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		} 
	} 

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current); 
		} 
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		} 
	} 

	private void playTrackAt(int index)
	{ 
		// Moves the playlist cursor, then, if the adapter has an item at that index and the
		// service is known, gives the service the list and sends PLAY for the index. While
		// serviceBound is false it binds with the same intent and returns, leaving the UI refresh
		// to onServiceConnected.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index); 
		} 
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
		AudioItem selectedItem = null;
		if (adapter != null)
		{
			selectedItem = (AudioItem)adapter.getItem(index); 
		} 
		if (selectedItem != null && audioService != null)
		{ 
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index); 
			startService(intent); 
			// The title view is looked up again on the next setTrackTitle.
			titleView = null; 
			if (!serviceBound)
			{
				bindRequested = true; 
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	} 

	private void setTrackTitle(String text)
	{
		statusText = text; 
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title); 
		} 
		if (titleView != null)
		{
			titleView.setText(text);
		} 
	} 

	private void applyTheme(int newAccentColor)
	{
		// -1 takes the accent from the toolbar theme's text color when that attribute resolves,
		// keeping the previous accent otherwise. Play, pause, prev, next and the time texts get
		// the accent; shuffle and repeat get the theme's inactive tint, which the icon updaters
		// swap for the accent when a mode is on.
		if (newAccentColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				accentColor = newAccentColor; 
			}
		}
		else
		{
			accentColor = newAccentColor; 
		}
		toolbarTint = accentColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			toolbarTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, theme), accentColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play); 
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		} 
		ImageView pause = (ImageView)findViewById(R.id.pause); 
		if (pause != null)
		{
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		} 
		TextView titleText = (TextView)findViewById(R.id.track_title); 
		if (titleText != null)
		{
			titleText.setTextColor(accentColor);
		} 
		TextView timeText = (TextView)findViewById(R.id.time_current); 
		if (timeText != null)
		{
			timeText.setTextColor(accentColor);
		} 
		ImageView prev = (ImageView)findViewById(R.id.prev); 
		if (prev != null)
		{
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		} 
		ImageView next = (ImageView)findViewById(R.id.next); 
		if (next != null)
		{
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		} 
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle); 
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		} 
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat); 
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		} 
		timeText = (TextView)findViewById(R.id.time_total); 
		if (timeText != null)
		{
			timeText.setTextColor(accentColor);
		} 
	} 

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clears the pending fetch and posts the dialog work to handler, so it runs on the UI
		// thread whichever thread the fetch callback came from.
		pendingTask = null; 
		pendingItem = null; 
		if (handler != null)
		{
			handler.post(new Runnable()
						 {
							 @Override
							 public final void run()
							 {
								 removeDialog(3);
								 String shoutCast = "";
								 // TrackMetadata.empty() is compared by identity and yields just
								 // the item title with no statistics. With metadata, a song title
								 // "X" for item "Y" gives Y, two line separators, then X, and the
								 // statistics block lists status, listeners, peak, maximum and
								 // bitrate.
								 if (metadata != null && metadata != TrackMetadata.empty())
								 {
									 String newline = System.getProperty("line.separator");
									 if (metadata.getSongTitle().length() > 0)
									 {
										 trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
									 }
									 else
									 {
										 trackInfoTitle = item.title;
									 }
									 String status = getString(metadata.online != 0 ? 
															   R.string.metadata_status_online : 
															   R.string.metadata_status_offline); 
									 shoutCast += status + newline;
									 shoutCast += getString(R.string.metadata_current_listeners,
															metadata.currentListeners,
															metadata.uniqueListeners) + newline;
									 shoutCast += getString(R.string.metadata_peak_listeners,
															metadata.peakListeners) + newline;
									 shoutCast += getString(R.string.metadata_max_listeners,
															metadata.maxListeners) + newline;
									 shoutCast += getString(R.string.metadata_bitrate,
															metadata.bitrate); 
								 }
								 else
								 {
									 trackInfoTitle = item.title;
								 }
								 // Save the strings before the dialog is shown
								 trackInfoShoutcast = shoutCast;
								 trackInfoArtist = "";
								 trackInfoAlbum = "";
								 trackInfoYear = "";
								 trackInfoDescription = item.description; 
								 trackInfoScrollY = 0;  
								 showingTrackInfo = true; 
								 showDialog(2);
								 isDifferentBadHtml(item.uri);
							 } 
						 }
					 ); 
		} 
	} 

	private boolean isDifferentBadHtml(String url)
	{
		// True only for a non-null URL different from lastBadHtml; a null URL yields false, which
		// skips the live fetch.
		if (url != null)
		{
			return !url.equals(lastBadHtml);
		} 
		return false;
	} 

	private boolean cachedFileExists(String path)
	{
		// Needs the bound cache service and a non-empty name; the service turns the name into a
		// full path before the file is checked.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	} 

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle); 
		if (shuffleIcon != null)
		{
			// SEQUENTIAL and unknown modes share the default branch and restore the shuffle icon
			// in the inactive tint; SHUFFLE keeps the current drawable and only switches to the
			// accent.
			switch (shuffleMode)
			{
			default:
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
				shuffleIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		} 
	} 

	private void setShuffleMode(Playlist.ShuffleMode newMode, String shuffleMessage)
	{
		// Applies the mode to the local list and to the service's list, reshuffling when turning
		// it on, then stores it in preferences and shows the message if one is given.
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			} 
		} 
		Playlist audioPlaylist = null; 
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist(); 
		} 
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service list already has the same order as the local one it is not
				// shuffled a second time.
				boolean shuffled = false;
				if (playlist != null)
				{
					// Don't want two shuffled playlists to be the same
					shuffled = audioPlaylist.hasSameOrder(playlist);
				} 
				if (!shuffled)
				{
					audioPlaylist.shuffle();
				} 
			} 
		} 
		updateShuffleIcon(newMode);

		SharedPreferences appPrefs = getAppPreferences(); 
		if (appPrefs != null)
		{ 
			SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
			if (appPrefsEditor != null)
			{
				// commit writes the preference before returning, so getShuffleMode reads the new
				// value right after.
				appPrefsEditor.putString("PLAYLIST_MODE", newMode.name()); 
				appPrefsEditor.commit();
			} 
		} 
		if (shuffleMessage != null && shuffleMessage.length() > 0)
		{
			showToast(shuffleMessage);
		}
	} 

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat); 
		if (repeatIcon != null)
		{
			// OFF and unknown modes show the plain repeat icon in the inactive tint; ONE_TRACK
			// swaps in the repeat-one icon in the accent; ALL_TRACKS keeps the plain icon, and the
			// second setColorFilter replaces the first, leaving the accent.
			switch (mode)
			{
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
				repeatIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); 
				repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
				repeatIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		} 
	} 

	private void setRepeatMode(Playlist.RepeatMode newMode, String repeatMessage)
	{
		// Applies the mode to the service and the local list, updates the icon, stores the name in
		// preferences and shows the message if one is given.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode); 
		} 
		if (playlist != null)
		{
			playlist.repeatMode = newMode; 
		} 
		updateRepeatIcon(newMode);

		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null)
		{
			SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
			if (appPrefsEditor != null)
			{
				appPrefsEditor.putString("REPEAT_MODE", newMode.name()); 
				appPrefsEditor.commit();
			} 
		} 
		if (repeatMessage != null && repeatMessage.length() > 0)
		{
			showToast(repeatMessage);
		}
	} 

	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", 0);
	} 

	private Playlist.RepeatMode getRepeatMode()
	{
		// Preferences decide the mode, defaulting to OFF when nothing is stored; the playlist and
		// service fallbacks apply only when no preferences object is returned. valueOf throws if a
		// stored name is not a RepeatMode constant.
		SharedPreferences appPrefs = getAppPreferences();
		Playlist.RepeatMode mode;
		if (appPrefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} 
		else
		{
			mode = null;
		} 
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			} 
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			} 
			mode = Playlist.RepeatMode.OFF;
		} 
		return mode;
	} 

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode with SEQUENTIAL as the default; valueOf throws if the
		// stored name is not a ShuffleMode constant.
		SharedPreferences appPrefs = getAppPreferences();
		Playlist.ShuffleMode mode;
		if (appPrefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} 
		else
		{
			mode = null;
		} 
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			} 
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			} 
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		} 
		return mode;
	} 

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is, in this activity's private
			// preferences for refreshAdapter to scroll back to, plus the playlist's playback state
			// and cursor.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			} 
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					} 
					editor.commit();
				} 
			} 
		} 
	} 

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	} 

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service. If the service holds a list not equal to the current
		// one but with the same playlist identity as the new one, the service's current track is
		// found in the new list and made its cursor; a service holding a different playlist is
		// left untouched and not updated. Whenever the service held a list, the new list also
		// takes its playback state.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					} 
					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service list's cursor is used only while it points at the item actually
					// playing. Otherwise the playing item is looked up in the new list, first as
					// an item and then by URL. A result of -1 fails isValidIndex and leaves the new
					// list's cursor where it was.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							} 
						} 
						else
						{
							index = -1;
						} 
					} 
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					} 
				} 
				newPlaylist.playbackState = audioService.getPlaybackState();
			} 
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		} 
	} 

	private void refreshPlaybackUi()
	{
		// Re-reads the seek bar and, when the service plays this list, sets range, position, total
		// time and title from it, installs the seek listener and starts progress polling while
		// playing. Otherwise every control goes idle: disabled bar, 0:00 times, no-track title,
		// play button shown, blink stopped.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		} 
		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is only replaced when nothing meaningful is shown, so an error message
				// set by the receiver stays visible.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				} 
				int position = audioService.getPosition();
				String positionText;
				if (position != -1)
				{
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				} 
				else
				{
					seekBar.setProgress(0);
					positionText = "0:00";
				} 
				setCurrentTimeText(positionText);
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				} 
			} 
			else
			{
				seekBar.setProgress(0);
			} 
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only on this screen's list; the time text follows
					// the thumb whenever the service is known.
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						} 
						setCurrentTimeText(TimeFormatter.format(progress));
					} 
				} 

				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				} 

				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				} 
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		} 
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		} 
	} 

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		} 
	} 

	private void stopBlinking()
	{
		// Needs the time view to have been looked up already; the text is forced visible in case a
		// tick left it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		} 
	} 

	private String formatNowPlaying(AudioItem audioItem)
	{
		// Builds the title followed by artist, album and year in parentheses, leaving out missing
		// parts, appends the URI for shareable items, falls back to the bare URI when the title is
		// empty, and wraps the result in the listening_to string. Example: title "Song", artist
		// "B", album "A" gives "Song (B, A)".
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				nowPlayingText = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText += " (";
					if (hasArtist)
					{
						nowPlayingText += artist; 
						if (hasAlbum)
						{
							nowPlayingText += ", " + album; 
						} 
						if (hasYear)
						{
							nowPlayingText += ", " + year; 
						} 
					} 
					else
					{
						if (hasAlbum)
						{
							nowPlayingText += album; 
							if (hasYear)
							{
								nowPlayingText += ", " + year; 
							} 
						} 
						else
						{
							if (hasYear)
							{
								nowPlayingText += year; 
							} 
						} 
					} 
					nowPlayingText += ")";
				} 
				if (audioItem.isShareable())
				{
					if (nowPlayingText.length() > 0)
					{ 
						nowPlayingText += " ";
					} 
					nowPlayingText += audioItem.uri;
				} 
			} 
			else
			{
				String url = audioItem.uri;
				if (url != null)
				{
					if (url.length() > 0)
					{
						nowPlayingText = audioItem.uri; 
					} 
				} 
			} 
		} 
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	} 

	private String getTypeName(int ringtoneType)
	{
		String typeName;
		// Maps a RingtoneManager type to its display name for the error toasts; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	} 

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible when both views exist; pause shows only when
		// playing is true and the service plays this list.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		} 
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			} 
			else
			{
				playButton.setVisibility(View.VISIBLE);
			} 
		} 
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause); 
		} 
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} 
			else
			{
				pauseButton.setVisibility(View.GONE);
			} 
		} 
	} 

	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		// Asks the manager to load the saved JSON file, passing maxAgeMillis as the allowed age;
		// the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.action.LOAD",
										  null,
										  this,
										  Audio437288_PlaylistManager.class); 
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437288_playlist.json");
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis); 
		startService(intent);
	} 

	private void expandPlaylist()
	{
		// Registers a builder-made playlist carrying the storage key, modes and this class name
		// with the manager first, then sends the resource array ids so it can rebuild the tracks
		// and save them to the same file. The spinner runs until PLAYLIST_EXPANDED or an expanding
		// error arrives.
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.action.EXPAND",
										  null,
										  getApplicationContext(),
										  Audio437288_PlaylistManager.class); 
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio437288/playlist_862328_245788_437288";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio437288_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio437288_track_files);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio437288_track_titles);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio437288_track_descriptions);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio437288_track_types);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437288_playlist.json");
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	} 

	private void savePlaylistToFile()
	{ 
		// The playlist does not travel in the intent; it is handed to the manager through
		// setLoadedPlaylist before the SAVE request starts.
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437288.PlaylistManager.action.SAVE",
										  null,
										  this,
										  Audio437288_PlaylistManager.class); 
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437288_playlist.json"); 
		Audio437288_PlaylistManager.setLoadedPlaylist(playlist); 
		startService(intent);
	} 

	private void refreshAdapter()
	{
		// Creates the adapter on the first call and rebinds it later, scrolls to the row saved by
		// savePlaybackState, then handles a pending auto-play once the service is known.
		if (recyclerView == null)
		{
			return;
		} 
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, 
										  this,
										  this,
										  playlist,
										  R.layout.audio_list_row_audio437288);
			recyclerView.setAdapter(adapter);
		} 
		else 
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		} 
		SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		} 
		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					Playlist audioPlaylist = audioService.getPlaylist(); 
					boolean sameList = playlist.isSamePlaylist(audioPlaylist);
					// Precedence is isStopped() || (isPaused() && !sameList). A stopped
					// service is always redirected to the requested track. A paused one is
					// redirected only when it holds a different list. A service in any other state
					// is left alone.
					if (audioService.isStopped() || audioService.isPaused() && !sameList)
					{
						playTrackAt(autoPlayTrack);
					} 
					// autoPlayTrack is consumed even when the service state prevented playing it.
					autoPlayTrack = -1; 
				} 
				else
				{
					if (!autoPlayPending)
					{
						// Without a pending request the method ends here, and autoPlayPending is
						// already false.
						return;
					} 
					Playlist audioPlaylist = audioService.getPlaylist(); 
					boolean sameList = playlist.isSamePlaylist(audioPlaylist);
					if (audioService.isStopped() || audioService.isPaused() && !sameList)
					{
						playTrackAt(0); 
					} 
				} 
				autoPlayPending = false; 
			} 
		} 
	} 

	private void startRefreshAnimation()
	{
		// Expands the refresh action view when the menu item exists; otherwise refreshSpinning
		// records the request so onCreateOptionsMenu starts it once the item exists.
		boolean setSpinning = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			setSpinning = false;
		} 
		refreshSpinning = setSpinning; 
	} 

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		} 
		refreshSpinning = false; 
	} 

	private void showToast(String text)
	{
		// One Toast is reused, so quick repeated mode changes replace its text instead of queueing
		// separate toasts.
		if (text != null)
		{
			if (text.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
				} 
				if (toast != null)
				{
					toast.setText(text);
					toast.show();
				} 
			} 
		} 
	} 
}
