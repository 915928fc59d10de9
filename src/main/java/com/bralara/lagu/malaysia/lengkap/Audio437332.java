/*
 * Runs a screen that lists audio tracks in a RecyclerView, plays them through a bound AudioService
 * and caches them through a bound AudioCacheService. Play/pause buttons, the seek bar, the time
 * labels and the shuffle/repeat indicators follow the service through local broadcasts. The
 * playlist is either built straight from the track resource arrays or, when Playlist.isExpandable
 * says so, loaded, expanded and saved as a JSON file by Audio437332_PlaylistManager. That manager
 * reports back through broadcasts that PlaylistManagerReceiver handles, and the playlist object
 * itself passes through the manager's static last-playlist slot. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters, so broadcasts reach this
 * screen only between those calls. Most controls act on the service only when isPlaylistPlaying
 * confirms it holds this screen's playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so refreshAdapter passes
 * this three times when it creates the PlaylistAdapter.
 */
public class Audio437332
	extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// request codes for the storage permission, one per sound type
	private static final int GET_ALARM_SOUND_ON_ANDROID6  = 3;
	private static final int GET_NOTIFICATION_SOUND_ON_ANDROID6  = 2;
	private static final int GET_RINGTONE_ON_ANDROID6  = 1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item. The flag is saved and restored across
	 * recreation together with playlistExpandable and progressPending.
	 */
	private boolean needRefreshAction;
	/**
	 * Set from Playlist.isExpandable in onCreate or restored from saved state. Only when it is
	 * true do onRestart reload or expand the playlist and onStop save it.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a request to show the refresh progress that arrived before the options menu
	 * existed. onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
	 * on a fresh launch and reset to -1 once the connection callback or refreshAdapter has handled
	 * it.
	 */
	private int autoPlayTrack = -1;
	private boolean startFromFirst;
	private Playlist playlist;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private int toolbarColor;
	/**
	 * Both colours are replaced in applyToolbarTheme by theme-derived values. activeColor tints
	 * the transport controls and any mode that is on, and inactiveColor tints modes that are off.
	 */
	private int activeColor = 0XDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private CacheSyncTask cacheSyncTaskMain;
	private  CacheServiceHolder cacheServiceHolder;
	private ImageButton pauseButton;
	/**
	 * Toggled by the blinkTimer runnable on each tick to alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkState=false;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared against the no_track string to decide whether a title may be
	 * replaced or blanked.
	 */
	private String statusText;
	int appNameId=-1;
	private boolean configChanging;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, so posted
	 * runnables run on the UI thread; the dialog code posts removeDialog and showDialog through
	 * it.
	 */
	private final Handler handler=new Handler();
	private int displayRotation=-1;
	private boolean cacheBound;
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose information is being fetched for progress dialog 3. It is saved as a parcelable,
	 * so a recreated activity starts the fetch again, and it is cleared when the fetch ends, fails
	 * or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared by isNewBadHtml to skip fetching metadata for a stream already recorded here. It is
	 * volatile, so a write from another thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
	 * restores it through a posted scrollTo.
	 */
	int trackInfoScrollY;
	private boolean alarmEnabled=true;
	private boolean notificationEnabled=true;
	private boolean ringtoneEnabled=true;
	/**
	 * serviceBound is set by the connection callback. bindingRequested stops onStart and playTrack
	 * from binding again while a bind is still pending, and both are cleared in onStop only if the
	 * bind had completed.
	 */
	private boolean serviceBound=false;
	private boolean bindingRequested=false;
	private boolean shareMenuEnabled=true;
	private boolean shareOptionEnabled=true;
	/**
	 * The trackInfo strings hold what dialog 2 displays. showTrackInfo fills them, and they are
	 * saved and restored with the instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	View trackInfoView;
	boolean showingTrackInfo;
	private PlayerType playerType=PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so quick mode changes replace the message instead of
	 * queueing new toasts.
	 */
	private Toast toast=null;
	private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();
	private static boolean enabled=true;
	/**
	 * Holds the cache service reference while bound. On connect it selects audio_cache.dat as the
	 * current file, then calls mergeAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheServiceHolder = null;
		}

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The ServiceBinder carries the service through a reference that is dereferenced here.
			cacheService = ((AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get());
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			Audio437332.this.cacheService.mergeAndDelete("Audio437332_cache.dat");
		}
	};
	/**
	 * pendingPermissionType and pendingPermissionIndex carry a ringtone, notification or alarm
	 * request through the confirm dialog, the system settings screen and the permission callback.
	 * -1 in either means nothing is pending, and every path that ends the request resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing ageMillis as its
	 * maximum age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the second one triggers expandPlaylist. onCreate passes 86400000 ms (24 hours), or 0 when
	 * track info is being shown or fetched.
	 */
	private void loadPlaylist(long ageMillis) {
		Intent loadIntent=new Intent("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.action.LOAD",null,this, Audio437332_PlaylistManager.class);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME","Audio437332_playlist.json");
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",ageMillis);
		startService(loadIntent);
	}
    /**
     * Builds a template playlist with the saved shuffle and repeat modes and hands it to the
     * manager through setLastPlaylist before starting the EXPAND service. The track resource
     * arrays go by resource id, and the manager is asked to save the result. The refresh animation
     * started here is stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent=new Intent("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.action.EXPAND",null,getApplicationContext(), Audio437332_PlaylistManager.class);
        Playlist.PlaylistExpander pe=new Playlist.PlaylistExpander(this);
        // Uses the same storage key and class-name playlist id as the non-expandable branch of
        // onCreate.
        pe.storageKey="Audio437332/playlist_862328_245788_437332";
        pe.expandMode=Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode=getSavedShuffleMode();
        pe.repeatMode=getSavedRepeatMode();
        String pid=getClass().getName();
        pe.playlistId=pid;
        Audio437332_PlaylistManager.setLastPlaylist(pe.build());
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",R.array.Audio437332_track_files);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio437332_track_titles);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio437332_track_descriptions);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio437332_track_types);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME","Audio437332_playlist.json");
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(expandIntent);
        startRefreshAnimation();
    }
	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. It then
	 * scrolls to the saved listIndex and, if an autoplay request is pending, starts playback.
	 * Playback starts only when the service is stopped, or paused on a different playlist, so a
	 * track this playlist already has paused is not restarted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView==null)
			return;
		RecyclerView.Adapter oldAdapter=recyclerView.getAdapter();
		if (oldAdapter==null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio437332));
		}
		else
		{
			PlaylistAdapter adapter=(PlaylistAdapter)oldAdapter;
			if (adapter!=null)
				adapter.setPlaylist(playlist);
		}

		// getPreferences(0) is the activity-private file written by saveListState, separate from
		// the shared file returned by getPrefs.
		SharedPreferences prefs=getPreferences(0);
		if (prefs!=null)
		{
			int listIndex=prefs.getInt("listIndex",0);
			if (layoutManager!=null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist!=null && audioService!=null)
		{
			if (autoPlayTrack>=0)
			{
				boolean hasMatch=playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with autoPlayTrack 2 and the service paused on this same playlist,
                // hasMatch is true, nothing plays, and autoPlayTrack still drops to -1 below.
                if (audioService.isStopped() || (audioService.isPaused() && !hasMatch))
                    playTrack(autoPlayTrack);
				// Cleared whether or not playback started, so the launch request is honoured at
				// most once.
				autoPlayTrack=-1;
			}
			else if (startFromFirst)
			{
				boolean hasMatch=playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasMatch))
                    playTrack(0);
			}
			startFromFirst =false;
		}
	}
	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is shared by name rather
	 * than tied to this activity's own preferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity",0);
	}
	/**
	 * Reads the stored repeat mode name, defaulting to OFF. Enum.valueOf throws on an unknown name
	 * rather than returning null, so the fallback chain below runs only when prefs is null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode=null;
		SharedPreferences prefs=getPrefs();
		if (prefs!=null)
		{
			String name=prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name());
			repeatMode=Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode==null)
		{
			if (playlist!=null)
				repeatMode=playlist.repeatMode;
			else if (audioService!=null)
				repeatMode=audioService.getRepeatMode();
			else
				repeatMode= Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}
	/**
	 * Same scheme as getSavedRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
	 * SEQUENTIAL as the default. An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode=null;
		SharedPreferences prefs=getPrefs();
		if (prefs!=null)
		{
			String name=prefs.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode=Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffleMode==null)
		{
			if (playlist!=null)
				shuffleMode=playlist.shuffleMode;
			else if (audioService!=null)
				shuffleMode=audioService.getShuffleMode();
			else
				shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}
	/**
	 * Stores the first fully visible row, or 0 when there is none (for example an empty list), for
	 * refreshAdapter to scroll back to. The playlist's playback state and current index are stored
	 * too. commit writes synchronously, so the values are on disk before onPause returns or before
	 * a refresh expands the playlist.
	 */
	private void saveListState()
	{
		if (layoutManager!=null)
		{
			int listIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex==RecyclerView.NO_POSITION)
				listIndex=0;
			SharedPreferences prefs=getPreferences(0);
			if (prefs!=null)
			{
				SharedPreferences.Editor e=prefs.edit();
				if (e!=null)
				{
					e.putInt("listIndex",listIndex);
					if (playlist!=null)
					{
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}
	/**
	 * True only when the service holds a playlist that isSamePlaylist with ours. Most controls and
	 * broadcasts act only in that case, so another screen's playback does not drive this UI.
	 */
	private boolean isPlaylistPlaying()
	{
		AudioService svc=audioService;
		Playlist pl=playlist;
		if (svc==null || pl==null)
			return false;
		return pl.isSamePlaylist(svc.getPlaylist());
	}
	/**
	 * Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime check
	 * is made.
	 */
	private boolean canWriteSettings()
	{
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
	}

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a null manager
     * is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephony==null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Expanding the refresh action view shows its progress. If the menu has not been created yet,
     * the request is recorded in progressPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation()
	{
		if (refreshItem!=null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending=false;
		}
		else
		{
			progressPending =true;
		}
	}
	private void stopRefreshAnimation()
	{
		if (refreshItem!=null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending =false;
	}
	/**
	 * Looks the seek bar up again on every call because onStop nulls it. If this playlist is
	 * active and a track is loaded, it fills the range, position and both time labels, and starts
	 * the one-second progressUpdater while playing. Otherwise it disables the bar, shows 0:00 and
	 * the no_track title, and starts the blink. A position or duration of -1 is shown as 0:00.
	 */
	private void updateControls()
	{
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null)
		{
			boolean musicPlaying=audioService!=null && isPlaylistPlaying();
			if (musicPlaying)
			{
				seekBar.setEnabled(true);
				if (!audioService.hasTrack())
				{
					seekBar.setProgress(0);
				}
				else
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view must be found again (playTrack
					// nulls it) or when nothing or no_track is shown, so a newer broadcast title
					// is not overwritten.
					if (titleView==null || statusText==null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int value=audioService.getPosition();
					String text;
					if (value!=-1)
					{
						seekBar.setProgress(value);
						text= TimeFormatter.format(value);
					}
					else
					{
						seekBar.setProgress(0);
						text="0:00";
					}
					setCurrentTime(text);
					value=audioService.getDuration();
					if (value!=-1)
						text=TimeFormatter.format(value);
					else
						text="0:00";
					setTotalTime(text);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater,1000);
				}

				// The listener is installed again on each call. Only user drags seek the service,
				// and only while this playlist is active; the time label follows the drag in
				// either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						AudioService svc=audioService;
						if (fromUser && svc!=null)
						{
							if (isPlaylistPlaying())
								svc.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();
				// The list is refreshed so no row keeps showing playing or paused state once the
				// service no longer plays this playlist.
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Hands the current playlist to the manager through setLastPlaylist and starts a SAVE to the
	 * JSON file. Completion comes back as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist()
	{
		Intent saveIntent=new Intent("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.action.SAVE",null,this, Audio437332_PlaylistManager.class);
		saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME","Audio437332_playlist.json");
		Audio437332_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Makes the current-time label visible before the timer starts toggling it, so the blink
	 * always begins from a shown label.
	 */
	private void startBlink()
	{
		if ((blinkTimer!=null) && (currentTimeView!=null))
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Reads both modes from preferences, not from the playlist, so the indicators match what
	 * onPrepareOptionsMenu checks.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}
	// Hands the given playlist to the audio service, keeping the current track position in sync
	private void mergePlaylist(Playlist pl)
	{
		AudioService svc=audioService;
		if (svc!=null && pl!=null)
		{
			Playlist current=svc.getPlaylist();
			if (current!=null)
			{
				Playlist.prepare();
				if (!current.isEqualTo(playlist))
				{
					if (!current.isSamePlaylist(pl))
						return;
					int index=current.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is actually playing; otherwise the search below runs.
					if (index==-1 || !AudioItem.areSame(current.getItem(index),svc.getCurrentItem()))
					{
						AudioItem item=svc.getCurrentItem();
						if (item!=null)
						{
							index=pl.indexOf(item);
							if (index==-1)
								index=pl.indexOfUri(item.uri);
						}
						else
							index=-1;
					}
					if (pl.isValidIndex(index))
						pl.setCurrentIndex(index);
				}
				// The service's playback state is copied so the adapter shows the same state after
				// the swap.
				pl.playbackState=svc.getPlaybackState();
			}
			svc.setPlaylist(pl);
			svc.startIndex=0;
		}
	}
	/**
	 * Needs a bound cache service and a non-empty file name, then checks that the file exists at
	 * the cache path.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService!=null && fileName!=null && fileName.length()>0 && new File(cacheService.getCachePath(fileName)).exists();
	}
	/**
	 * Each tick flips the current-time label; startBlink starts the timer and the paused or
	 * destroyed paths stop it.
	 */
	private BlinkTimer blinkTimer=new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView!=null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState=!blinkState;
			}
		}
	});
	/**
	 * Re-posts itself every 1000 ms only while the service is playing, so the chain ends on pause
	 * or stop. It reads the seekBar field on each run, so onStop nulling that field also ends it.
	 */
	private Runnable progressUpdater=new Runnable()
	{
		@Override
		public void run()
		{
			AudioService svc=audioService;
			if (svc!=null)
			{
				SeekBar seekBar=Audio437332.this.seekBar;
				if (seekBar!=null)
				{
					int value=svc.getPosition();
					String text;
					if (value!=-1)
					{
						seekBar.setProgress(value);
						text= TimeFormatter.format(value);
					}
					else
					{
						seekBar.setProgress(value);
						text="0:00";
					}
					setCurrentTime(text);
					if (svc.isPlaying())
						seekBar.postDelayed(progressUpdater,1000);
				}
			}
		}
	};
	/**
	 * On connect it refreshes the controls and stops the blink if this playlist is paused. It
	 * gives the service our playlist when the service holds none, or adopts the service's copy
	 * when both are the same playlist, so the list shows the service's order and current track.
	 * Any pending autoplay then runs.
	 */
	private ServiceConnection playbackConnection=new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioService=(AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound=true;
			updateControls();
			AudioService svc=audioService;
			if (svc!=null)
			{
				if (isPlaylistPlaying())
				{
					if (audioService.getPlaybackState()== AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
				}
			}
			if (playlist!=null && audioService!=null)
			{
				Playlist pl1=audioService.getPlaylist();
				if (pl1==null || pl1.size()==0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex=0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(pl1))
				{
					// From here the activity and the service share one Playlist object, and the
					// adapter is pointed at it.
					playlist=pl1;
					audioService.startIndex=0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter!=null)
						adapter.setPlaylist(pl1);
				}
				// Unlike refreshAdapter, this path plays the requested track without checking
				// whether the service is already playing or paused.
				if (autoPlayTrack>=0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					startFromFirst =false;
				}
				else if (startFromFirst)
				{
					playTrack(0);
					startFromFirst =false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound=false;
		}
	};
	/**
	 * Sets the current index, then plays only if the adapter has an item at that index. The
	 * playlist is handed to the service, and the play intent goes through startService so the
	 * service keeps running after this screen unbinds. If the screen is not bound yet, it binds
	 * with the same intent; otherwise the controls are refreshed at once.
	 */
	private void playTrack(int index)
	{
		if (playlist!=null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item=adapter!=null ? ((AudioItem)adapter.getItem(index)) : null;
		if (item!=null)
		{
			AudioService svc=audioService;
			if (svc!=null)
			{
				svc.setPlaylist(playlist);
				svc.startIndex=0;
				svc.setAutoPlay(false);
				Intent play=new Intent(svc.getPlayAction(),null,this,svc.getClass());
				play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",index);
				startService(play);
				// Dropping the cached view makes updateControls treat the title as unset and write
				// the new track's text.
				titleView=null;
				if (!serviceBound)
				{
					bindingRequested=true;
					bindService(play,playbackConnection,Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}
	/**
	 * Finds the label on first use and caches it. setTotalTime and setTrackTitle follow the same
	 * lazy pattern.
	 */
	private void setCurrentTime(String text)
	{
		TextView time=currentTimeView;
		if (time==null)
		{
			time=(TextView)findViewById(R.id.time_current);
			currentTimeView=time;
		}
		if (time!=null)
			time.setText(text);
	}
	private void setTotalTime(String text)
	{
		TextView time=totalTimeView;
		if (time==null)
		{
			time=(TextView)findViewById(R.id.time_total);
			totalTimeView=time;
		}
		if (time!=null)
			time.setText(text);
	}
	@Override
	public final void onItemClick(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index<0)
			return;


		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * The menu group id encodes the action and the item id carries the track index;
	 * onContextItemSelected switches on the group and reads the index back. The track info entry
	 * appears only when the item exists, and ringtone only on devices with telephony. An invalid
	 * index produces an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist!=null && playlist.isValidIndex(index))
		{
			AudioItem item=playlist.getItem(index);
			if (item!=null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6,index,0,R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1,index,0,R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2,index,0,R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3,index,0,R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4,index,0,R.string.audio_context_menu_share);
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 is treated as not a track entry and passed to the superclass unchanged.
        int index=item.getItemId();
        if (index==-1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            // On API 23 and later without write-settings access, requestWriteSettings asks first,
            // and onActivityResult with code 50 resumes at setSoundWithPermission. Otherwise the
            // storage permission step runs directly. Groups 2 and 3 follow the same path.
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(GET_RINGTONE_ON_ANDROID6,index);
                    else
                        requestWriteSettings(GET_RINGTONE_ON_ANDROID6,index);
                }
                break;

            case 2: // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(GET_NOTIFICATION_SOUND_ON_ANDROID6,index);
                    else
                        requestWriteSettings(GET_NOTIFICATION_SOUND_ON_ANDROID6,index);
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(GET_ALARM_SOUND_ON_ANDROID6,index);
                    else
                        requestWriteSettings(GET_ALARM_SOUND_ON_ANDROID6,index);
                }
                break;

            // The share text comes from buildListeningText, with the app name as fallback. A
            // missing playlist or item shows an error toast instead of opening the share sheet.
            case 4: // share
                if (shareMenuEnabled)
                {
                    int msg=0;
                    Intent sendIntent=null;
                    if (playlist!=null)
                    {
                        AudioItem itm=playlist.getItem(index);
                        if (itm!=null)
                        {
                            String text=buildListeningText(itm);
                            if (text.length()==0)
                                text=getString(R.string.listening_to,AppNameResolver.getAppName(this,appNameId));
                    		sendIntent=new Intent(Intent.ACTION_SEND);
                    		sendIntent.setType("text/plain");
                   	 		sendIntent.putExtra(Intent.EXTRA_TEXT,text);
                   	 	}
                    	else
                        	msg=R.string.error_could_not_get_selected_item;
                    }
                    else
                    	msg=R.string.error_no_playlist;
                    if (sendIntent!=null)
	                    startActivity(sendIntent);
	                else
	            	    Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
	 				// Returns here so the share case never falls through to the shared return at
	 				// the end.
	 				return true;
				}
				break;


            // Only records the item and shows progress dialog 3; onPrepareDialog for that dialog
            // starts the fetch.
            case 6: // track info
            {
                if (playlist!=null)
                {
                    AudioItem audioItem=playlist.getItem(index);
                    if (audioItem!=null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem=audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 16: // pause
                if (audioService!=null && playlist!=null)
                {
                    // Pausing is allowed only when the service holds this playlist and the chosen
                    // row is its current track; any other row is ignored. Stop and reset use the
                    // same test.
                    boolean canPause=playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index) : false;
                    if (canPause)
                    {
                        audioService.startIndex=0;
                        audioService.setAutoPlay(false);
                        Intent pause=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                        startService(pause);

                    }
                }
                break;

            case 17: // stop
                if (audioService!=null && playlist!=null)
                {
                    boolean canStop=playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index) : false;
                    if (canStop)
                    {
                        audioService.startIndex=0;
                        audioService.setAutoPlay(false);
                        Intent stop=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                        startService(stop);

                    }
                }
                break;

            // For the current track of the active playlist, it seeks to 0 and clears the stored
            // progress. For any other row it only clears the stored progress, and only while the
            // cache service is bound. The list is redrawn when either happened.
            case 18: // reset playback position
                if (audioService!=null && playlist!=null)
                {
                    boolean changed=false;
                    boolean canReset=playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index) : false;
                    if (canReset)
                    {
                        audioService.startIndex=0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        changed=true;
                        if (cacheService!=null)
                            cacheService.setItemProgress(playlist.getUri(index),0);
                    }
                    else
                    {
                        if (cacheService!=null)
                        {
                            changed=true;
                            cacheService.setItemProgress(playlist.getUri(index),0);
                        }
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter=recyclerView.getAdapter();
                        if (adapter!=null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 14: // play
            case 15: // play from cache
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Builds a PLAY intent for this track and playlist and wraps it in a PendingIntent
            // that the cache download carries as its autoplay intent. A nested PendingIntent
            // reloads the playlist JSON. PendingIntents that differ only in extras are treated as
            // the same, so each one gets its own IdGenerator request code to keep it distinct.
            case 11: // download and play
                if (playlist!=null)
                {
                    AudioItem audioItem=playlist.getItem(index);
                    if (audioItem!=null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode=IdGenerator.next();
                        Playlist pl=playlist;
                        String title=audioItem.title;
                        Intent play=new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",null,this,AudioService.class);
                        play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",index);
                        play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",0);
                        if (pl!=null)
                            play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID",pl.id);
                        String prefix=Audio437332_PlaylistManager.getActionPrefix();
                        play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",prefix);
                        if (title!=null && !title.isEmpty())
                            play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE",title);
                        Intent load=Audio437332_PlaylistManager.createLoadIntent(this,"Audio437332_playlist.json");
                        play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,IdGenerator.next(),load,0));
                        PendingIntent autoPlayIntent=PendingIntent.getService(this,requestCode,play,0);
                        if (autoPlayIntent!=null)
                        {
                            AudioCacheService cacheSvc=cacheService;
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service
                            // with the same pending intent.
                            if (cacheSvc!=null)
                            {
                                cacheSvc.download(audioItem.uri,false,true,autoPlayIntent);
                            }
                            else
                            {
                                Intent cache=new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                cache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",audioItem.uri);
                                cache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY",true);
                                cache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",autoPlayIntent);
                                startService(cache);
                            }
                        }
                        else
                        {
                            Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Plain download without autoplay, limited to cacheable items that are not live
            // streams, through the bound service or a DOWNLOAD intent.
            case 12: // download
                if (playlist!=null)
                {
                    AudioItem audioItem=playlist.getItem(index);
                    if (audioItem!=null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        AudioCacheService cacheSvc=cacheService;
                        if (cacheSvc!=null)
                        {
                            cacheSvc.download(audioItem.uri);
                        }
                        else
                        {
                            Intent cache=new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                            cache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",audioItem.uri);
                            cache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY",false);
                            startService(cache);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback for it, unlike
            // download and delete.
            case 13: // cancel download
                if (playlist!=null && cacheService!=null)
                {
                    AudioItem audioItem=playlist.getItem(index);
                    if (audioItem!=null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 19: // delete from cache
                if (playlist!=null)
                {
                    AudioItem audioItem=playlist.getItem(index);
                    if (audioItem!=null)
                    {
                        AudioCacheService cacheSvc=cacheService;
                        if (cacheSvc!=null)
                        {
                            cacheSvc.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cache=new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                            cache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",audioItem.uri);
                            startService(cache);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
      	}
      	return true;
  	}

	/**
	 * Builds the text placed into the listening_to string. Example: title "Song", artist "Ana",
	 * album "Best" and no year give "Song (Ana, Best)". A shareable item then gets a space and its
	 * URI appended. With no title the URI alone is used, and a null item yields listening_to
	 * applied to an empty string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text="";
		if (item!=null)
		{
			String title=item.title;
			if (title!=null && title.length()>0)
			{
				String artist=item.artist;
				String album=item.album;
				String year=item.year;
				boolean hasArtist=artist!=null && artist.length()>0;
				boolean hasAlbum=album!=null && album.length()>0;
				boolean hasYear=year!=null && year.length()>0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String suffix=title+" (";
					if (hasArtist)
					{
						suffix+=artist;
						if (hasAlbum)
							suffix+=", "+album;
						if (hasYear)
							suffix+=", "+year;
					}
					else if (hasAlbum)
					{
						suffix+=album;
						if (hasYear)
							suffix+=", "+year;
					}
					else if (hasYear)
						suffix+=year;
					suffix+=")";
					title=suffix;
				}

				if (item.isShareable())
					text=(title.length()>0 ? title+" " : title)+item.uri;
				else
					text=title;
			}
			else
			{
				String url=item.uri;
				if (url!=null && url.length()>0)
					text=item.uri;
			}
		}

		String result=getString(R.string.listening_to,text);
		return result;
	}
	/**
	 * Stores the pending request, then checks WRITE_EXTERNAL_STORAGE. When it is missing, a
	 * rationale dialog may come first, and the result arrives in onRequestPermissionsResult with
	 * requestCode as the sound type. When it is held, the code is mapped straight to the sound
	 * type: 2 to 2, 3 to 4 and 1 to 1, which equal RingtoneManager TYPE_NOTIFICATION, TYPE_ALARM
	 * and TYPE_RINGTONE.
	 */
	private void setSoundWithPermission(int requestCode, int index)
	{
		pendingPermissionType =requestCode;
		pendingPermissionIndex=index;
		if (ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED)
		{
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,"android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String msg=getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions=new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                            // Uses the field rather than requestCode, since the listener runs
                            // later; the field still holds this request's code until a dialog exit
                            // clears it.
                            ActivityCompat.requestPermissions(Audio437332.this,permissions,pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType =-1;
                            pendingPermissionIndex=-1;
                            break;

                        default:
                            pendingPermissionType =-1;
                            pendingPermissionIndex=-1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType =-1;
                        pendingPermissionIndex=-1;
                    }
                });
            }
            else
            {
                String[] permissions=new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(Audio437332.this,permissions,requestCode);
            }
            // Returns with the pending fields still set, so the permission callback knows which
            // track to use.
            return;
		}

		switch (requestCode)
		{
			case GET_NOTIFICATION_SOUND_ON_ANDROID6: setAsSound(index,2); break;
			case GET_ALARM_SOUND_ON_ANDROID6: setAsSound(index,4); break;
			case GET_RINGTONE_ON_ANDROID6: setAsSound(index,1); break;
		}
		pendingPermissionType =-1;
		pendingPermissionIndex=-1;
	}
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg).setPositiveButton(android.R.string.ok,onClickListener)
                .setNegativeButton(android.R.string.cancel,onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
	}
	/**
	 * Exactly one of play and pause is visible. Playing counts only when this playlist is active,
	 * so another screen's playback shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying=playing && isPlaylistPlaying();
		if (playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);
		if (playButton!=null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * True only for a non-null URL that differs from the last failing stream. A null URL counts as
	 * not new, so no fetch is started for it.
	 */
	private boolean isNewBadHtml(String url)
	{
		return !(url==null || url.equals(lastBadHtml));
	}
	/**
	 * Requires mounted external storage, a valid playlist item that is not a live stream, and
	 * telephony when the type is ringtone. The work is done by SetRingtoneService, which gets the
	 * item, the playlist folder and the RingtoneManager type. Each failed check shows its own
	 * toast, worded with getSoundTypeName where the type matters.
	 */
	private void setAsSound(int index, int type)
	{
		String state=Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			Playlist pl=playlist;
			if (pl!=null)
			{
				AudioItem item=pl.isValidIndex(index) ? pl.getItem(index) : null;
				if (item!=null)
				{
					if (!item.type.isLiveStream())
					{
                        boolean hasTelephony=hasTelephony();
                        if (hasTelephony || type!=RingtoneManager.TYPE_RINGTONE)
                        {
    						Intent intent=new Intent(this,SetRingtoneService.class);
	    					intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM",item);
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER",pl.folder);
		    				intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE",type);
			    			startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                        }
                    }
					else
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getSoundTypeName(type)),Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(type)),Toast.LENGTH_LONG).show();
	}
	private void setTrackTitle(String title)
	{
		statusText=title;
		TextView text=titleView;
		if (text==null)
		{
			text=(TextView)findViewById(R.id.track_title);
			titleView=text;
		}
		if (text!=null)
			text.setText(title);
	}
	/**
	 * SEQUENTIAL resets the icon and uses inactiveColor, and SHUFFLE keeps the icon and uses
	 * activeColor. Both are applied with an SRC_IN tint after the switch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton view=(ImageButton)findViewById(R.id.indicator_shuffle);
		if (view!=null)
		{
			int color=0;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					color=inactiveColor;
					Drawable drawable=getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					view.setImageDrawable(drawable);
					break;

				case SHUFFLE:
					color=activeColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles our playlist, then shuffles the service's copy only when hasSameOrder says it does
	 * not already match ours. The chosen mode is stored under PLAYLIST_MODE in getPrefs, and the
	 * toast is shown only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,String toast)
	{
		Playlist pl=playlist;
		if (pl!=null)
		{
			pl.shuffleMode=mode;
			if (mode== Playlist.ShuffleMode.SHUFFLE)
				pl.shuffle();
		}

		Playlist svcPl=null;
		AudioService svc=audioService;
		if (svc!=null)
			svcPl=svc.getPlaylist();

		if (svcPl!=null)
		{
			svcPl.shuffleMode=mode;
			if (mode== Playlist.ShuffleMode.SHUFFLE)
			{
				boolean sameOrder=pl!=null ? svcPl.hasSameOrder(pl) : false;
				if (!sameOrder)
					svcPl.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs=getPrefs();
		if (prefs!=null)
		{
			SharedPreferences.Editor e=prefs.edit();
			if (e!=null)
			{
				e.putString("PLAYLIST_MODE",mode.name());
				e.commit();
			}
		}
		if (toast!=null && toast.length()>0)
			showToast(toast);
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon. The tint applied after the switch replaces any
	 * filter set inside a case; only the default branch returns early with its own tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view=(ImageView)findViewById(R.id.indicator_repeat);
		if (view!=null)
		{
			int color=0;
			switch (repeatMode)
			{
				case OFF:
					color=inactiveColor;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					color=activeColor;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;

				case ALL_TRACKS:
					color=activeColor;
					Drawable drawable=getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to the service, then to our playlist, then the indicator, and stores it
	 * under REPEAT_MODE so getSavedRepeatMode returns it next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,String toast)
	{
		AudioService svc=audioService;
		if (svc!=null)
			svc.setRepeatMode(mode);
		Playlist pl=playlist;
		if (pl!=null)
			pl.repeatMode=mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs=getPrefs();
		if (prefs!=null)
		{
			SharedPreferences.Editor e=prefs.edit();
			if (e!=null)
			{
				e.putString("REPEAT_MODE",mode.name());
				e.commit();
			}
		}
		if (toast!=null && toast.length()>0)
			showToast(toast);
	}
	/**
	 * Creates the Toast lazily with empty text and then sets the real text, so the same instance
	 * is reused.
	 */
	private void showToast(String text)
	{
		if (text!=null && text.length()>0)
		{
			Toast t=toast;
			if (t==null)
			{
				t=Toast.makeText(this,"",Toast.LENGTH_SHORT);
				toast=t;
			}
			if (t!=null)
			{
				t.setText(text);
				t.show();
			}
		}
	}
	/**
	 * A swatch of -1 means the active colour is taken from the toolbar theme's text colour; if
	 * there is no theme, the previous activeColor stays. inactiveColor is derived from the theme
	 * and activeColor. Play, pause, previous, next and the labels take activeColor, and the two
	 * mode indicators start inactive until updateModeIndicators runs.
	 */
	private void applyToolbarTheme(int swatch)
	{
		int toolbarTheme=ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
		if (swatch==-1)
		{
			if (toolbarTheme!=0)
			{
				swatch= ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this,toolbarTheme));
				activeColor=swatch;
			}
		}
		else
			activeColor=swatch;
		inactiveColor=activeColor;
		if (toolbarTheme!=0)
		{
			inactiveColor= ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this,toolbarTheme), activeColor);
		}

		ImageView view=(ImageView)findViewById(R.id.play);
		if (view!=null)
			view.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);

		view=(ImageView)findViewById(R.id.pause);
		if (view!=null)
			view.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);

		TextView text=(TextView)findViewById(R.id.track_title);
		if (text!=null)
			text.setTextColor(activeColor);

		text=(TextView)findViewById(R.id.time_current);
		if (text!=null)
			text.setTextColor(activeColor);

		text=(TextView)findViewById(R.id.time_total);
		if (text!=null)
			text.setTextColor(activeColor);

		view=(ImageView)findViewById(R.id.prev);
		if (view!=null)
			view.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);

		view=(ImageView)findViewById(R.id.next);
		if (view!=null)
			view.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);

		view=(ImageView)findViewById(R.id.indicator_shuffle);
		if (view!=null)
			view.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);

		view=(ImageView)findViewById(R.id.indicator_repeat);
		if (view!=null)
			view.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
	}
	/**
	 * Inflates the music controls, wires the buttons, sets up the list and restores saved state.
	 * It then chooses a playlist source. If the manager is idle, an expandable playlist is loaded
	 * from the JSON file and a fixed one is built from the resource arrays at once. If the manager
	 * is already working, only the refresh state and any running animation are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio437332_activity_title);
		ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
		if (stub!=null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
			// layout.
			stub.setInflatedId(-1);
			View inflated=stub.inflate();
			if (inflated==null)
				stub.setVisibility(View.GONE);
		}

		if (playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);
		if (playButton!=null)
			playButton.setOnClickListener(this);
		if (pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null)
			pauseButton.setOnClickListener(this);
		ImageButton button=(ImageButton)findViewById(R.id.prev);
		if (button!=null)
			button.setOnClickListener(this);
		button=(ImageButton)findViewById(R.id.next);
		if (button!=null)
			button.setOnClickListener(this);
		button=(ImageButton)findViewById(R.id.indicator_shuffle);
		if (button!=null)
			button.setOnClickListener(this);
		button=(ImageButton)findViewById(R.id.indicator_repeat);
		if (button!=null)
			button.setOnClickListener(this);

		recyclerView=(RecyclerView)findViewById(R.id.recycler);
		// findViewById is cast without a null check, so audio_main must contain the recycler view.
		recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId==-1)
			appNameId=AppNameResolver.resolveId(this);

		boolean needTrackInfo=false;
		if (savedInstanceState!=null)
		{
			// These keys must match the ones written in onSaveInstanceState exactly.
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			needTrackInfo=showingTrackInfo;
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingTrackItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running at recreation also counts as needing track info, which
			// makes the playlist load below use a max age of 0.
			needTrackInfo=pendingTrackItem!=null ? true : needTrackInfo;
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText=savedInstanceState.getString("StatusText");
			if (statusText!=null)
				setTrackTitle(statusText);
            progressPending =savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent=getIntent();
		if (intent!=null && savedInstanceState==null)
		{
			// Autoplay is read only on a fresh launch, so a rotation does not start the track
			// again.
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}

		startFromFirst =false;
		if (!Audio437332_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio437332_track_types,R.array.Audio437332_track_files);
			if (playlistExpandable)
			{
                needRefreshAction=true;
                // 86400000 ms is 24 hours; 0 is passed instead while track info is shown or
                // pending.
                long maxAgeMillis = !showingTrackInfo && !needTrackInfo ? 86400000 : 0L;
                    loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander pe=new Playlist.PlaylistExpander(this);
				pe.storageKey="Audio437332/playlist_862328_245788_437332";
				// fromResources returns the builder that is used from here on, so the assignment
				// back to pe is needed.
				pe=pe.fromResources(this,R.array.Audio437332_track_files,R.array.Audio437332_track_titles,R.array.Audio437332_track_descriptions,R.array.Audio437332_track_types);
				pe.expandMode=Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode=getSavedShuffleMode();
				pe.repeatMode=getSavedRepeatMode();
				String pid=getClass().getName();
				pe.playlistId=pid;
				playlist=pe.build();
				refreshAdapter();
			}
		}
		else
		{
            // On recreation the restored flags are kept; on a fresh launch they are worked out
            // again from the resource arrays.
            if (savedInstanceState==null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio437332_track_types, R.array.Audio437332_track_files);
                needRefreshAction=playlistExpandable;
            }
			boolean isExpanding=Audio437332_PlaylistManager.isExpanding(this);
			if (isExpanding)
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		Display d=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d!=null)
			displayRotation=d.getRotation();
		applyToolbarTheme(-1);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio437332_activity_title);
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
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this,"material");
	}
	/**
	 * The vibrant swatch colours the controls panel when one is given. The primary swatch,
	 * possibly -1, is passed on to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch,int primarySwatch)
	{
		if (vibrantSwatch!=-1)
		{
			toolbarColor=vibrantSwatch;
			LinearLayout panel=(LinearLayout)findViewById(R.id.music_controls);
			if (panel!=null)
				panel.setBackgroundColor(toolbarColor);
        }
		applyToolbarTheme(primarySwatch);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// An empty grantResults array is treated as a denial. The pending fields are cleared
		// afterwards in every case, including codes passed to the superclass.
		switch (requestCode)
		{
			case GET_ALARM_SOUND_ON_ANDROID6:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex,RingtoneManager.TYPE_ALARM);
				break;

			case GET_NOTIFICATION_SOUND_ON_ANDROID6:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex,RingtoneManager.TYPE_NOTIFICATION);
				break;

			case GET_RINGTONE_ON_ANDROID6:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex,RingtoneManager.TYPE_RINGTONE);
				break;

			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}

		pendingPermissionType =-1;
		pendingPermissionIndex=-1;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// After the write-settings screen, the request goes on to the storage permission step
			// only if both pending fields are still set; without the grant they are cleared.
			case 50: // returned from the write settings screen
				if (canWriteSettings())
				{
					if (pendingPermissionType!=-1 && pendingPermissionIndex!=-1)
						setSoundWithPermission(pendingPermissionType,pendingPermissionIndex);
				}
				else
				{
					pendingPermissionType =-1;
					pendingPermissionIndex=-1;
				}
				break;
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and any other exit clears the pending request.
     */
    private void requestWriteSettings(int type,int index)
    {
        String msg=getString(R.string.write_settings_permission_request);
        pendingPermissionType=type;
        pendingPermissionIndex=index;
        showConfirmDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent myIntent=new Intent();
                    myIntent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    myIntent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                    startActivityForResult(myIntent,50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType =-1;
                    pendingPermissionIndex=-1;
                    break;

                default:
                    pendingPermissionType =-1;
                    pendingPermissionIndex=-1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType =-1;
                pendingPermissionIndex=-1;
            }
        });
    }
	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other
	 * type throws, so callers must pass one of those.
	 */
	private String getSoundTypeName(int type)
	{
		int name=0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: name=R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: name=R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: name=R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(name);
	}
	/**
	 * Drops every broadcast unless the service holds this screen's playlist. For STATE_CHANGED,
	 * each playback state updates the buttons, seek bar, time and blink in its own way, and the
	 * list is redrawn afterwards so rows show the new state.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if (!isPlaylistPlaying())
				return;
			if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName=intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
				intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				AudioService.PlaybackState state= AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Playing:
					{
						updateControls();
						updatePlayPauseButtons(true);
						startBlink();
					}
					break;

					case Stopped:
						if (seekBar==null)
							seekBar=(SeekBar)findViewById(R.id.seekbar);
						if (seekBar!=null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startBlink();
						// On stop the title is blanked unless it already shows no_track or
						// nothing.
						if (statusText==null || statusText.equals(getString(R.string.no_track)))
							;
						else
							setTrackTitle("");
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer!=null)
							blinkTimer.stop();
						break;

					case Preparing:
						if (audioService!=null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startBlink();
						if (seekBar!=null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
				}

				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar!=null)
				{
					int value=intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION",0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.format(value));
				}
			}
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text=intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
				if (text==null || text.length()==0)
					text=getString(R.string.no_track);
				else if (audioService!=null && audioService.getPlaybackState()== AudioService.PlaybackState.Stopped)
				{
					if (statusText==null || statusText.equals(getString(R.string.no_track)))
						;
					else
						text="";
				}
				setTrackTitle(text);
			}
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action))
			{
				String text=intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
				if (text!=null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both take the manager's last playlist,
	 * apply the saved modes, merge it into the service and refresh the list and indicators. LOADED
	 * also saves the playlist and refreshes the controls, and EXPANDED stops the refresh
	 * animation. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the
	 * animation.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				AudioService svc=audioService;
				// Worked out before playlist is replaced. It is true when the service is bound and
				// holds either no playlist or the same one, and false for an unbound service or
				// another screen's playlist.
				boolean hasMatch=svc!=null &&
                    !(svc.getPlaylist()!=null && !svc.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode=getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode=getSavedShuffleMode();
				Playlist pl=Audio437332_PlaylistManager.getLastPlaylist();
				if (pl!=null)
				{
					playlist=pl;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					// The service gets the new object directly as well; mergePlaylist leaves it
					// untouched when the service held no playlist.
					if (hasMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex=0;
					}

					updateControls();
                    AudioService playService=audioService;
                    if (playService!=null && isPlaylistPlaying())
                    {
                        if (playService.getPlaybackState()== AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.stop();
                        }
                    }
				}
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
                // No usable saved file, so the playlist is built again from resources, which also
                // restarts the refresh animation.
                expandPlaylist();
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				AudioService svc=audioService;
				boolean hasMatch=svc!=null &&
                    !(svc.getPlaylist()!=null && !svc.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode=getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode=getSavedShuffleMode();
				Playlist pl=Audio437332_PlaylistManager.getLastPlaylist();
				if (pl!=null)
				{
					playlist=pl;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (hasMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex=0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String val=intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (val!=null)
				{
					PlaylistStatus status=PlaylistStatus.valueOf(val);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver
		extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				;
			}
			else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action))
			{
				;
			}
		}
	}
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Background pass that reconciles cache entries with the cache preferences. A downloaded entry
	 * is unflagged unless caching is on and its file exists, and a DOWNLOADED state is either
	 * flagged or reset to NONE. When the player is bound, queued items are downloaded if
	 * auto-download is on, stale PLAYING or STREAMING entries become STOPPED, and the current item
	 * is marked STREAMING, PLAYING or PAUSED. The activity field must be set before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{

		Audio437332 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			Playlist playlist=activity.playlist;
			boolean isCacheModified=false;
			AudioCacheService svc=activity.cacheService;
			if (playlist!=null && svc!=null)
			{
				boolean keepCacheAll=CachePreferences.isCacheEnabled();
				boolean autoDownloadAll=CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService!=null)
				{
					AudioService audioSvc=activity.audioService;
					boolean hasCurrentPlaylist=activity.playlist.isSamePlaylist(audioSvc.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current one, and hasCurrentPlaylist guards the isCurItem checks below as
					// well.
					AudioItem curItem=hasCurrentPlaylist ? audioSvc.getCurrentItem() : AudioItem.empty();
					int count=activity.playlist.size();
					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// between items.
					for (int i=0; i<count && !isCancelled(); i++)
					{
						AudioItem audioItem=activity.playlist.getItem(i);
						if (audioItem!=null)
						{
							String url=audioItem.uri;
							boolean isCurItem=audioItem.isSameAs(curItem);
							if (svc.hasItem(url))
							{
								CacheItem cache=svc.getCacheItem(url);
								if (cache.downloaded)
								{
									boolean keepCache=keepCacheAll && activity.isCachedFileAvailable(cache.fileName);
									if (!keepCache)
									{
										svc.setItemFlag(url,false);
										isCacheModified=true;
									}
								}
								else if (cache.state== CacheItem.CacheState.DOWNLOADED)
								{
									boolean keepCache=keepCacheAll && activity.isCachedFileAvailable(cache.fileName);
									if (keepCache)
									{
										svc.setItemFlag(url,true);
									}
									else
									{
										svc.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									isCacheModified=true;
								}

								CacheItem.CacheState status= cache.state;
								if (autoDownloadAll && status== CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										svc.download(audioItem.uri);
									}
								}
								else if ((status== CacheItem.CacheState.PLAYING || status== CacheItem.CacheState.STREAMING) && (!hasCurrentPlaylist || !isCurItem))
								{
									svc.setItemStatus(url, CacheItem.CacheState.STOPPED);
									isCacheModified=true;
								}
							}
							if (hasCurrentPlaylist && isCurItem)
							{
								boolean found=true;
								if (audioSvc.isPlaying())
								{
									if (audioSvc.isStreaming())
									{
										svc.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										svc.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else if (audioSvc.isPaused())
								{
									svc.setItemStatus(url, CacheItem.CacheState.PAUSED);
								}
								else
									found=false;
								if (found)
									isCacheModified=true;
							}
						}
					}
				}
				else
				{
					int count=activity.playlist.size();
					for (int i=0; i<count && !isCancelled(); i++)
					{
						AudioItem audioItem=activity.playlist.getItem(i);
						if (audioItem!=null)
						{
							String url=audioItem.uri;
							if (svc.hasItem(url))
							{
								CacheItem cache=svc.getCacheItem(url);
								if (cache.downloaded)
								{
									boolean keepCache=keepCacheAll && activity.isCachedFileAvailable(cache.fileName);
									if (keepCache)
									{
									}
									else
									{
										svc.setItemFlag(url,false);
										isCacheModified=true;
									}
								}
								else if (cache.state== CacheItem.CacheState.DOWNLOADED)
								{
									boolean keepCache=keepCacheAll && activity.isCachedFileAvailable(cache.fileName);
									if (keepCache)
									{
										svc.setItemFlag(url,true);
									}
									else
									{
										svc.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									isCacheModified=true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist!=null)
			{
			}

			return Boolean.valueOf(isCacheModified);
		}

		@Override protected final void onCancelled()
		{
		}

		@Override protected final void onPostExecute(Object r)
		{
			Boolean isCacheModified=(Boolean)r;
			if (!isCancelled() && isCacheModified && activity.recyclerView!=null)
			{
				RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog. Cancelling it stops the fetch, clears the
	 * pending item and removes the dialog, so the next showDialog(3) builds a new one. Dialog 2
	 * inflates the track info layout into trackInfoView; its OK and cancel clear showingTrackInfo
	 * so the dialog is not restored after recreation.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dlg=null;
		switch (id)
		{
			case 3: // getting track info
			{
				ProgressDialog dialog=new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask!=null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask=null;
							pendingTrackItem=null;
							removeDialog(3);
						}
					}
				});
				dlg=dialog;
				break;
			}

			case 2: // track info
			{
				LayoutInflater inflater=LayoutInflater.from(this);
				trackInfoView=inflater.inflate(R.layout.audio_track_info,null);
				dlg=new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo=false;
                            }
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override public void onCancel(DialogInterface dialogInterface)
                                {
                                    showingTrackInfo=false;
                                }
                            })
						        .create();
				break;
			}

			default:
				dlg=super.onCreateDialog(id);
				break;
		}

		return dlg;
	}

	/**
	 * Managed dialogs pass through here on every showDialog. For dialog 2, each section's heading,
	 * line and text are shown only when their field is non-empty, and a missing title falls back
	 * to track_has_no_title. For dialog 3, the metadata fetch starts.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);
		switch (id)
		{
			case 2: // track info
			{
				// Dialog 2 stays as it was unless showTrackInfo has set showingTrackInfo and the
				// view exists.
				if (!showingTrackInfo || trackInfoView==null)
					return;
				TextView text=(TextView)trackInfoView.findViewById(R.id.title_text);
				if (text!=null)
					text.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View heading=trackInfoView.findViewById(R.id.artist_heading);
				View line=trackInfoView.findViewById(R.id.artist_line);
				View field=trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist!=null && trackInfoArtist.length()>0)
				{
					if (heading!=null)
						heading.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (field!=null)
					{
						text=(TextView)field;
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading!=null)
						heading.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (field!=null)
						field.setVisibility(View.GONE);
				}

				heading=trackInfoView.findViewById(R.id.album_heading);
				line=trackInfoView.findViewById(R.id.album_line);
				field=trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum!=null && trackInfoAlbum.length()>0)
				{
					if (heading!=null)
						heading.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (field!=null)
					{
						text=(TextView)field;
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading!=null)
						heading.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (field!=null)
						field.setVisibility(View.GONE);
				}

				heading=trackInfoView.findViewById(R.id.year_heading);
				line=trackInfoView.findViewById(R.id.year_line);
				field=trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!=null && trackInfoYear.length()>0)
				{
					if (heading!=null)
						heading.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (field!=null)
					{
						text=(TextView)field;
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading!=null)
						heading.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (field!=null)
						field.setVisibility(View.GONE);
				}

				heading=trackInfoView.findViewById(R.id.shoutcast_heading);
				line=trackInfoView.findViewById(R.id.shoutcast_line);
				field=trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0)
				{
					if (heading!=null)
						heading.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (field!=null)
					{
						text=(TextView)field;
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading!=null)
						heading.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (field!=null)
						field.setVisibility(View.GONE);
				}

				heading=trackInfoView.findViewById(R.id.description_heading);
				line=trackInfoView.findViewById(R.id.description_line);
				field=trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription !=null && trackInfoDescription.length()>0)
				{
					if (heading!=null)
						heading.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (field!=null)
					{
						text=(TextView)field;
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView!=null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// content; an immediate scrollTo would have nothing to scroll yet.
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
					if (heading!=null)
						heading.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (field!=null)
						field.setVisibility(View.GONE);
				}

				break;
			}

			case 3: // getting track info
			{
				AudioItem item=pendingTrackItem;
				if (item==null)
				{
					// Removal is posted to the handler, so it runs after onPrepareDialog returns.
					if (handler!=null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
					break;
				}
				if (item.type.isLiveStream())
				{
					// A stream whose URI is still recorded in lastBadHtml is shown with empty
					// metadata at once instead of being fetched again.
					boolean newBadHtml=isNewBadHtml(item.uri);
					if (!newBadHtml)
						showTrackInfo(item,TrackMetadata.empty());
					else
					{
						pendingTrackItem=item;
						// The listener also records a failing stream in lastBadHtml.
						MetadataFetchTask task=new MetadataFetchTask(new Audio437332_MetadataListener(this,item));
						trackInfoTask=task;
						task.execute(new String[]{item.uri});
					}
				}
				else
				{
					pendingTrackItem=item;
					// The dialog shows the track's tags when they are read.
					TrackInfoCallback listener=new Audio437332_TrackInfoListener(this,item);
					if (item.isAsset())
					{
						AssetInfoTask task=new AssetInfoTask(listener);
						trackInfoTask=task;
						try
						{
							String filename=item.uri;
							String folder=playlist!=null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder; for example
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							if (folder!=null && !"".equals(folder))
								filename=folder+"/"+filename;
							AssetFileDescriptor afd=getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// A missing asset ends the fetch quietly: the task and item are
							// cleared and the progress dialog is removed.
							e.printStackTrace();
							trackInfoTask=null;
							pendingTrackItem=null;
							if (handler!=null)
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}
					else
					{
						StreamInfoTask task=new StreamInfoTask(listener);
						trackInfoTask=task;
						task.execute(new String[] {item.uri});
					}
				}
				break;
			}
		}
	}

	/**
	 * Called with the fetched metadata. It clears the pending fetch, then on the UI thread removes
	 * the progress dialog, fills the trackInfo fields and shows dialog 2. With non-empty stream
	 * metadata, the title becomes the item title, two line separators and the song title, for
	 * example "Radio X", a blank line, then "Tune". The details list status, listener counts and
	 * bitrate. Album, artist and year are always blanked here.
	 */
	void showTrackInfo(final AudioItem item,final TrackMetadata shoutcastInfo)
	{
		if (trackInfoTask!=null)
			trackInfoTask=null;
		pendingTrackItem=null;
		if (handler!=null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String description="";
					String details="";
					boolean filled=false;
					// TrackMetadata.empty() is compared by reference, so only that exact object
					// counts as no metadata.
					if (shoutcastInfo!=null && shoutcastInfo!=TrackMetadata.empty())
					{
						filled=true;
						String lf=System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length()>0)
                        description=item.title+lf+lf+shoutcastInfo.getSongTitle();
						else
                            description=item.title;

						details=getString(shoutcastInfo.online!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+lf+
							 getString(R.string.metadata_current_listeners,shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)+lf+
							 getString(R.string.metadata_peak_listeners,shoutcastInfo.peakListeners)+lf+
							 getString(R.string.metadata_max_listeners,shoutcastInfo.maxListeners)+lf+
							 getString(R.string.metadata_bitrate,shoutcastInfo.bitrate);
					}

					if (!filled)
					{
						description=item.title;
					}

					trackInfoShoutcast=details;
					trackInfoTitle=description;
					trackInfoAlbum="";
					trackInfoArtist="";
					trackInfoYear="";
					trackInfoDescription =item.description;
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Keeps the refresh item only when needRefreshAction is set, and replays any animation request
	 * that came before the menu existed. Without the item, refreshItem is nulled so the animation
	 * methods only record requests.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean rc=true;
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
		{
			MenuItem shareItem=menu.findItem(R.id.share);
			if (shareItem!=null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem!=null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem=menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}

		rc=super.onCreateOptionsMenu(inflater, menu, false);
		return rc;
	}

	/**
	 * Runs each time the menu opens and checks the shuffle and repeat radio items that match the
	 * modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		{
			MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
			if (shuffleModeItem != null)
			{
				SubMenu subMenu=shuffleModeItem.getSubMenu();
				if (subMenu != null)
				{
					Playlist.ShuffleMode shuffleMode=getSavedShuffleMode();
					int modeId=shuffleMode== Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
					MenuItem item = subMenu.findItem(modeId);
					if (item != null)
						item.setChecked(true);
				}
			}
		}
		{
			MenuItem shuffleModeItem = menu.findItem(R.id.repeat_mode);
			if (shuffleModeItem != null)
			{
				SubMenu subMenu=shuffleModeItem.getSubMenu();
				if (subMenu != null)
				{
					Playlist.RepeatMode repeatMode = getSavedRepeatMode();
					int modeId=R.id.repeat_mode_off;
					switch (repeatMode)
					{
						case OFF:
							modeId=R.id.repeat_mode_off;
							break;

						case ONE_TRACK:
							modeId=R.id.repeat_mode_single;
							break;

						case ALL_TRACKS:
							modeId=R.id.repeat_mode_all;
							break;
					}

					MenuItem item = subMenu.findItem(modeId);
					if (item != null)
						item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
		// them. The repeat cases do nothing without a playlist.
		boolean handled=false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist!=null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled=true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist!=null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled=true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist!=null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled=true;
				}
				break;
			}
			case R.id.refresh:
			{
				handled=true;
				// The list position is stored before expanding, so refreshAdapter can scroll back
				// to it once PLAYLIST_EXPANDED arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.share:
			{
				handled=true;
				String text="";
				AudioService svc=audioService;
				// The text is built from the service's now-playing text and shareable URI when a
				// track is loaded, otherwise from the playlist's current item. The app-name
				// message is the fallback when both give nothing.
				if (svc!=null && svc.hasTrack())
				{
					String title=svc.getNowPlayingText();
					if (title!=null && title.length()>0 && !title.equals(getString(R.string.no_track)))
					{
						text=getString(R.string.listening_to,title);
					}

					AudioItem audioItem=svc.getCurrentItem();
					if (audioItem!=null && audioItem.isShareable())
						text+=(text.length()>0 ? " " : "")+audioItem.uri;
				}
				else
				{
					if (playlist!=null && playlist.getCurrentIndex()!=-1)
					{
						AudioItem current=playlist.getCurrentItem();
						text=buildListeningText(current);
					}
				}
				if (text.length()==0)
					text=getString(R.string.listening_to,AppNameResolver.getAppName(this,appNameId));

				Intent sendIntent=new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,text);
                startActivity(sendIntent);
	            break;
		    }
		    case R.id.stop:
			{
				handled=true;
				AudioService svc=audioService;
				if (svc!=null)
				{
					Intent stop=new Intent(svc.getStopAction(),null,this,svc.getClass());
					startService(stop);
				}
				break;
			}

			case R.id.goto_current_track:
			{
				handled=true;
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				handled=true;
		}

		return handled;
	}
	/**
	 * Play hands our playlist to the service and starts the current index, or 0 without a
	 * playlist. Previous and next go to the service only when this playlist is active; otherwise
	 * they move the local cursor and redraw the list. Shuffle toggles between its two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view!=null)
		{
			int id=view.getId();
			if (id==R.id.play)
			{
				AudioService svc=audioService;
				if (svc!=null)
				{
					svc.setPlaylist(playlist);
					svc.startIndex=0;
					Intent play=new Intent(svc.getPlayAction(),null,this,svc.getClass());
					play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",playlist!=null ? playlist.getCurrentIndex() : 0);
					play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",0);
					startService(play);
					getEventName();
					getActivityTitleForAnalytics();

				}
			}
			else if (id==R.id.pause)
			{
				AudioService svc=audioService;
				if (svc!=null)
				{
					Intent pause=new Intent(svc.getPauseAction(),null,this,svc.getClass());
					startService(pause);
				}
			}
			else if (id==R.id.stop)
			{
				AudioService svc=audioService;
				if (svc!=null)
				{
					Intent stop=new Intent(svc.getStopAction(),null,this,svc.getClass());
					startService(stop);
				}
			}
			else if (id==R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					Intent prev=new Intent(audioService.getPrevAction(),null,this,audioService.getClass());
					startService(prev);
				}
				else
				{
					Playlist pl=playlist;
					if (pl!=null)
					{
						pl.previous();
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if (id==R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent next=new Intent(audioService.getNextAction(),null,this,audioService.getClass());
					startService(next);
				}
				else
				{
					Playlist pl=playlist;
					if (pl!=null)
					{
						pl.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if (id==R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode=getSavedShuffleMode();
				if (shuffleMode== Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			}else if (id==R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode=getSavedRepeatMode();
				switch (repeatMode)
				{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is stored on every pause so refreshAdapter can restore it later.
		saveListState();
		configChanging=false;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause sets it back to false.
		configChanging=true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes every value that onCreate reads back, under the same keys. The dialog's scroll
	 * position is captured only while the track info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem!=null)
			outState.putParcelable("GettingTrackInfo",pendingTrackItem);
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if (showingTrackInfo && trackInfoView!=null)
		{
			View view=trackInfoView.findViewById(R.id.scrollview);
			if (view!=null)
			{
				trackInfoScrollY=view.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText",statusText);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled so its listener does not reach a destroyed activity. The
		// service reference and the blink timer are released as well.
		if (trackInfoTask!=null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask=null;
		}
		pendingTrackItem=null;
		audioService=null;
		if (blinkTimer!=null)
			blinkTimer.stop();
		super.onDestroy();
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
        // Only expandable playlists are refreshed on return. A playlist last seen as expanded is
        // expanded again, and a saved one is reloaded with a 24-hour maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio437332_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000;
                loadPlaylist(maxAgeMillis);
            }
        }
	}
	@Override protected void onStart()
	{
		super.onStart();
		IntentFilter filter;
		playerType=PodcastPreferences.getPlayerType(this);
		// bindingRequested blocks a second bind until onStop has unbound. The cache service is
		// bound in the same step, so both services are requested together.
		if (!serviceBound && !bindingRequested)
		{
			bindingRequested=true;
			Intent start=new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START",null,this,AudioService.class);
			start.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",0);
			bindService(start,playbackConnection,Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START",null,this,AudioCacheService.class),cacheConnection,Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if the field is null; onStop unregisters it
		// and nulls the field, so registration happens once per start.
		if (audioServiceReceiver==null)
		{
			filter=new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if (audioServiceReceiver!=null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver==null)
		{

			filter=new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver=new SetRingtoneReceiver();
			if (setRingtoneReceiver!=null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver==null)
		{
			filter=new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437332.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver=new PlaylistManagerReceiver();
			if (playlistManagerReceiver!=null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updateControls();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
        // Skipped while the manager is already saving, so no second save is queued.
        if (playlistExpandable && !Audio437332_PlaylistManager.isSaving(this))
            savePlaylist();
		if (cacheSyncTaskMain!=null)
		{
			cacheSyncTaskMain.cancel(true);
			cacheSyncTaskMain=null;
		}
		// Unbinding is done only once the connection arrived; the flags are reset so the next
		// onStart binds again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound=false;
			bindingRequested=false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound=false;
			cacheService=null;
		}
		if (audioServiceReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if (setRingtoneReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver=null;
		}
		if (playlistManagerReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver=null;
		}
		// Cached views are dropped so the next updateControls and setTrackTitle look them up
		// again. Nulling seekBar also ends the progressUpdater chain.
		titleView=null;
		seekBar=null;
		stopRefreshAnimation();
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
}
