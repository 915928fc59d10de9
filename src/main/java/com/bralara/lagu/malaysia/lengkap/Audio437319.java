/*
 * A playlist screen: it lists tracks with transport controls and drives a playback service and a
 * download cache service, both bound in onStart and unbound in onStop. The list is either built at
 * once from resource arrays or, when it is expandable, loaded, expanded and saved by a playlist
 * manager service that replies through local broadcasts handled by PlaylistManagerReceiver.
 * Playback state reaches the screen through AudioServiceReceiver broadcasts and through
 * refreshControls, which reads the bound service directly. Both check that the service holds a
 * playlist that isSamePlaylist with this screen's: the receiver ignores broadcasts otherwise, and
 * refreshControls resets the controls. Per-item context menus open a track-info dialog, set
 * ringtones through a permission flow, share, and manage downloads.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own buttons and as the adapter's item-click and context-menu
 * listener; refreshList passes itself for all three when it creates the PlaylistAdapter.
 */
public class Audio437319
        extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Maximum age of a saved playlist, in milliseconds.
	private static final long PLAYLIST_EXPIRY_MILLISECS = 86400000;

	// Dialog IDs.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing the progress dialog is what starts a fetch: onPrepareDialog runs on every showDialog
	 * with this id and launches a task for trackInfoItem.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes.
	private static final int REQUEST_PERMISSION_FILE_SAVE_RINGTONE = 1;
	/**
	 * These codes are the request code given to requestPermissions and come back in
	 * onRequestPermissionsResult, which maps each one to a RingtoneManager type. They are also the
	 * type argument of setSoundWithPermission.
	 */
	private static final int REQUEST_PERMISSION_FILE_SAVE_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_FILE_SAVE_ALARM = 3;
	/**
	 * Request code of the system write-settings screen; onActivityResult checks for it to resume a
	 * stored sound change.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Context menu groups.
	private static final int RINGTONE_MENU_GROUP = 1;
	/**
	 * In onContextItemSelected the group id picks the action and the item id carries the playlist
	 * position. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; the other groups are also
	 * handled by onContextItemSelected.
	 */
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALARM_SOUND_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int PLAY_DOWNLOAD_MENU_GROUP = 11;
	private static final int DOWNLOAD_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_MENU_GROUP_NOT_DOWNLOADED = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int RESTART_MENU_GROUP = 18;
	private static final int DELETE_DOWNLOAD_MENU_GROUP = 19;

	/**
	 * Static, so it is shared by every instance; its answer depends only on whether
	 * activity_000_classes has any entries.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// ----------------------------------------------------------------------

	private static String getEventName()
	{
		// Event name can't have spaces or punctuation except for underscore.
		return "Audio".toLowerCase() + "_event";
	}

	// ----------------------------------------------------------------------

    // Use -1 app name resource ID to get current application's name.
    int appNameResource = -1;

	// Broadcast intent manager.
	private LocalBroadcastManager broadcastManager;

	// Audio services.
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects and cleared in onStop. While it is null, the download and
	 * delete actions start AudioCacheService with an intent instead of calling it.
	 */
	private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so a started screen holds at most one registration of each.
     */
    private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The inflated body of dialog 2, kept so onPrepareDialog can fill its text views and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;

	// For receiving metadata requested when the user presses Get Info.
	int trackInfoScrollY;
	/**
	 * The trackInfo fields are package-private so other classes in the package can write them;
	 * onPrepareDialog reads them to fill dialog 2, and onSaveInstanceState and onCreate carry them
	 * across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog, saved under GettingTrackInfo, and cleared when the fetch ends, fails to
	 * open or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch; the progress dialog's cancel listener and onDestroy cancel it through
	 * this reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a write on any thread is seen by the next read on the UI thread. isNewBadHtml
	 * compares a live stream's URI with it, and a match makes onPrepareDialog skip the metadata
	 * fetch.
	 */
	volatile String lastFailedHtml;

	// Predefined playlist information.
	private boolean playlistExpandable;

    /** Synchronizer for cache/playlist/service. */
    private CacheSyncTask cacheSyncTask;

    // Status values.
	private String  statusText;
	/**
	 * Set when a bind is issued and cleared in onStop only together with serviceBound, so onStart
	 * issues no second bind while one is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Asks for track 0 to start once both the service and the playlist exist. onCreate sets it
	 * false, and onServiceConnected or refreshList consume it.
	 */
	private boolean pendingStart;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retaining;

	/**
	 * Set in onCreate. Its adapter is created on the first refreshList, and many methods read the
	 * adapter to redraw rows.
	 */
	protected RecyclerView        recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu action, known only after onCreateOptionsMenu. While it is null,
	 * startRefreshProgress records refreshPending so the menu can start the animation once it
	 * exists.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	/**
	 * Whether the refresh action stays in the options menu; onCreate makes it true for expandable
	 * playlists, and it is saved across recreation.
	 */
	private boolean needRefresh;

	// True if the track info dialog is showing.
	boolean showingTrackInfo;

	// The playlist.
	private Playlist playlist;

	// Configuration.
	private PlayerType playerType = PlayerType.STREAM;

	// Context menu options.
	private boolean ringtoneMenu = true;
	/**
	 * These flags decide both which context items onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; all start true.
	 */
	private boolean notificationMenu = true;
	private boolean alarmMenu = true;
	private boolean shareMenu = true;
	/**
	 * When true, onCreateOptionsMenu pins the toolbar share item as an action with its icon; when
	 * false, the item is removed from the menu.
	 */
	private boolean showShareAction = true;

	// Track to play when the activity is started, or -1.
	private int autoPlayTrack = -1;

	// Display rotation when the activity was created.
	private int rotation = -1;

	// ----------------------------------------------------------------------
    // View widgets.

	// Toolbar colors.
	private int activeColor = 0xDFFFFFFF;
	/**
	 * applyToolbarTheme replaces both colours from onCreate onward. The active colour tints the
	 * transport buttons and texts, and the inactive one the shuffle and repeat indicators while
	 * they are off.
	 */
	private int inactiveColor = 0xDFFFFFFF;

    /**
     * Looked up again by refreshControls and the Stopped broadcast, and nulled in onStop, so its
     * users check it for null first.
     */
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Cached on first lookup; when both buttons exist, updatePlayButtons makes exactly one of them
	 * visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

    // Toast for displaying messages.
    private Toast toast = null;

	// ----------------------------------------------------------------------

	// Store service's connection status.
	private boolean serviceBound = false;

	// Bind/unbind playback service.
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Runs on the main thread once bindService connects. It syncs playlists: a non-empty
		// service list that isSamePlaylist with this one is adopted by the screen, and a service
		// with no list or an empty one is given this screen's list. A different non-empty list is
		// left alone. It then runs any pending auto-play and redraws the controls and indicators.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is running in the same process, just cast it
			//   to our class.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Sync activity data with service data.
			refreshControls();
			// A paused service on this list restarts the blinking time that onStop stopped.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// If the service is playing the same list, use the service's copy.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// From here the screen and the service share one Playlist object, so index
						// and state changes made on either side are seen by both.
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Rebuild the list to synchronize it with the playlist.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service does not have a playlist, so use activity playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// The AutoPlayTrack extra wins over pendingStart. Both are cleared after use, so a
				// later reconnect, which runs this method again, does not replay the track.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					// Don't leave this hanging around, in case the user plays a different track.
					autoPlayTrack = -1;
					pendingStart = false;
				}
				else if (pendingStart)
				{
					playTrack(0);
					pendingStart = false;
				}
			}

			// Indicators are redrawn from the saved repeat and shuffle modes once the playlist is
			// settled.
			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Android calls this when the service's process is lost, not on unbindService;
			// audioService keeps its old reference.
			serviceBound = false;
		}
	};

	// ----------------------------------------------------------------------

	// Store service's connection status.
	private boolean cacheBound;

    // Audio cache holder.
    private CacheServiceHolder cacheHolder;

    // Bind/unbind cache service.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Points the cache service at the shared audio_cache.dat, then calls mergeAndDelete with
		// this screen's own Audio437319_cache.dat.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			/*
			    The service is running in the same process, just cast it
                    to our class.
             */
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Set the cache files.
            cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio437319_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag and cacheHolder are dropped here; cacheService itself is cleared
			// in onStop.
			cacheBound = false;
			cacheHolder = null;
		}
	};

	// ----------------------------------------------------------------------
	/* Blinks the current time while playback is paused. */

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips the current-time view between visible and invisible, so the time blinks
		// while playback is paused. stopBlinking and onStop leave it visible.
		@Override
		public void run()
		{
			if (!(currentTimeView != null))
			{
				return;
			}

			if (blinkOn)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkOn = !blinkOn;
		}
	});

	// ----------------------------------------------------------------------
    // Broadcast receivers.

    /**
     * Receives broadcast packets from the AudioService that notify of
     *   various playback events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		/**
		 * Every broadcast is ignored unless the service is playing this screen's list, so another
		 * screen's playback does not move these controls.
		 */
		@Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action.
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
				return;
			}

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the state.
                final String stateName = intent.getStringExtra(
                        "com.bralara.lagu.malaysia.lengkap.extra.STATE");

				intent.getIntExtra(
						"com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

				// Get state value.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				switch (state)
				{
					// A new track is starting: its text is shown, the pause button appears and the
					// time is zeroed before the first position update arrives.
					case Preparing:
					{
						if (audioService != null)
						{
							// Update the displayed track title.
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Show pause button.
						updatePlayButtons(true);

						// Stop the blinking time.
						stopBlinking();

						// Reset the progress bar.
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						// Reset times.
						setCurrentTime("0:00");
					}
					break;

					// onStop nulls seekBar, so a Stopped broadcast that arrives before
					// refreshControls runs again looks the view up once more.
					case Stopped:
					{
						// Get the progress bar, it might not have been created yet.
						if (!(seekBar != null))
						{
							seekBar = (SeekBar)findViewById(com.bralara.lagu.malaysia.lengkap.R.id.seekbar);
						}

						// Reset the progress bar.
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						// Reset times.
						setCurrentTime("0:00");

						updatePlayButtons(false);

						// Stop the blinking time.
						stopBlinking();

						// Clear the track title, but not the "no track" text.
						if (statusText != null &&
								!statusText.equals(getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					// refreshControls re-reads duration and position from the service and
					// schedules progressRunnable.
					case Playing:
					{
						// Refresh the seek bar and duration.
						refreshControls();

						updatePlayButtons(true);

						// Stop the blinking time.
						stopBlinking();
					}
					break;

					// A pause brings back the play button and starts the time blinking until the
					// next state change.
					case Paused:
					{
						updatePlayButtons(false);

						startBlinking();
					}
					break;

					default:
						break;
				}

                // Update the list to show the active item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change so each row can show the new
                // playback state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek bar position.
				if (!(seekBar != null))
                {
					return;
				}

                // The position is in the same unit as the seek bar's maximum, which
                // refreshControls sets from getDuration; TimeFormatter turns it into the time
                // text.
                final int elapsed = intent.getIntExtra(
                        "com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                seekBar.setProgress(elapsed);
                setCurrentTime(TimeFormatter.format(elapsed));
            }
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				final String nowPlaying = intent.getStringExtra(
						"com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text shows no_track rather than a blank title.
				if (!(nowPlaying != null) || nowPlaying.length() == 0)
				{
					String text = getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track);
					setTrackTitle(text);
				}
				else
				{
                    String text = nowPlaying;

					// Don't show the text once playback has stopped.
					if (audioService != null)
					{
						// When the service has already stopped, the text is blanked rather than
						// shown, unless the title already shows no_track.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
								!statusText.equals(getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track)))
						{
							text = "";
						}
					}

					setTrackTitle(text);
				}
			}
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action))
            {
                // Get the error message.
                String errorMessage = intent.getStringExtra(
                        "com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");

                // Set the status text.
                if (errorMessage != null)
                {
					// A missing message leaves the current title as it is.
					setTrackTitle(errorMessage);
                }
            }
        }
    }

	/**
	 * Receives broadcast packets from the SetRingtoneService.
	 * Neither result needs any action here.
	 */
 	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get action.
			String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives broadcast packets from the AudioCacheService.
	 * This is not used at this time.
	 */
    public class AudioCacheServiceReceiver
			extends BroadcastReceiver
    {
		@Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	// ----------------------------------------------------------------------

	/**
	 * Receives broadcast packets from the playlist manager.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's replies. The loaded or expanded list is taken from the
		 * manager's static current playlist, not from the intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get action.
			String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service keeps playing our list unless it has a different one.
				boolean activityPlaying = true;
				// activityPlaying ends false when there is no service, or when the service holds a
				// different non-null list. A service with no list counts as ours, so it is handed
				// the new list below.
				if (!(audioService != null) ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
				{
					activityPlaying = false;
				}

				// Get the preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio437319_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					// Update the playlist.
					playlist = newList;

					// The modes come from the saved preferences, whose defaults are OFF and
					// SEQUENTIAL, so whatever modes the stored list carried are replaced.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					/*
				        Sync the playlist being loaded with the currently playing
				          playlist so the correct track can be reset to being played.
				     */
					syncPlaylistWithService(playlist);

					// Refresh the list.
					refreshList();

					// Sync the indicators with the changes.
					refreshIndicators();

					// Save the new list.
					savePlaylist();

					// When activityPlaying, the service gets the new list and startIndex 0; a
					// service on another screen's list keeps it.
					if (activityPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the new playlist since we didn't find the old one.
				expandPlaylist();
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The service keeps playing our list unless it has a different one.
				boolean activityPlaying = true;
				if (!(audioService != null) ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
				{
					activityPlaying = false;
				}

				// Get the preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Same steps as the loaded case, except that the list is not saved here:
				// expandPlaylist asked the manager to save after expanding.
				Playlist newList = Audio437319_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					// Use the expanded playlist.
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					/*
                    	Sync the playlist being loaded with the currently playing
                    	  playlist so the correct track can be reset to being played.
                    */
					syncPlaylistWithService(playlist);

					// Refresh the list.
					refreshList();

					// Sync the indicators with the changes.
					refreshIndicators();

					// Update the player's playlist.
					if (activityPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh animation stops whether or not a list came back.
				stopRefreshProgress();
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No action to take on playlist saved.
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra(
						"com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// A status name that is not a PlaylistStatus constant throws
					// IllegalArgumentException here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						// Stops the animation that expandPlaylist started.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
							/*
								No action to take on error, as we're set to expand a new playlist
								  if an old one is not available.
							  */
							break;
						case ERROR_SAVING:
							/*
								No action to take on error, the playlist will be saved when we
								  next try to save it anyway.
							  */
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// ----------------------------------------------------------------------

	/** Task object for manipulating the cache map off the UI thread. */
	final class CacheSyncTask
			extends AsyncTask
	{
        // Parent activity.
        Audio437319 activity;

        /**
         * Runs off the UI thread and walks the playlist once, making each cached item's downloaded
         * flag and state match what is on disk and what the service is doing. It returns TRUE when
         * anything changed so that onPostExecute redraws the list. The loop also stops between
         * tracks once the task is cancelled, as onStop does.
         */
        @Override
		protected final Object doInBackground(Object[] params)
		{
            // Needed to update list when update is complete.
            boolean needRefresh = false;

			if (activity.playlist != null &&
					activity.cacheService != null)
            {
				// Get current settings.
				boolean bCacheEnabled = CachePreferences.isCacheEnabled();
				boolean bAutoDownload = CachePreferences.isAutoDownloadEnabled();

                // If the service is running, we need to check which item is playing now.
                if (activity.audioService != null)
                {
					// isCurrent only counts together with sameList, since both later tests combine
					// the two; on another list every item is compared with AudioItem.empty().
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0;
                         i < trackCount && !isCancelled();
                         i++)
                    {
						AudioItem track = activity.playlist.getItem(i);
                        if (!(track != null))
                        {
                            continue;
                        }

                        String fromUri = track.uri;
						boolean isCurrent = track.isSameAs(currentItem);

						// Only items in the cache map need checking.
						if (activity.cacheService.hasItem(fromUri))
                        {
							CacheItem item = activity.cacheService.getCacheItem(fromUri);
							// A downloaded flag is cleared when caching is off or the file is
							// gone, and the rows are redrawn.
							if (item.downloaded)
							{
								// Clear the flag if the cached file is gone.
								if (!(bCacheEnabled && activity.isCachedFile(item.fileName)))
								{
									activity.cacheService.setItemFlag(fromUri, false);
									needRefresh = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Keep the state only if the file is still present.
								if (bCacheEnabled && activity.isCachedFile(item.fileName))
								{
									activity.cacheService.setItemFlag(fromUri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								needRefresh = true;
							}

							CacheItem.CacheState state = item.state;
							// Auto-download starts a queued item only when it is cacheable and not
							// a live stream; state was taken from the CacheItem fetched at the
							// start of this iteration.
							if (bAutoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (track.isCacheable() && !track.type.isLiveStream())
								{
									activity.cacheService.download(track.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!sameList || !isCurrent))
							{
								// Only the current track can be playing.
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								needRefresh = true;
							}
                        }

						// Mirror the player's state on the current track.
						if (sameList && isCurrent)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								// A service that is neither playing nor paused leaves the current
								// track's state alone and goes on to the next track.
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(fromUri, newState);
							needRefresh = true;
						}
                    }
                }
                else
                {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled; play states are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0;
                         i < trackCount && !isCancelled();
                         i++)
                    {
						AudioItem track = activity.playlist.getItem(i);
                        if (!(track != null))
                        {
                            continue;
                        }

                        String fromUri = track.uri;

						// Only items in the cache map need checking.
						if (!activity.cacheService.hasItem(fromUri))
                        {
                            continue;
                        }

                        // Retrieve the cached item.
						CacheItem item = activity.cacheService.getCacheItem(fromUri);
						if (item.downloaded)
                        {
							// Nothing to do while the cached file exists.
							if (bCacheEnabled &&
									activity.isCachedFile(item.fileName))
                            {
								continue;
                            }
							activity.cacheService.setItemFlag(fromUri, false);
                        }
						else
                        {
							if (item.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}

							// Keep the state only if the file is still present.
							if (bCacheEnabled &&
									activity.isCachedFile(item.fileName))
                            {
                                activity.cacheService.setItemFlag(fromUri, true);
                            }
                            else
                            {
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                        }
						// Reached only after one of the two updates above, so needRefresh is set
						// just when something changed.
						needRefresh = true;
                    }
                }
            }
            return Boolean.valueOf(needRefresh);
		}

		@Override
		protected final void onCancelled()
		{
			// Do nothing.
		}

        /**
         * Runs on the UI thread; a cancelled task, or one that changed nothing, leaves the list as
         * it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean)result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null)
            {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					// Refresh the list.
					adapter.notifyDataSetChanged();
				}
            }
        }
    }

	// ----------------------------------------------------------------------

	private boolean blinkOn = false;

	/**
	 * Created with the activity on the main thread, so the runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

	// Runnable to update the seek bar position as a media file plays.
	private Runnable progressRunnable = new Runnable() {
		// Pushes the service's position to the seek bar and time text, and re-posts itself every
		// second while the service plays. It stops once playback stops, or once the service or the
		// seek bar is gone.
		@Override
		public void run() {
			if (!(audioService != null)) {
				return;
			}
			if (!(seekBar != null)) {
				return;
			}

			int current = audioService.getPosition();
			// A -1 position still goes to the seek bar, while the text shows 0:00.
			if (current != -1)
			{
				seekBar.setProgress(current);
				setCurrentTime(TimeFormatter.format(current));
			}
			else
			{
				seekBar.setProgress(current);
				setCurrentTime("0:00");
			}

			// Re-queue after one second.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	// ----------------------------------------------------------------------

	private String nowPlayingText(AudioItem item)
	{
		// Builds the share text for an item: the title, then album, artist and year in
		// parentheses, then the URI when the item is shareable; an item with no title gives the
		// URI alone. Example: title T, album B, artist A, no year, shareable uri u.mp3 gives "T
		// (B, A) u.mp3" inside listening_to. A null item gives an empty argument.
		String now = "";
		if (item != null)
		{
			String title;
			title = item.title;
			if (title != null && title.length() > 0)
			{
				StringBuilder builder = new StringBuilder(title);
				final String album  = item.album;
				final String artist = item.artist;
				final String year   = item.year;

				boolean bAlbum  = album  != null && album.length()  > 0;
				boolean bArtist = artist != null && artist.length() > 0;
				boolean bYear   = year   != null && year.length()   > 0;

				// If one or more of the metadata are present, append them in parentheses.
				if (bAlbum || bArtist || bYear)
				{
					builder.append(" (");

					if (bAlbum)
					{
						builder.append(album);

						if (bArtist)
						{
							builder.append(", ").append(artist);
						}

						if (bYear)
						{
							builder.append(", ").append(year);
						}
					}
					else
					{
						if (bArtist)
						{
							builder.append(artist);

							if (bYear)
							{
								builder.append(", ").append(year);
							}
						}
						else
						{
							if (bYear)
							{
								// We have only the year.
								builder.append(year);
							}
						}
					}
					builder.append(")");
				}

				if (item.isShareable())
				{
					if (builder.length() > 0)
					{
						builder.append(" ");
					}
					builder.append(item.uri);
				}

				now = builder.toString();
			}
			else
			{
				title = item.uri;
				if (title != null &&
						title.length() > 0)
				{
					now = item.uri;
				}
			}
		}

		// The text is always formatted into listening_to, so the result holds that wrapper even
		// when now is empty.
		return getString(com.bralara.lagu.malaysia.lengkap.R.string.listening_to, now);
	}

	// ----------------------------------------------------------------------

	// Pending permission request code.
	private int permissionRequestCode = -1;

	// Temporary item id store for permission requests.
	private int permissionItemIndex = -1;

	// ----------------------------------------------------------------------

    private void setSound(int itemIndex, int type)
    {
		// Checks storage, playlist, index and item in turn and shows a toast at the first failure.
		// Otherwise it starts SetRingtoneService with the item, the playlist's folder and the
		// RingtoneManager type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Complain that there is no external storage.
			Toast.makeText(Audio437319.this,
					getString(com.bralara.lagu.malaysia.lengkap.R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

        if (playlist != null)
        {
            // Get the selected item.
            AudioItem item = null;
            // An index outside the playlist leaves item null and leads to the could-not-get-item
            // toast.
            if (playlist.isValidIndex(itemIndex))
            {
                item = playlist.getItem(itemIndex);
            }

            if (item != null)
            {
                // Cannot set live streams for any type.
                boolean cannotSet = item.type.isLiveStream();
                // Besides live streams, a ringtone is refused on a device whose TelephonyManager
                // reports PHONE_TYPE_NONE.
                if (cannotSet)
                {
                    // Display message.
                    int stringResource = com.bralara.lagu.malaysia.lengkap.R.string.unable_to_set_live_stream;
                    String message = getString(stringResource,
                            getSoundTypeName(type));
                    Toast.makeText(Audio437319.this, message,
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() &&
                        type == RingtoneManager.TYPE_RINGTONE)
                {
                    // Display message.
                    int stringResource = com.bralara.lagu.malaysia.lengkap.R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(Audio437319.this, stringResource,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Start the service to set the file as specified.
                    Intent setRingtoneIntent = new Intent(Audio437319.this,
                            SetRingtoneService.class);
                    // The item, the playlist folder and the sound type travel as extras; the rest
                    // of the work happens in SetRingtoneService.
                    String extra = "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM";
                    setRingtoneIntent.putExtra(extra, item);
                    extra = "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER";
                    setRingtoneIntent.putExtra(extra, playlist.folder);
                    extra = "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE";
                    setRingtoneIntent.putExtra(extra, type);
                    startService(setRingtoneIntent);
                }
            }
            else
            {
                // Could not read the selected item.
                Toast.makeText(Audio437319.this, com.bralara.lagu.malaysia.lengkap.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Complain that there is no list available.
            Toast.makeText(Audio437319.this, com.bralara.lagu.malaysia.lengkap.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

	// ----------------------------------------------------------------------

	private void setSoundWithPermission(int type, int itemIndex)
	{
		// Save for later.
		permissionRequestCode = type;
		// The stored code and index let the later answer, from onRequestPermissionsResult,
		// onActivityResult or a dialog button, know which item and type it was for. type here is a
		// REQUEST_PERMISSION_FILE_SAVE code, not a RingtoneManager type.
		permissionItemIndex = itemIndex;

		// Without WRITE_EXTERNAL_STORAGE the type itself becomes the request code, so the result
		// can tell ringtone, notification and alarm apart. Example: the alarm item arrives as type
		// 3, and a grant comes back with requestCode 3 and sets TYPE_ALARM.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Check if we need to show the confirmation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// AlertDialog to ask for permission.
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										// Remove temporary values.
										permissionRequestCode = -1;
										permissionItemIndex = -1;
									}
									break;

									// OK asks the system using the stored code; the stored index
									// stays set until onRequestPermissionsResult clears it.
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Ask for permission.
										ActivityCompat.requestPermissions(
												Audio437319.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
									}
									break;

									default:
									{
										// Remove temporary values.
										permissionRequestCode = -1;
										permissionItemIndex = -1;
									}
									break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Remove temporary values.
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						};

				// Show the custom message dialog and wait for the
				//   listener's result.
				showConfirmDialog(
						getString(com.bralara.lagu.malaysia.lengkap.R.string.file_save_permission_request),
						listener,
						cancelListener);
			}

			// Ask directly.
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}

		// We already have the permission.
		else
		{
			// With the permission already held, the sound is set at once and the stored values are
			// cleared; an unknown type sets nothing.
			int ringtoneType;
			switch (type)
			{
				case REQUEST_PERMISSION_FILE_SAVE_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setSound(itemIndex, ringtoneType);
					break;

				case REQUEST_PERMISSION_FILE_SAVE_NOTIFICATION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setSound(itemIndex, ringtoneType);
					break;

				case REQUEST_PERMISSION_FILE_SAVE_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setSound(itemIndex, ringtoneType);
					break;

				default:
					break;
			}

			// Remove temporary values.
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	// ----------------------------------------------------------------------
	// Ask the user to allow this app to modify system settings.

	private void setSoundWithoutPermission(int type, int itemIndex)
	{
		// Save for later.
		permissionRequestCode = type;
		// Used when the app may not write system settings. A confirm dialog explains the request,
		// and OK opens this package's write-settings page; onActivityResult then retries through
		// setSoundWithPermission, which still checks the storage permission.
		permissionItemIndex = itemIndex;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// Remove temporary values.
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
							break;

							case DialogInterface.BUTTON_POSITIVE:
							{
								// Open the system settings page for this app.
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI points the settings page at this app's own
								// package name.
								intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							}
							break;

							default:
							{
								// Remove temporary values.
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
							break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Remove temporary values.
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};

		// Show the custom message dialog and wait for the
		//   listener's result.
		showConfirmDialog(
				getString(com.bralara.lagu.malaysia.lengkap.R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	// ----------------------------------------------------------------------
	/*
		Check for granted permission and use the saved request code and
		  item ID to set a sound.
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings request is handled: if access was granted and a request is still
		// stored, the sound change resumes, and if not, the stored request is dropped. Every
		// result also goes to the superclass.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				/* Use the stored values from the permission request to set
				     the sound type.
				 */
				if (permissionRequestCode != -1 &&
						permissionItemIndex != -1)
				{
					setSoundWithPermission(
							permissionRequestCode, permissionItemIndex);
				}
			}
			else
			{
				// Remove temporary values.
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ----------------------------------------------------------------------
	/*
		Use the permissions result to set the sound type now that we have the
    	  needed permission.
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		// The request code is the stored type, so each case maps it to a RingtoneManager type. An
		// empty or denied result sets nothing, and the stored values are cleared in every case.
		switch (requestCode)
		{
			case REQUEST_PERMISSION_FILE_SAVE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case REQUEST_PERMISSION_FILE_SAVE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case REQUEST_PERMISSION_FILE_SAVE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}

		// Remove temporary values.
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Hands newList to the service while keeping its place. When the service's list differs from
	 * this screen's but is the same playlist as newList, the playing track is located and made
	 * current in newList: the old index is kept if it still holds the playing item, else the item
	 * is searched for, then its URI. Example: index -1 with the playing item at position 6 of
	 * newList makes 6 current. A service on a different playlist is left untouched.
	 */
	private void syncPlaylistWithService(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
                    if (!servicePlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }

                    // Get the old track index.
					int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem()))
                    {
	                    // Find the playing track in the new list, by item, then by URI.
	                    AudioItem nowPlaying = audioService.getCurrentItem();
	                    if (nowPlaying != null)
	                    {
		                    index = newList.indexOf(nowPlaying);
		                    if (index == -1)
                            {
			                    index = newList.indexOfUri(nowPlaying.uri);
		                    }
	                    }
	                    else
	                    {
		                    index = -1;
	                    }
                    }

					// An index of -1 or one beyond newList fails isValidIndex, and newList keeps
					// its own current index.
					if (newList.isValidIndex(index))
                    {
                        // Reset the playlist to use this track in the new list.
						newList.setCurrentIndex(index);
                    }
                }

                // Copy over the player's playback state.
                newList.playbackState = audioService.getPlaybackState();
			}

            // Set the new playlist.
            audioService.setPlaylist(newList);
			// Every path that reaches here gives the service newList, including a service that
			// held no list.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file; the reply arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 to accept a saved list of any age,
	 * and other callers pass PLAYLIST_EXPIRY_MILLISECS, which is one day.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Start service to load the saved playlist file.
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.action.LOAD", null,
				Audio437319.this, Audio437319_PlaylistManager.class);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
				"Audio437319_playlist.json");
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The list itself travels through the manager's static current playlist, set before the
	 * service starts, since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		// Start service to save playlist file to internal storage.
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.action.SAVE", null,
				Audio437319.this, Audio437319_PlaylistManager.class);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
				"Audio437319_playlist.json");
		Audio437319_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Has the playlist manager service rebuild the list from the track resource arrays and save it
	 * afterwards. The refresh action animates until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives, or until onStop.
	 */
	private void expandPlaylist()
	{
		// Re-download the latest playlist.
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio437319_PlaylistManager.class);

		// Get the playlist parameters.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// The storage key and playlistId match the values onCreate uses when it builds the list
		// straight from resources.
		expander.storageKey = "Audio437319/playlist_862328_245788_437319";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

        // The playlist is handed to the playlist manager through its static field.
        Audio437319_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
				com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_files);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
				com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_titles);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_descriptions);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_types);

		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
				"Audio437319_playlist.json");
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	// ----------------------------------------------------------------------

	/* Initialize the list view contents. */
	private void refreshList ()
	{
		// Creates the adapter on first use and otherwise hands it the current playlist, scrolls to
		// the saved first row, and then runs a pending auto-play once both the list and the
		// service exist.
		if (!(recyclerView != null))
		{
			return;
		}

        if (!(recyclerView.getAdapter() != null))
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist,
                            com.bralara.lagu.malaysia.lengkap.R.layout.audio_list_row_audio437319));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Move to the last index position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePrefs from the first fully visible row; it is 0 when
            // never saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
	            // Check to ensure service is playing the activity's playlist.
	            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start if the service is stopped, or paused on a different list.
	            if (audioService.isStopped() ||
			            audioService.isPaused() && !sameList)
	            {
		            playTrack(autoPlayTrack);
	            }

	            // Don't leave this hanging around, in case the user plays a different track.
	            autoPlayTrack = -1;
            }
            else if (pendingStart)
            {
	            // Check to ensure service is playing the activity's playlist.
	            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start if the service is stopped, or paused on a different list.
	            if (audioService.isStopped() ||
			            audioService.isPaused() && !sameList)
	            {
		            playTrack(0);
	            }
            }

            // Reset this in any case.
            pendingStart = false;
        }
	}

	/* Preferences */

	private SharedPreferences getPrefs()
	{
		// This file name is not specific to this class, unlike getPreferences, which savePrefs
		// uses for listIndex.
		return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity",
				android.content.Context.MODE_PRIVATE);
	}

	// ----------------------------------------------------------------------

	private Playlist.RepeatMode getRepeatMode()
	{
		/*
         * If there are no preferences for the activity, we will get the mode
         *   from the current playlist.
         */
		Playlist.RepeatMode mode = null;

		// getString falls back to OFF, so mode is non-null whenever prefs exist; the playlist and
		// service fallbacks apply only without preferences. A stored name that is not a RepeatMode
		// constant throws.
		SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
			String prefName = "REPEAT_MODE";
			String prefVal = prefs.getString(prefName,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(prefVal);
        }
        if (!(mode != null))
        {
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		/*
         * If there are no preferences for the activity, we will get the mode
         *   from the current playlist.
         */
		Playlist.ShuffleMode mode = null;

		// As with repeat, the default SEQUENTIAL means the fallbacks apply only without
		// preferences, and an unknown stored name throws.
		SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
			String prefName = "PLAYLIST_MODE";
			String prefVal = prefs.getString(prefName,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(prefVal);
        }
        if (!(mode != null))
        {
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
	{
		// Applies the mode to the service and to the screen's list, redraws the indicator and
		// saves it as REPEAT_MODE with commit, which writes synchronously. A null or empty message
		// shows no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		// Get the preferences.
		SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
				String prefName = "REPEAT_MODE";

                prefsEditor.putString(prefName, newMode.name());

                // Save it.
				prefsEditor.commit();
            }
        }

		if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// OFF gets the plain repeat icon in the inactive colour; ONE_TRACK gets the repeat-one
		// icon and ALL_TRACKS the plain icon, both in the active colour.
		ImageView imageView = (ImageView)findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_repeat);
		if (imageView != null)
		{
			Drawable icon;
			switch (repeatMode)
			{
				case OFF:
					icon = getResources().getDrawable(
							com.bralara.lagu.malaysia.lengkap.R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(icon);
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					icon = getResources()
							.getDrawable(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(icon);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					icon = getResources()
							.getDrawable(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(icon);
					imageView.setColorFilter(
							ThemeUtils.resolveColor(
									Audio437319.this, com.bralara.lagu.malaysia.lengkap.R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					icon = getResources().getDrawable(
							com.bralara.lagu.malaysia.lengkap.R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(icon);
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// ----------------------------------------------------------------------

	private void setShuffleMode (Playlist.ShuffleMode newMode,
			String toastMessage)
	{
		// Shuffling reorders the screen's list, and the service's list is shuffled too unless it
		// already has the same order. SEQUENTIAL only changes the mode and restores no order.
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;

			switch (newMode)
			{
				case SHUFFLE:
					playlist.shuffle();
					break;

				case SEQUENTIAL: // fall through
				default:
					break;
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			switch (newMode)
			{
				case SHUFFLE:
				{
					boolean bSame = false;
					if (playlist != null)
					{
						bSame = servicePlaylist.hasSameOrder(playlist);
					}
					if (!bSame)
					{
						servicePlaylist.shuffle();
					}
				}
				break;

				case SEQUENTIAL: // fall through
				default:
					break;
			}
		}

		updateShuffleIndicator(newMode);

		// Get the preferences.
		SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
				String prefName = "PLAYLIST_MODE";

                prefsEditor.putString(prefName,
                		newMode.name());

                // Save it.
            	prefsEditor.commit();
            }
        }

		if (toastMessage != null && toastMessage.length() > 0)
		{
	        // Display a toast with the message.
	        showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE only tints the button in the active colour and keeps its current image; any
		// other mode resets the shuffle icon in the inactive colour.
		ImageButton imageButton = (ImageButton)findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_shuffle);
		if (imageButton != null)
		{
			Drawable icon;
			switch (shuffleMode)
			{
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					icon = getResources().getDrawable(
							com.bralara.lagu.malaysia.lengkap.R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(icon);
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					icon = getResources().getDrawable(
							com.bralara.lagu.malaysia.lengkap.R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(icon);
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void refreshIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// ----------------------------------------------------------------------

	// Preference information.

	private void savePrefs()
	{
		// Stores the first fully visible row, or 0 when none is, plus the list's playback state
		// and current index, in this activity's own preferences; refreshList reads listIndex back.
		if (layoutManager != null)
		{
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1)
			{
				firstIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	        	// We need an Editor object to make changes.
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null)
	            {
	                editor.putInt("listIndex", firstIndex);
	                if (playlist != null)
	                {
	                    String stateName = playlist.playbackState.name();
	                    int    current   = playlist.getCurrentIndex();

	                    String prefName = "playerState";
						editor.putString(prefName, stateName);

	                    prefName = "currentTrack";
						editor.putInt(prefName, current);
	                }

	                // Commit the edits
		            editor.commit();
	            }
	        }
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service's playlist isSamePlaylist with this screen's; the receivers
		// and the controls use it to ignore playback started from other screens.
		return audioService != null &&
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// ----------------------------------------------------------------------

	/** Check whether the app can write system settings. */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

        // Before Marshmallow the permission is granted at install time.
        return true;
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE gives false.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}

	// ----------------------------------------------------------------------
	// Refresh progress routines.

	private void startRefreshProgress()
	{
		// Expanding the refresh action shows its animation. Before onCreateOptionsMenu has found
		// the item, refreshPending records the request and onCreateOptionsMenu replays it.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else
		{
			// The refresh menu item is not yet available.
			refreshPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Also drops a request that was still waiting for the menu.
		refreshPending = false;
	}

	// ----------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.bralara.lagu.malaysia.lengkap.R.string.Audio437319_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// ----------------------------------------------------------------------
    /*
    	  Return the names of the activity's parent classes.
	 */

	@Override
	public String [] getParentClassNamesArray() {
		// AndromoActivity uses the first entry as the Up target, and an empty array turns Up off.
		return getResources().getStringArray(
				com.bralara.lagu.malaysia.lengkap.R.array.activity_000_classes);
	}

	// ----------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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

	// ----------------------------------------------------------------------
    // Handle clicks for the control buttons.

    @Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				// Play hands the service this list and starts the play action at the list's
				// current index, or 0 with no list; nothing happens before the service is bound.
				case com.bralara.lagu.malaysia.lengkap.R.id.play: // start playback
				{
					if (audioService != null)
					{
						// Set the playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						// Start the audio service.
						Intent startIntent = new Intent(
								audioService.getPlayAction(), null,
								this, audioService.getClass());

						// Set the starting track index.
						int trackIndex = 0;
						if (playlist != null)
						{
							trackIndex = playlist.getCurrentIndex();
						}
						startIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
								trackIndex);

						startIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
						startService(startIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

				case com.bralara.lagu.malaysia.lengkap.R.id.pause: // pause
				{
					if (audioService != null)
					{
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

				case com.bralara.lagu.malaysia.lengkap.R.id.stop: // stop
				{
					if (audioService != null)
					{
						Intent stopIntent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

				// While the service is on this list, prev and next are sent to the service;
				// otherwise they only move the list's current index and redraw the rows, without
				// playing.
				case com.bralara.lagu.malaysia.lengkap.R.id.prev: // go to the previous track
				{
					if (isPlayingThisPlaylist())
					{
						Intent previousIntent = new Intent(
								audioService.getPrevAction(), null,
								this, audioService.getClass());
						startService(previousIntent);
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
							Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

				case com.bralara.lagu.malaysia.lengkap.R.id.next: // go to next track
				{
					if (isPlayingThisPlaylist())
					{
						Intent nextIntent = new Intent(
								audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(nextIntent);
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
							Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

				// Any mode other than SEQUENTIAL counts as on, so the toggle always returns to
				// SEQUENTIAL from it.
				case com.bralara.lagu.malaysia.lengkap.R.id.indicator_shuffle:
				{
					// Toggle the current shuffle mode.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					String toastMessage;
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						toastMessage = getString(com.bralara.lagu.malaysia.lengkap.R.string.audio_shuffle_is_on);
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						toastMessage = getString(com.bralara.lagu.malaysia.lengkap.R.string.audio_shuffle_is_off);
					}
					setShuffleMode(shuffleMode, toastMessage);
				}
				break;

				case com.bralara.lagu.malaysia.lengkap.R.id.indicator_repeat:
				{
					// Get the current repeat mode.
					Playlist.RepeatMode repeatMode = getRepeatMode();

					String repeatModeStringId = null;
					// The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unknown
					// mode returns with nothing changed.
					switch (repeatMode)
					{
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							repeatModeStringId = getString(com.bralara.lagu.malaysia.lengkap.R.string.repeating_current_song);
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							repeatModeStringId = getString(com.bralara.lagu.malaysia.lengkap.R.string.repeating_all_songs);
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							repeatModeStringId = getString(com.bralara.lagu.malaysia.lengkap.R.string.repeat_is_off);
							break;
						default:
							return;
					}

					setRepeatMode(repeatMode, repeatModeStringId);
				}
				break;
			}
		}
	}

	// ----------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Do the parent's standard stuff.
		super.onCreate(savedInstanceState);

		// Get a broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        // super.onCreate has already set the layout through setContentView() and set up the
        // toolbar, so views can be looked up from here on.
        int stringResource = com.bralara.lagu.malaysia.lengkap.R.string.Audio437319_activity_title;
        setToolbarTitle(stringResource);

        // Inflate the music controls.
        ViewStub viewStub = (ViewStub)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.music_controls);
        if (viewStub != null)
        {
        	viewStub.setLayoutResource(com.bralara.lagu.malaysia.lengkap.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (!(inflated != null))
            {
            	viewStub.setVisibility(View.GONE);
            }
        }

        // Connect click listeners.
        if (playButton == null)
        {
	        playButton = (ImageButton)findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.play);
        }
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

        if (pauseButton == null)
        {
	        pauseButton = (ImageButton)findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.pause);
        }
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

        ImageButton prevButton = (ImageButton)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

        ImageButton nextButton = (ImageButton)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

        ImageButton shuffleButton = (ImageButton)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

		// Set up the track list.
		recyclerView = (RecyclerView)findViewById(com.bralara.lagu.malaysia.lengkap.R.id.recycler);
		// A fixed size lets the RecyclerView skip measuring itself again when the adapter's
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once to the application label's string id; the share actions put the label into
		// listening_to when they have no other text.
		if (appNameResource == -1)
		{
			appNameResource = AppNameResolver.resolveId(this);
		}

		// Restore the saved state; a pending track info request also counts as showing.
		boolean restoringTrackInfo;
		// A recreated screen restores the dialog fields, status text and refresh flags from the
		// keys that onSaveInstanceState wrote.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			// A saved GettingTrackInfo item marks an unfinished fetch and is treated like an open
			// info dialog, so loadPlaylist below passes 0.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // Read only on a fresh start, so a recreated screen does not replay the track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingStart = false;

        // When the manager is idle, an expandable list is loaded from the saved file and arrives
        // later by broadcast; a plain list is built from the resource arrays at once and shown.
        if (!Audio437319_PlaylistManager.isLoadingOrExpanding(Audio437319.this))
        {
            playlistExpandable = Playlist.isExpandable(Audio437319.this,
					com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_types,
					com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_files);
            if (playlistExpandable)
            {
                // needRefresh keeps the refresh action in the menu for expandable lists.
                needRefresh = true;

				// Reload the saved playlist, or use it regardless of age when restoring track info.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo
						? PLAYLIST_EXPIRY_MILLISECS : 0L);
            }
            else
            {
				// Get the playlist parameters.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);

				expander.storageKey = "Audio437319/playlist_862328_245788_437319";
				// fromResources gives back the expander to configure, and build() then makes the
				// Playlist; no file is saved on this path.
				Playlist.PlaylistExpander loaded = expander.fromResources(Audio437319.this,
						com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_files,
						com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_titles,
						com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_descriptions,
						com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.playlistId = getClass().getName();

                /* Build the playlist array. */
                playlist = loaded.build();

				refreshList();
            }
        }
        else
        {
            // While the manager is still busy, a fresh start only decides whether the refresh
            // action is shown; the list itself comes from the manager's later broadcast.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_types,
                        com.bralara.lagu.malaysia.lengkap.R.array.Audio437319_track_files);
                needRefresh = playlistExpandable;
            }

            // If already expanding, restart the Refresh animation.
            if (Audio437319_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad banner.
		AdManager.loadBanner(Audio437319.this,
				(LinearLayout)findViewById(
						com.bralara.lagu.malaysia.lengkap.R.id.contentAdLayout));

		// Get the display rotation.
		WindowManager windowManager = (WindowManager)getSystemService(
				Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 means no colour yet, so applyToolbarTheme falls back to the toolbar_theme text
		// colour; onToolbarSwatchReady applies it again after onPostCreate.
		applyToolbarTheme(-1);
	}

	// ----------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The view is kept in trackInfoView for onPrepareDialog. OK or cancel clears
			// showingTrackInfo, so the next saved state records the dialog as closed.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						com.bralara.lagu.malaysia.lengkap.R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
						.setTitle(com.bralara.lagu.malaysia.lengkap.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				return builder.create();
			// Cancelling the spinner cancels a running task and removes the dialog; with no task,
			// cancelling only closes it.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
						getString(com.bralara.lagu.malaysia.lengkap.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.bralara.lagu.malaysia.lengkap.R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(com.bralara.lagu.malaysia.lengkap.R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.bralara.lagu.malaysia.lengkap.R.id.share);
		}

        // The refresh action exists only for expandable lists, and a refresh requested before the
        // menu existed starts animating now.
        if (needRefresh)
        {
        	refreshItem = menu.findItem(com.bralara.lagu.malaysia.lengkap.R.id.refresh);
        	if (refreshPending)
        	{
        		startRefreshProgress();
        	}
        }
        else
        {
            refreshItem = null;
            menu.removeItem(com.bralara.lagu.malaysia.lengkap.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// ----------------------------------------------------------------------
	// Update ad view in case it had errors loading.

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Set up ad banner again.
		AdManager.loadBanner(Audio437319.this,
				(LinearLayout)findViewById(
						com.bralara.lagu.malaysia.lengkap.R.id.contentAdLayout));
	}

	// ----------------------------------------------------------------------

	@Override
	protected void onDestroy()
	{
		// After cancel, AsyncTask delivers onCancelled instead of onPostExecute, so no result
		// reaches this destroyed screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// A bind still pending at onStop can start the blink after it.
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	// ----------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case com.bralara.lagu.malaysia.lengkap.R.id.goto_current_track:
			{
				Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			// Saving the scroll row first lets refreshList restore it when the expanded list
			// arrives.
			case com.bralara.lagu.malaysia.lengkap.R.id.refresh:
			{
				// Download the latest playlist.
				savePrefs();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;

			// The repeat menu items need a playlist; without one, handled stays false and the item
			// goes to the superclass.
			case com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							null);
					handled = true;
				}
			}
			break;

			case com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							null);
					handled = true;
				}
			}
			break;

			case com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							null);
					handled = true;
				}
			}
			break;

			// The share text prefers the service's now-playing text plus the URI of a shareable
			// current item, then the screen's current item through nowPlayingText, and falls back
			// to listening_to with the app name when both give nothing.
			case com.bralara.lagu.malaysia.lengkap.R.id.share:
			{
				String linkText = "";

				// First try to get now playing text.
				if (audioService != null && audioService.hasTrack())
				{
					String now = audioService.getNowPlayingText();

					// The no_track placeholder is not shared as if it were a title.
					if (now != null && now.length() > 0 && !now.equals(
							getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track)))
					{
						linkText = getString(com.bralara.lagu.malaysia.lengkap.R.string.listening_to, now);
					}

					// Append the URI of the current item if it should be shared.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (linkText.length() > 0)
						{
							linkText += " ";
						}
						linkText += audioItem.uri;
					}
				}

				// Otherwise use the playlist's current item.
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						linkText = nowPlayingText(playlist.getCurrentItem());
					}
				}

				String text = linkText;
				if (text.length() == 0)
				{
					String appName = AppNameResolver.getAppName(this, appNameResource);
					text = getString(com.bralara.lagu.malaysia.lengkap.R.string.listening_to,
							appName);
				}

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

				handled = true;
			}
			break;

			case com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode_off:
			{
				// Let the parent also see the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
			}
			break;

			case com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode_on:
			{
				// Let the parent also see the item.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						null);
			}
			break;

			case com.bralara.lagu.malaysia.lengkap.R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;
		}

		// Unhandled items go to AndromoActivity, which handles Up by opening the parent class.
		if (!handled)
		{
			// Let the parent class handle all other Options Menu items.
			boolean result = super.onOptionsItemSelected(item);
			if (!result)
			{
				return false;
			}
		}

		return true;
	}

	// ----------------------------------------------------------------------

	@Override
	protected void onPause()
	{
		// We're about to go into the background.
		super.onPause();
		// savePrefs runs on every pause, so the scroll row and playback state are stored before
		// the screen leaves the foreground.
		savePrefs();
		retaining = false;
	}

	// ----------------------------------------------------------------------
	// Custom dialog updater.

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Called on every showDialog, so the info dialog is refilled from the trackInfo fields
		// each time; nothing is filled unless showingTrackInfo is set.
		if (id == DIALOG_TRACK_INFO)
		{
			if (!showingTrackInfo)
			{
				return;
			}

			// Sanity check.
			if (!(trackInfoView != null))
			{
				return;
			}

			TextView textView;

			// Title.

			textView = (TextView)trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.title_text);
			if (textView != null)
			{
				String title;
				// An empty or missing title shows track_has_no_title.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					title = trackInfoTitle;
				}
				else
				{
					title = getString(com.bralara.lagu.malaysia.lengkap.R.string.track_has_no_title);
				}
				textView.setText(title);
			}

			// Artist.

			View artistHeadingView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.artist_line);

			textView = (TextView)trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.artist_text);
			// Each optional field hides its heading, divider line and text together when empty, so
			// the dialog shows only the sections that have data.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			// Album.

			View albumHeadingView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.album_line);

			textView = (TextView)trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			// Year.

			View yearHeadingView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.year_line);

			textView = (TextView)trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			// SHOUTcast data view.

			View shoutcastHeadingView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.shoutcast_line);

			textView = (TextView)trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeadingView != null)
				{
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null)
				{
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeadingView != null)
				{
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null)
				{
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			// Description.

			View descriptionHeadingView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.description_line);

			textView = (TextView)trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.description_text);
			if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0)
			{
				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null)
				{
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Scroll the scroll view to the saved position.
					final ScrollView 	scrollView = (ScrollView)trackInfoView.findViewById(
							com.bralara.lagu.malaysia.lengkap.R.id.scrollview);
					// The scroll is posted so that it runs after layout, when the content height
					// is known; trackInfoScrollY comes from the saved state, or is 0 for a new
					// result.
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null)
				{
					descriptionLineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// With no item to fetch, Audio437319_InfoErrorRunnable is posted to the handler and
			// the method returns.
			AudioItem item = trackInfoItem;
			if (!(item != null))
			{
				if (handler != null)
				{
					handler.post(new Audio437319_InfoErrorRunnable(this));
				}

				return;
			}

			// Check to see if we're trying to look at a live stream.
			if (item.type.isLiveStream())
			{
				// Fetch the stream metadata unless this URI already failed.
				if (isNewBadHtml(item.uri))
				{
					// The stream metadata is fetched only when the URI differs from lastFailedHtml. A
					// repeat of that URI shows the dialog without stream data.
					final Audio437319_MetadataListener listener = new Audio437319_MetadataListener(
							this, item);

					// The task is stored so the spinner's cancel listener and onDestroy can stop
					// it.
					MetadataFetchTask task = new MetadataFetchTask(listener);
					trackInfoTask = task;

					task.execute(new String[]{item.uri});
				}
				else
				{
					// Show the dialog without stream metadata.
					handleTrackMetadata(item, TrackMetadata.empty());
				}
			}
			else
			{
				/* Get the data for media file from an asset or the file
                     on the file system.
                 */
				TrackInfoCallback callback = new Audio437319_TrackInfoListener(
						this, item);

				// Assets are opened here on the UI thread, with the playlist folder as the path
				// prefix. Example: folder songs and uri a.mp3 open songs/a.mp3, while an empty
				// folder opens a.mp3.
				if (item.isAsset())
				{
					// If it's an asset file, use the asset stuff.
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;

					try
					{
						String assetFile = "";
						String playlistFolder = playlist != null ? playlist.folder : null;
						if (!(playlistFolder != null)
								|| "".equals(playlistFolder))
						{
							/* No folder, just use the file name.*/
							assetFile = item.uri;
						}
						else
						{
							// Include the folder in the file name.
							assetFile = playlistFolder +
									"/" + item.uri;
						}

						// openFd throws IOException when the asset cannot be opened.
						AssetFileDescriptor assetFd = getAssets().openFd(
								assetFile);
						assetTask.execute(new AssetFileDescriptor[]{assetFd});
					}
					catch (IOException e)
					{
						// The request is cleared and a runnable is posted rather than run, so it
						// executes after onPrepareDialog has returned.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(
									new Audio437319_BasicInfoRunnable(
											this, item));
						}
					}
				}

				// It's not an Android asset, get the stream.
				else
				{
					// Anything that is not an asset is read by StreamInfoTask from its URI.
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					trackInfoTask = streamTask;

					streamTask.execute(new String[]{item.uri});
				}
			}
		}
	}

	// Called by Audio437319_TrackInfoListener and $18 when the info is in: the fetch is over, and the dialog
	// opens scrolled to the top.
	void stopTrackInfoLoading()
	{
		trackInfoTask = null;
	}

	void updateTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	// ----------------------------------------------------------------------
	// Show the track info dialog with the retrieved metadata.

	void handleTrackMetadata(final AudioItem item, final TrackMetadata metadata)
	{
		// The dialog swap is posted to the main handler, so it runs on the UI thread whichever
		// thread calls this; dialog 3 is removed before dialog 2 opens.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Metadata compared by reference as different from TrackMetadata.empty() puts the stream's
		// song title under the item title after a blank line and builds the stream block: status,
		// then current and unique listeners, peak, max and bitrate, one per line. Otherwise the
		// title is the item's alone and the stream block is empty. Artist, album and year are
		// always blanked.
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.online != 0
							? com.bralara.lagu.malaysia.lengkap.R.string.metadata_status_online
							: com.bralara.lagu.malaysia.lengkap.R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(com.bralara.lagu.malaysia.lengkap.R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(com.bralara.lagu.malaysia.lengkap.R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(com.bralara.lagu.malaysia.lengkap.R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(com.bralara.lagu.malaysia.lengkap.R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// ----------------------------------------------------------------------
	// Custom options menu updater.

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Get the shuffle mode menu item.
		MenuItem item = menu.findItem(com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode);
		// Runs each time the menu is shown and checks the entries that match the current modes;
		// any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Check the shuffle mode item as needed.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int item_id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode_off
						: com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode_on;
				item = subMenu.findItem(item_id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Get the repeat mode menu item.
		item = menu.findItem(com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Check the repeat mode item as needed.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int item_id;
				switch (repeatMode)
				{
					case ONE_TRACK:
						item_id = com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						item_id = com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_all;
						break;

					default:
						item_id = com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(item_id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// ----------------------------------------------------------------------

	@Override
	protected void onRestart()
	{
		// We're about to return to the foreground.
		super.onRestart();
		// Coming back to an expandable list syncs it with the manager: a last status of EXPANDED
		// expands again, and SAVED reloads the file with the one-day limit; any other status
		// leaves the list as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio437319_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				/* Reload the saved playlist, which might have expired. */
				loadPlaylist(PLAYLIST_EXPIRY_MILLISECS);
			}
		}
	}

	// ----------------------------------------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy.
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ----------------------------------------------------------------------

	@Override
	protected void onResume()
	{
		// We're about to become visible.
		super.onResume();
	}

	// ----------------------------------------------------------------------

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// ----------------------------------------------------------------------
    // Save UI state to bundle.

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

        // An unfinished fetch saves its item, so onCreate treats the restore like an open info
        // dialog.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", trackInfoItem);
        }
		savedInstanceState.putString("LastBad7Html", lastFailedHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll offset is read from the open dialog; when it is closed the key
				// is not written and onCreate reads 0.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		// Save track info data.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",  trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString(
				"TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString(
				"TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	// ----------------------------------------------------------------------

	@Override
	protected void onStart()
	{
		// The activity is about to become visible.
		super.onStart();

		// Load the player type setting.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service.
		if (!serviceBound && !bindRequested)
		{
			// bindRequested is set before binding, so another onStart before the connection
			// arrives does not bind again; the cache service is bound alongside with its own
			// connection and flag.
			bindRequested = true;
			Intent intent = new Intent(
					"com.bralara.lagu.malaysia.lengkap.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

			bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are local broadcasts only, registered once per start and removed in
		// onStop, so updates arrive only while the screen is started.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");

			// Add additional actions.
			intentFilter.addAction(
					"com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register it; only once per activity instance, please.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");

			// Add additional actions.
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register it; only once per activity instance, please.
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.PLAYLIST_LOADED");

			// Add additional actions.
			intentFilter.addAction(
					"com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437319.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register it; only once per activity instance, please.
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Make sure controls are in sync with the state of the audio service.
		refreshControls();
	}

	// ----------------------------------------------------------------------

	@Override
	protected void onStop()
	{
		// We're going into the background.
		super.onStop();

		// Save the playlist if it is expandable and not busy.
		if (playlistExpandable && !Audio437319_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling stops the cache sync loop, which checks isCancelled between tracks.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service.
		if (serviceBound)
		{
			// unbindService does not call onServiceDisconnected, so the flags are reset here.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// With cacheService cleared, later download and delete actions start the cache service
			// by intent instead.
			cacheService = null;
		}

	    if (audioServiceReceiver != null)
	    {
	        // Unregister the broadcast receiver.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }

	    if (ringtoneReceiver != null)
	    {
	        // Unregister the broadcast receiver.
			broadcastManager.unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
	    }

	    if (playlistReceiver != null)
	    {
	        // Unregister the broadcast receiver.
			broadcastManager.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
	    }

		// Stop the paused-time blink; onServiceConnected starts it again after the next bind.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeView != null)
		{
			// The time text is made visible so it does not stay hidden by a blink that stopped
			// mid-cycle.
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Release the UI widget references.
		trackTitleView = null;
		// Both views are looked up again on next use, by setTrackTitle and refreshControls.
		seekBar = null;
		stopRefreshProgress();
	}

	// ----------------------------------------------------------------------

	private int swatchColor;

	@Override
	protected void onToolbarSwatchReady(int color, int primaryColor)
	{
		// The first argument is the toolbar's background colour from AndromoActivity.onPostCreate;
		// when there is one, it also colours the music controls bar. The base passes -1 as the
		// second argument, so applyToolbarTheme uses the theme's text colour.
		if (color != -1)
		{
			swatchColor = color;

			LinearLayout musicControls =
					(LinearLayout)findViewById(
							com.bralara.lagu.malaysia.lengkap.R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarTheme(primaryColor);
	}

	// ----------------------------------------------------------------------

	private void applyToolbarTheme(int color)
	{
		// With -1, the active colour becomes the text colour of the toolbar_theme style, or stays
		// as it was when no theme is set. The inactive colour is then derived from the active one
		// by ThemeUtils.getInactiveColor, or equals it when there is no theme.
		if (color == -1)
		{
			// Use the toolbar theme's color if there is one.
			int themeResource = ThemeUtils.getAttrResourceId(
					this, com.bralara.lagu.malaysia.lengkap.R.attr.toolbar_theme);
			if (themeResource != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResource));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;

		int themeResource = ThemeUtils.getAttrResourceId(
				this, com.bralara.lagu.malaysia.lengkap.R.attr.toolbar_theme);
		if (themeResource != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemeStyle(this, themeResource), activeColor);
		}

		// Play button should be the new color.
		ImageView button = (ImageView)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.play);
		// The transport buttons, the title and both time labels take the active colour, while
		// shuffle and repeat take the inactive one until their update methods tint them again.
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button should be the new color.
		button = (ImageView)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.pause);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		// Title should be the new color.
		textView = (TextView)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		// Current time should be the new color.
		textView = (TextView)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		// Prev should be the new color.
		button = (ImageView)findViewById(com.bralara.lagu.malaysia.lengkap.R.id.prev);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Next should be the new color.
		button = (ImageView)findViewById(com.bralara.lagu.malaysia.lengkap.R.id.next);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle uses the inactive color.
		button = (ImageView)findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat uses the inactive color.
		button = (ImageView)findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time should be the new color.
		textView = (TextView)findViewById(com.bralara.lagu.malaysia.lengkap.R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	// ----------------------------------------------------------------------

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The layout must hold the toolbar, recycler, music_controls stub, seek bar and
		// contentAdLayout ids that the lifecycle methods look up.
		setContentView(com.bralara.lagu.malaysia.lengkap.R.layout.audio_main);
	}

	// ----------------------------------------------------------------------

	@Override
	public void onItemClick(int position)
	{
        // Negative positions are ignored.
        if (!(position >= 0))
        {
			return;
		}

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
		// The playlist position becomes each menu item's id, which onContextItemSelected uses to
		// find the track; the ringtone entry appears only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP, position, 0,
						com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_title);
			}

			if (ringtoneMenu && hasTelephony())
			{
				menu.add(RINGTONE_MENU_GROUP, position, 0,
						com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_ringtone);
			}
			if (notificationMenu)
			{
				menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0,
						com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenu)
			{
				menu.add(ALARM_SOUND_MENU_GROUP, position, 0,
						com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenu)
			{
				menu.add(SHARE_MENU_GROUP, position, 0,
						com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_share);
			}
		}
	}

	// ----------------------------------------------------------------------
    /* Handle the context menus for list items. */

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An id of -1 is not a position, so the superclass gets the item.
		if (itemId == -1)
		{
			// The parent handles this if no item ID is available.
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case TRACK_INFO_MENU_GROUP:
			{
				if (playlist != null)
				{
					// trackInfoItem must be set before showDialog(3), because onPrepareDialog
					// reads it to start the fetch.
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;

			case RINGTONE_MENU_GROUP:
			{
				// Each sound group first asks for write-settings access when it is missing and
				// then for storage permission; the group is turned into the
				// REQUEST_PERMISSION_FILE_SAVE code that both paths store.
				if (ringtoneMenu)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_PERMISSION_FILE_SAVE_RINGTONE,
								itemId);
					}
					else
					{
						// Ask for permission from the Settings app.
						setSoundWithoutPermission(REQUEST_PERMISSION_FILE_SAVE_RINGTONE,
								itemId);
					}
				}
			}
			break;

			case NOTIFICATION_SOUND_MENU_GROUP:
			{
				if (notificationMenu)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_PERMISSION_FILE_SAVE_NOTIFICATION,
								itemId);
					}
					else
					{
						// Ask for permission from the Settings app.
						setSoundWithoutPermission(REQUEST_PERMISSION_FILE_SAVE_NOTIFICATION,
								itemId);
					}
				}
			}
			break;

			case ALARM_SOUND_MENU_GROUP:
			{
				if (alarmMenu)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_PERMISSION_FILE_SAVE_ALARM,
								itemId);
					}
					else
					{
						// Ask for permission from the Settings app.
						setSoundWithoutPermission(REQUEST_PERMISSION_FILE_SAVE_ALARM,
								itemId);
					}
				}
			}
			break;

			case SHARE_MENU_GROUP:
			{
				// The item's text comes from nowPlayingText; an empty text falls back to
				// listening_to with the app name.
				if (shareMenu)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = nowPlayingText(audioItem);
							if (text.length() == 0)
							{
								String appName = AppNameResolver.getAppName(this, appNameResource);
								text = getString(com.bralara.lagu.malaysia.lengkap.R.string.listening_to,
										appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this,
									com.bralara.lagu.malaysia.lengkap.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
			}
			break;

			case PLAY_DOWNLOAD_MENU_GROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					// Live streams can't be downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator; intents
						// that differ only in extras would otherwise resolve to the same
						// PendingIntent.
						int playRequestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = audioItem.title;

						// Build the intent that will play the downloaded track.
						Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
								null, this, AudioService.class);
						// The play intent carries the track index, the playlist id, the manager's
						// action prefix, the title and a PendingIntent wrapping createLoadIntent
						// for the saved playlist file.
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
						if (list != null)
						{
							playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID",
									list.id);
						}
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
								Audio437319_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
						}
						Intent loadIntent = Audio437319_PlaylistManager.createLoadIntent(
								this, "Audio437319_playlist.json");
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent nextPi = PendingIntent.getService(
								this, playRequestCode, playIntent, 0);
						if (nextPi != null)
						{
							// Download the requested file; it plays when ready.
							if (cacheService != null)
							{
								// Without a bound cache service the same request goes as a
								// DOWNLOAD intent carrying AUTOPLAY and the pending play intent.
								cacheService.download(
										audioItem.uri,
										false, true, nextPi);
							}
							else
							{
								// Service is not running, start it.
								Intent downloadIntent = new Intent(
										"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(
										"com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
										"com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",
										nextPi);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
									com.bralara.lagu.malaysia.lengkap.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			case DOWNLOAD_MENU_GROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					// Live streams can't be downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// The plain download uses the same fallback as above, but with AUTOPLAY
						// false and no pending play intent.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							// Service is not running, start it.
							Intent downloadIntent = new Intent(
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;

			case CANCEL_DOWNLOAD_MENU_GROUP:
			{
				// Cancelling needs the bound cache service; when it is not bound, nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;

			case PLAY_MENU_GROUP:
			case PLAY_MENU_GROUP_NOT_DOWNLOADED:
			{
				playTrack(itemId);

				// Event name can't have spaces or punctuation except for underscore.
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case PAUSE_MENU_GROUP:
			{
				// Pause and stop act only when the service is on this list and the chosen row is
				// the current track.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

			case STOP_MENU_GROUP:
			{
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

			case RESTART_MENU_GROUP:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// The current track on this list is rewound in the player and its saved
					// progress reset; any other track only has its saved progress reset, which
					// needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId))
					{
						// Rewind the current track.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}

					// Update the list to show the change.
					if (changed)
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

			case DELETE_DOWNLOAD_MENU_GROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// As with downloads, a bound cache service deletes the file directly;
						// otherwise a DELETE intent starts the service.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							// Service is not running, start it.
							Intent deleteIntent = new Intent(
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
									null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	// ----------------------------------------------------------------------
	// View/button handlers.

	/**
	 * Start playing a track from the list.
     */
	private void playTrack(int position)
	{
		// Set the current index of the playlist.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Get the currently selected item.
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}

		// Without a bound service nothing plays, although the list's current index has already
		// moved.
		if (item != null && audioService != null)
		{
			// Set the playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start playback with the selected track.
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			// The service receives the whole list and the position to play.
			playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Nulling the view makes refreshControls' title test pass, so the now-playing text is
			// set again.
			trackTitleView = null;

			// If the service is not bound yet, the play intent is also used to bind, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Make sure controls are in sync with the state of the audio service.
			refreshControls();
		}
	}

	/**
	 * Show the pause button while playing this playlist, else the play button.
	 */
	private void updatePlayButtons(boolean bPlaying)
	{
		// A playing state counts only when the service is on this list, so another screen's
		// playback shows the play button here.
		if (bPlaying)
		{
			bPlaying = isPlayingThisPlaylist();
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.play);
		}
		if (playButton != null)
		{
			if (bPlaying)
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
			pauseButton = (ImageButton) findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.pause);
		}
		if (pauseButton != null)
		{
			if (bPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Check whether the file for a URI is in the cache.
     */
	private boolean isCachedFile(String fromUri)
	{
		// True when the cache service's path for the name exists on disk; false with no cache
		// service or an empty name.
		return cacheService != null && fromUri != null && fromUri.length() > 0 &&
				new File(cacheService.getCachePath(fromUri)).exists();
	}

	/**
	 * Check whether the URI differs from the last one that failed.
     */
	private boolean isNewBadHtml(String badHtml)
	{
		// True for any non-null URI that differs from lastFailedHtml, and false for null. Example:
		// after u1 failed, u1 gives false and u2 gives true.
		return (badHtml != null && !badHtml.equals(lastFailedHtml));
	}

	/**
	 * Re-reads the seek bar and brings every control into line with the service. When the service
	 * is not on this list, everything resets to zero and no_track. Otherwise it sets the maximum,
	 * position, total time and title, starts the one-second updates while playing, and installs
	 * the seek listener.
	 */
	private void refreshControls()
	{
		// Get the seek bar.
		seekBar = (SeekBar)findViewById(
				com.bralara.lagu.malaysia.lengkap.R.id.seekbar);

		// Make sure seek bar is available.
		if (seekBar == null)
		{
			return;
		}

		// Enable it only if this playlist is the one active.
		if (!(audioService != null && isPlayingThisPlaylist()))
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			// Update the play button.
			updatePlayButtons(false);

			// Reset times.
			setCurrentTime("0:00");
			setTotalTime("0:00");

			// Set the transport status.
			setTrackTitle(
					getString(
							com.bralara.lagu.malaysia.lengkap.R.string.no_track));

			// Stop blinking.
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack())
		{
			// Duration should be set.
			seekBar.setMax(audioService.getDuration());

			// The service's text replaces the title only when no title view is cached, or the
			// title is null or no_track, so an error message set by a broadcast survives.
			if (trackTitleView == null ||
					!(statusText != null) ||
					statusText.equals(
							getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int pos = audioService.getPosition();
			if (!(pos != -1))
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			}

			pos = audioService.getDuration();
			if (!(pos != -1))
			{
				setTotalTime("0:00");
			}
			else
			{
				setTotalTime(TimeFormatter.format(pos));
			}

			// Request position updates if the track is running.
			if (audioService.isPlaying())
			{
				// Starts the one-second updates that progressRunnable keeps re-posting while
				// playing.
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// Only user drags seek, and only on this list; the time text follows the thumb
				// either way.
				if (fromUser && audioService != null)
				{
					if (isPlayingThisPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
			}
		});

		// Update the play button.
		updatePlayButtons(audioService.isPlaying());
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and switches on the button constant; cancelling the
		// dialog goes to cancelListener.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	// ----------------------------------------------------------------------

	/* Set the current time in the TextView. */
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is saved even when the view is missing, so onSaveInstanceState and the no_track
	 * checks see the latest text.
	 */
	private void setTrackTitle(String title)
	{
		// Save a copy of the text so it can be restored.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(
					com.bralara.lagu.malaysia.lengkap.R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private String getSoundTypeName(int type)
	{
		String name;

		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(com.bralara.lagu.malaysia.lengkap.R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(com.bralara.lagu.malaysia.lengkap.R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(com.bralara.lagu.malaysia.lengkap.R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// ----------------------------------------------------------------------

	private void showToast(String message)
	{
		// One Toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
		if (!(message != null && message.length() > 0))
		{
			return;
		}
        if (!(toast != null))
        {
            toast = Toast.makeText(Audio437319.this,
                    "", Toast.LENGTH_SHORT);
        }
        if (!(toast != null))
        {
            return;
        }

		toast.setText(message);
		toast.show();
	}
}
