/*
 * Runs a screen that lists audio tracks, drives a bound playback service and a bound cache
 * service, and offers per-track actions: set as a sound, share, download and track info. onCreate
 * builds the playlist from resource arrays or asks Audio437402_PlaylistManager to load or expand
 * it. onStart binds both services and registers three local receivers, and onStop saves, unbinds
 * and unregisters them. PlaylistManagerReceiver swaps in each playlist the manager delivers and
 * hands it to the service, while AudioServiceReceiver and refreshPlaybackUi keep the seek bar,
 * times, title and buttons in step with the service. The playlist, audioService and
 * pending-request fields are shared across these callbacks, so most steps check them for null
 * first.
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
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter callback target
 * for row taps and row context menus, so both kinds of input end up in the same playTrackAt and
 * service-intent code.
 */
public class Audio437402 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	private static boolean enabledByDefault = true;
    /**
     * Last text given to setTrackTitleText, kept even when no title view exists yet. It is saved
     * in the instance state, and it is compared with the no_track string to decide whether a new
     * now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Tints for the active controls (primary) and for the inactive shuffle and repeat indicators
     * (secondary); applyToolbarTheme replaces both from the toolbar theme or the toolbar swatch
     * before the icon updaters use them.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;
    
    /**
     * Background colour for the music controls, set only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int toolbarColor;
    /**
     * -1 marks the value as not yet resolved; onCreate fills it once through
     * AppNameResolver.resolveId, and the share fallbacks pass it to AppNameResolver.getAppName.
     */
    int accentColor = -1;
    
    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it when the field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels this task and drops the reference, so a task running when the activity stops
     * does not post its result afterwards.
     */
    private PlaylistCacheTask syncTask;
    
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder cacheStatusHolder;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * True when the track arrays need expansion by the playlist manager; it decides whether onStop
     * saves the playlist and whether onRestart reloads it, and it is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the playlist and the service are both present; onCreate sets
     * it to false, and both places that act on it clear it after use.
     */
    private boolean playFirstOnLoad;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so expansion cannot be requested
     * from the menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    
    /**
     * A set-as request waiting for a permission: the code is 1 for ringtone, 2 for notification
     * sound and 3 for alarm, and the argument is the track index. -1 in either means nothing is
     * pending, and every path that finishes or refuses the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. The
     * service connection or refreshPlaylistView plays it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    
    /**
     * The track-info fields hold what dialog 2 shows; onSaveInstanceState writes them and onCreate
     * reads them back so the dialog keeps its text and scroll position across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Volatile, so a write made on another thread is visible to the UI thread when
     * isDifferentFromLastHtml compares a stream uri against it.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; showTrackInfo, the
     * dialog's cancel listener and onDestroy clear it, and it is saved as a parcelable so a
     * recreated activity knows a fetch was underway.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it can still hold the instance from the earlier bind.
     */
    private AudioService audioService;
    
    private AudioCacheService cacheService;
    
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;
    
    /**
     * Runs when the playback service binds: it adopts or seeds the service playlist, restarts the
     * paused blink, and plays any deferred autoplay track, all of which need the service reference
     * first.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the result is checked for null
            // below before any playlist work.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist handover so the seek bar and buttons reflect
            // what the service already holds.
            refreshPlaybackUi();

            // A service that is paused on this playlist resumes the blinking current-time label
            // that the Paused broadcast would otherwise have started.
            if((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState pstate = audioService.getPlaybackState();
                if(pstate == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            
            if((playlist != null) && (audioService != null)) {
                Playlist trackList = audioService.getPlaylist();
                
                // An empty service gets this activity's playlist, with start index 0 and autoplay
                // off, so binding never starts playback by itself.
                if((trackList == null) || (trackList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance and gives it to the adapter, so both share one current
                    // index and order. A different playlist in the service is left untouched.
                    if(playlist.isSamePlaylist(trackList)) {
                        playlist = trackList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(trackList);
                        }
                    }
                }
                
                // Deferred autoplay runs here because playTrackAt needs the service; the explicit
                // track index wins over playFirstOnLoad, and both are cleared so the start happens
                // once.
                if(autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                }
                else if(playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }
            
            // Icons follow the stored preferences rather than the service, matching the menu
            // checks in onPrepareOptionsMenu.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
            }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its value, so null checks on it do not
            // detect a lost connection.
            serviceBound = false;
            }
        };
        
        /**
         * Binds the cache service, which several context-menu actions and PlaylistCacheTask use
         * directly when it is present and reach by service intents otherwise.
         */
        private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // The current file is set to audio_cache.dat first, then the per-activity file name
            // Audio437402_cache.dat goes to mergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio437402_cache.dat");
            }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The holder is dropped together with the connection.
            cacheStatusHolder = null;
            }
        };
    
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current-time label; blinkState starts false, so the first tick hides
	 * it, the second shows it, and so on until stopTitleBlinking stops the timer and forces it
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    
    /**
     * Redraws the seek bar and elapsed time, then re-posts itself after 1000 ms while the service
     * reports playing; the loop ends when playback stops or when onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    }
                }
            }
        };
    
    /**
     * Switches for the per-track context menu and the toolbar share action; they gate both the
     * items added in onCreateItemContextMenu and the handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Up navigation depends on the static helper finding the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Builds the screen: inflates the controls, wires listeners, restores saved dialog and spinner
     * state, and then either builds the playlist at once or hands loading to the playlist manager,
     * whose broadcasts finish the job later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio437402_activity_title);
        
        // The stub is replaced by the music_controls layout; an inflated id of -1 leaves the
        // inflated view with the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility repeatedly; the other buttons only need a listener.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }
        
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }
        
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        
        ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }
        
        // Later code calls playlistView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        
        if(accentColor == -1) {
            accentColor = AppNameResolver.resolveId(this);
        }
        
        // true while track info is shown or still being fetched
        boolean trackInfoActive;
        
        // Restored state is read before the playlist is requested, because whether track info was
        // active changes the max age passed to loadSavedPlaylist below.
        if(savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The key LastBad7Html matches the one onSaveInstanceState writes, so the value
            // survives recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as active track info even when the dialog
            // itself was not showing.
            if(pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown immediately, before the service reconnects.
            if(statusText != null) {
                setTrackTitleText(statusText);
            }
            
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }
        
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra, so recreating the activity does not start
        // the same track again.
        if((intent != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        playFirstOnLoad = false;
        
        // While the manager is not already loading, an expandable playlist is requested from the
        // saved file, and a plain one is built synchronously from the resource arrays.
        if(!Audio437402_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437402_track_types, R.array.Audio437402_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, 24 hours, in the normal case and 0 when track info
                // was showing or being fetched.
                loadSavedPlaylist((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);
            }
            else {
                // The built playlist carries the stored shuffle and repeat modes and uses the
                // class name as its id, and refreshPlaylistView attaches it to the list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio437402/playlist_862328_245788_437402";
                Playlist.PlaylistExpander expander = builder.fromResources(
                    this, 
                    R.array.Audio437402_track_files, 
                    R.array.Audio437402_track_titles, 
                    R.array.Audio437402_track_descriptions, 
                    R.array.Audio437402_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // When the manager is already loading, no new request is made; a fresh start
            // recomputes expandability, a recreated one keeps the restored flag, and a running
            // expansion gets its spinner back.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio437402_track_types, R.array.Audio437402_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio437402_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the icon colours from the toolbar theme.
        applyToolbarTheme(-1);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Binds the services once per start, registers the three receivers, and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested keeps a second onStart from binding again before the first
        // connection callback arrives.
        if(!serviceBound) {
            if(!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
                // The same intent action is used for binding here and for the player type extra
                // that later play intents send.
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                // The cache service is bound with the player and unbound with it in onStop.
                bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        // Receivers are created only when the field is null, which after onStop is always the
        // case.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // audioService may still hold the instance from an earlier bind at this point, so this
        // refresh can show its state before the new connection arrives.
        refreshPlaybackUi();
    }
    
    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already
     * saving, cancels the cache task, unbinds both services, unregisters the receivers and resets
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if(playlistExpandable) {
            if(!Audio437402_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        
        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        
        if(serviceBound) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            // Resetting the request flag lets the next onStart bind again.
            serviceBindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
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
        
        // Nulling trackTitleView makes the next refreshPlaybackUi reload the now-playing title,
        // and nulling seekBar ends the progressUpdater loop at its null check.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshSpinner();
    }
    
    /**
     * Checks the shuffle and repeat radio items from the stored preferences each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            MenuItem subMenuItem = null;
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(id);
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            MenuItem subMenuItem = null;
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // Starts at the off item, so OFF and any unlisted mode check it.
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and starts a
     * spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconResId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconResId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept in a field only when refresh is allowed; startRefreshSpinner
        // needs it, and a pending spin request is honoured here.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        boolean superResult = false;
        return super.onCreateOptionsMenu(inflater, menu, superResult);
    }
    
    /**
     * SHUFFLE keeps the current drawable with the primary tint; SEQUENTIAL and any other mode
     * reset the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one drawable in the primary tint; ALL_TRACKS shows the repeat
     * drawable and ends with the primary tint from the filter after the if; OFF takes the
     * secondary tint and breaks out before that filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            switch(repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                	repeatIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                case OFF:
                default:
                    int color = 0;
                    if(repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                        color = primaryIconColor;
                        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    } else {
                        color = secondaryIconColor;
                        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                	repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the shuffle mode to this activity's playlist and to the service's playlist, then
     * updates the icon, stores the mode name under PLAYLIST_MODE and shows the toast text when it
     * is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist trackList = (audioService != null) ? audioService.getPlaylist() : null;
            if(trackList != null) {
            trackList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled when there is no local playlist or when
                // hasSameOrder reports a different order, so a list already shuffled above through
                // the same instance is checked before a second shuffle.
                if(playlist != null ? !trackList.hasSameOrder(playlist) : true) {
                    trackList.shuffle();
                }
            }
        }
        
        updateShuffleIcon(shuffleMode);
        
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleModeSetting sees the new mode on the
                // next call.
                editor.commit();
            }
        }
        
        if((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon, stores the
     * name under REPEAT_MODE, and shows the toast text when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIcon(repeatMode);
        
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    /**
     * Items this method marks handled return true; the rest, including both shuffle items, go to
     * the base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch(item.getItemId()) {
            
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            // Repeat items count as handled only when a playlist exists; without one the mode is
            // not changed and the base class gets the item.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
                
            // Stopping is sent as a start intent carrying the service's stop action, which works
            // whether or not the activity is bound.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
                
            // Saves the scroll position and state before asking the manager to rebuild the
            // playlist; the spinner then runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            // The share text prefers the service's now-playing text plus the current item's uri
            // when shareable, then the local current item via buildNowPlayingText, and falls back
            // to the app name.
            case R.id.share: {
                String currentText = "";
                if((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0) {
                        // A title equal to the no_track string is not shared as a song.
                        if(!title.equals(getString(R.string.no_track))) {
                            currentText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(currentItem.isShareable()) {
                            if(currentText.length() > 0) {
                                currentText = currentText + " ";
                            }
                            currentText = currentText + currentItem.uri;
                        }
                    }
                }
                else {
                    if(playlist != null) {
                        if(playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            currentText = buildNowPlayingText(currentItem);
                        }
                    }
                }
                // Empty text means nothing usable was found, so the app name is shared instead.
                if(currentText.length() == 0) {
                    currentText = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Request 50 returns from the system write-settings screen. If writing is now allowed and a
     * set-as request is pending, it continues to the storage-permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
        if(requestCode == 50) {
            if(canWriteSystemSettings()) {
                if((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    requestStorageThenSetAs(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Stores the list position and playback state on each pause, then marks that no configuration
     * change is being retained.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaybackState();
        
        retainingConfig = false;
    }
    
    /**
     * On a restart an expandable playlist follows the manager status: EXPANDED expands again,
     * SAVED reloads the file with a 24-hour max age, and other statuses leave the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if(playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Audio437402_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Writes the keys that onCreate reads back; the scroll offset is taken from the live dialog
     * only while it is showing, otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Marks that a configuration change is in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * -1 means no swatch colour, which leaves the controls' background as it was; the icons are
     * recoloured in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int selectedColor, int selectedMode) {
        if(selectedColor != -1) {
            toolbarColor = selectedColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(selectedMode);
    }
    
    /**
     * Resolves the primary tint from the toolbar theme when given -1, or uses the given colour,
     * derives the secondary tint from it, and applies both to the controls and time labels.
     */
    private void applyToolbarTheme(int color) {
        if(color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the theme defines no toolbar_theme, so the primary colour
            // keeps its previous value.
            if(themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
                primaryIconColor = color;
            }
        }
        else {
            primaryIconColor = color;
        }
        
        // Without a toolbar theme the secondary tint equals the primary one.
        secondaryIconColor = primaryIconColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), primaryIconColor);
        }
        
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }
    
    /**
     * Cancels a running info fetch and stops the blink timer before the activity goes, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Loads the banner again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }
    
    /**
     * Marks the track current, looks it up through the adapter, and asks the service to play it by
     * index; nothing is sent when the adapter yields no item or the service reference is null.
     */
    private void playTrackAt(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if(adapter != null) {
            currentItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if(currentItem != null) {
            if(audioService != null) {
                // The service receives this playlist before the play intent so the index refers to
                // the same list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling the cached title view makes the next refresh reload the now-playing
                // text.
                trackTitleView = null;
                // When the connection was lost but a service reference remains, the play intent is
                // also used to bind again; the connection callback then refreshes the UI.
                if(!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    
    /**
     * The item id carries the track position from onCreateItemContextMenu and the group id picks
     * the action; -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        
        // group 6: track info
        if(groupId == 6) {
            // The item is stored and progress dialog 3 opened; onPrepareDialog then starts the
            // fetch. True is returned even without a playlist.
            if(playlist != null) {
                AudioItem itemToView = playlist.getItem(position);
                if(itemToView != null) {
                    itemToView.type.isLiveStream();
                    pendingTrackInfoItem = itemToView;
                    showDialog(3);
                }
            }
            return true;
        }
        
        Intent intent = null;
        // Groups 1 to 3 set the track as ringtone, notification or alarm sound, going through the
        // write-settings screen first when that access is missing. A disabled group falls to the
        // final return true.
        switch(groupId) {
            case 1:
                if(ringtoneMenuEnabled) {
                    if(canWriteSystemSettings()) {
                        requestStorageThenSetAs(1, position);
                    }
                    else {
                        requestWriteSettingsThenSetAs(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSystemSettings()) {
                        requestStorageThenSetAs(2, position);
                    }
                    else {
                        requestWriteSettingsThenSetAs(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSystemSettings()) {
                        requestStorageThenSetAs(3, position);
                    }
                    else {
                        requestWriteSettingsThenSetAs(3, position);
                    }
                    return true;
                }
                break;
            // Shares the chosen track's text, with the app name when the built text is empty;
            // error toasts cover a missing item or playlist.
            case 4:
                if(shareMenuEnabled) {
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if(currentItem != null) {
                            String nowPlayingText = buildNowPlayingText(currentItem);
                            if(nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // download the item and play it when done
                if(playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(position);
                    if((itemToDownload != null) && itemToDownload.isCacheable() && !itemToDownload.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // PendingIntents built from otherwise equal intents stay separate instead
                        // of matching one another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = itemToDownload.title;
                        
                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            String playlistId = currentPlaylist.id;
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", playlistId);
                        }
                        String actionPrefix = Audio437402_PlaylistManager.actionPrefix();
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                        if(itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", itemTitle);
                        }
                        String filename = "Audio437402_playlist.json";
                        Intent loadIntent = Audio437402_PlaylistManager.createLoadIntent(this, filename);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay and the play PendingIntent is started on the
                            // application context.
                            if(cacheService != null) {
                                cacheService.download(itemToDownload.uri, false, true, playPendingIntent);
                            }
                            else {
                                intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // download the item without playing it
                if(playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(position);
                    if((itemToDownload != null) && itemToDownload.isCacheable() && !itemToDownload.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(itemToDownload.uri);
                            return true;
                        }
                        intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", itemToDownload.uri);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the group falls to the
                // final return true.
                if((playlist != null) && (cacheService != null)) {
                    AudioItem itemToCancel = playlist.getItem(position);
                    if(itemToCancel != null) {
                        cacheService.cancelDownload(itemToCancel.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track; other rows fall to the final return true.
                if((audioService != null) && 
                   (playlist != null) &&
                   playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if((audioService != null) && 
                   (playlist != null) &&
                   playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // rewind the track to its start
                if((audioService != null) && 
                   (playlist != null)) {
                    // On the current track of the service's list the service seeks to 0 and the
                    // stored progress is cleared; on other tracks only the cache service's stored
                    // progress is reset. The list is redrawn so the reset shows.
                    boolean progressReset = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    if(progressReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is not bound.
                if(playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(position);
                    if(itemToDelete != null) {
                        if(cacheService != null) {
                            cacheService.deleteCachedFile(itemToDelete.uri);
                            return true;
                        }
                        intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", itemToDelete.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Handles the control bar buttons; transport actions go to the service as start intents, and
     * prev and next move only the local index when the service holds another playlist.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        
        int controlId = view.getId();
        if(controlId == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the play request uses index 0; otherwise it uses the
                // playlist's current index.
                int initialTrackIndex = 0;
                    if(playlist != null) {
                        initialTrackIndex = playlist.getCurrentIndex();
                    }
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", initialTrackIndex);
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(controlId == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(controlId == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(controlId == R.id.prev) {
            // When the service plays this playlist it steps tracks itself; otherwise only the
            // local current index moves and the list is redrawn to show the new selection.
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(controlId == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(controlId == R.id.indicator_shuffle) {
            // The toggle reads the stored setting, not the playlist field, so it matches the menu
            // state.
            Playlist.ShuffleMode currentShuffleMode = getShuffleModeSetting();
            if(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(controlId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each
            // step.
            switch(currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if(position < 0) {
            return;
        }
    
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Builds a row's context menu; each item's id is the row position and its group id matches a
     * case in onContextItemSelected, so a selection knows both the action and the track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if(currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone item appears only on devices where hasPhoneRadio is true, mirroring the
            // check in setAsRingtoneOrSound.
            if(ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if(notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if(alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if(shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dialog 2 is filled from the saved track-info fields each time it is shown; dialog 3 starts
     * the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch(id) {
            case 2:
                if(showingTrackInfo) {
                    if(trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if(textView != null) {
                            String title;
                            // An empty or missing title shows the track_has_no_title text.
                            if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            }
                            else {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }
                        
                        // Each optional section's heading, divider and text are shown or hidden
                        // together, so an empty artist, album, year, shoutcast or description
                        // leaves no bare heading.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if(heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if(heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if(heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if(heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if(heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling now would be clamped to the old content
                                // height.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if(heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if(line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                            	textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem descriptionItem = pendingTrackInfoItem;
                if(descriptionItem != null) {
                    // A live stream whose uri differs from lastBadHtml starts a metadata fetch;
                    // the last failing uri is shown at once with empty metadata instead of being
                    // fetched again.
                    if(descriptionItem.type.isLiveStream()) {
                        if(isDifferentFromLastHtml(descriptionItem.uri)) {
                            pendingTrackInfoItem = descriptionItem;
                            // The listener also keeps a failing uri in lastBadHtml.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio437402MetadataListener(this, descriptionItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { descriptionItem.uri });
                            break;
                        }
                        showTrackInfo(descriptionItem, TrackMetadata.empty());
                        break;
                    }
                    
                    pendingTrackInfoItem = descriptionItem;
                    // Shows the item with the artist, album and year from its tags.
                    TrackInfoCallback infoListener = new Audio437402TrackInfoCallback(this, descriptionItem);
                    // Asset tracks are read from a file descriptor in the app's assets; other
                    // tracks go to StreamInfoTask by uri.
                    if(descriptionItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = descriptionItem.uri;
                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            // A playlist folder prefixes the uri: folder "music" with uri "a.mp3"
                            // opens "music/a.mp3"; a null or empty folder keeps the uri as is.
                            if(playlistFolder != null && "".equals(playlistFolder) == false) {
                                uri = playlistFolder + "/" + uri;
                            }
                            AssetFileDescriptor infoFile = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { infoFile });
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null) {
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
                    
                    StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] { descriptionItem.uri });
                    break;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed after the current call returns.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }
    
    /**
     * Dialog 2 shows the inflated track-info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; dialog 3 is the progress dialog that cancels the fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo so a recreated activity
                            // does not restore the dialog.
                            showingTrackInfo = false;
                        }
                    });
                
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
                
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling only cleans up when a task is running.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
                return progressDialog;
            }
            
            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * Builds the "listening to" text: the title, then album, artist and year joined by commas in
     * parentheses, then the uri when shareable. Title "Song", album "X", year "1999" and no artist
     * give "Song (X, 1999)".
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        
        if(currentItem != null) {
            String title = currentItem.title;
            if(title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else {
                        if(hasArtist) {
                            title = title + artist;
                            if(hasYear) {
                                title = title + ", " + year;
                            }
                        }
                        else {
                            if(hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                
                boolean isUrl = currentItem.isShareable();
                if(isUrl) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + currentItem.uri;
                }
                
                nowPlayingText = title;
            }
            else {
                // Without a title the uri is used; with neither, or a null item, the format
                // receives an empty string.
                String uri = currentItem.uri;
                if((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, nowPlayingText);
    }
    
    /**
     * True only for a non-null uri that differs from lastBadHtml; null returns false, as does a
     * uri equal to the last failing one.
     */
    private boolean isDifferentFromLastHtml(String html) {
        if(html != null) {
            if(!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when the cache service is bound and the named file exists at its cache path; an empty
     * or null name is false.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getCachePath(fileName)).exists();
    }
    
    /**
     * Clears the fetch state at once and posts the UI work to the main thread, where it closes the
     * progress dialog, fills the track-info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if(handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        // Empty metadata is detected by reference comparison with
                        // TrackMetadata.empty(); in that case only the title and description are
                        // shown.
                        if((metadata != null) && (metadata != TrackMetadata.empty())) {
                            final String lineSep = System.getProperty("line.separator");
                            
                            // A song title from the stream is appended after a blank line under
                            // the item title.
                            if(metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Any non-zero online value reads as online; the shoutcast section is
                            // five lines: status, current and unique listeners, peak, max and
                            // bitrate.
                            String status = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                            String listeners = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                            String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                            String max = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                            trackInfoShoutcast =
                                status + lineSep +
                                listeners + lineSep +
                                peak + lineSep +
                                max + lineSep +
                                bitrate;
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are blank for this path, so onPrepareDialog hides
                        // those sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        
                        // A fresh info display starts at the top, unlike a restored one.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        
                        isDifferentFromLastHtml(item.uri);
                    }
                });
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Reads REPEAT_MODE with OFF as the default; Enum.valueOf throws IllegalArgumentException for
     * a stored name that is no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // valueOf never returns null, so this fallback chain runs only when getAppPreferences
        // returns null.
        if(repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same pattern as getRepeatModeSetting, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if(shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Shuffle and repeat settings live in this named preferences file rather than in the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences preferences = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", 0 /*MODE_PRIVATE*/);
        return preferences;
    }
    
    /**
     * The current playlist is placed in the manager's static slot before the SAVE intent starts,
     * with the JSON file name as an extra.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.action.SAVE", null, this, Audio437402_PlaylistManager.class);
        String filename = "Audio437402_playlist.json";
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        Audio437402_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Stores the first fully visible row, the playback state name and the current track in this
     * activity's own preferences; refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if(playlistLayoutManager != null) {
            int firstVisibleItem = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0.
            if(firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
        
            SharedPreferences playbackPreferences = getPreferences(Context.MODE_PRIVATE);
            if(playbackPreferences != null) {
                SharedPreferences.Editor editor = playbackPreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * No result is returned here; PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.action.LOAD", null, this, Audio437402_PlaylistManager.class);
        
        String filename = "Audio437402_playlist.json";
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Places a playlist built with the current modes and class-name id in the manager's static
     * slot, then sends the resource array ids, the file name and SAVE_AFTER_EXPANDING so the
     * manager can expand and save it.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437402_PlaylistManager.class);
        
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio437402/playlist_862328_245788_437402";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleModeSetting();
        playlistExpander.repeatMode = getRepeatModeSetting();
        playlistExpander.playlistId = getClass().getName();
        
        Audio437402_PlaylistManager.setLastPlaylist(playlistExpander.build());
        
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437402_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437402_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437402_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437402_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437402_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshSpinner();
    }
    
    /**
     * Creates the adapter on the first call and swaps the playlist in later, restores the saved
     * scroll position, then starts a deferred autoplay when the service is idle.
     */
    private void refreshPlaylistView() {
        if(playlistView == null) return;

        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437402));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if(playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if((playlist != null) && (audioService != null)) {
            if(autoPlayTrackIndex >= 0) {
                boolean sameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist;
                // paused on this one, nothing is restarted, but the request is still cleared.
                if(audioService.isStopped() || (audioService.isPaused() && !sameTrackList)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if(playFirstOnLoad) {
                boolean sameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameTrackList)) {
                    playTrackAt(0);
                }
            }
            else {
                // With no autoplay pending there is nothing to clear.
                return;
            }
            playFirstOnLoad = false;
        }
    }
    
    /**
     * True when the service holds this playlist, whatever its playback state; false without a
     * service or playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if((audioService != null) && (playlist != null)) {
            Playlist trackList = audioService.getPlaylist();
            if(playlist.isSamePlaylist(trackList)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Before API 23 no runtime check exists, so writing counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    
    /**
     * Stores the pending request, then explains why system settings access is needed; OK opens the
     * system screen for this package with request code 50, handled in onActivityResult, and cancel
     * clears the request.
     */
    private void requestWriteSettingsThenSetAs(int setting, int trackIndex) {
        pendingRequestCode = setting;
        pendingRequestArg = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
        	new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                            startActivityForResult(intent, 50);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                    }
                }
            },
            
            new DialogInterface.OnCancelListener() {
            	@Override
            	public final void onCancel(DialogInterface dialog) {
                	pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            }
        );
    }
    
    /**
     * With storage permission already granted the track is set at once and the request cleared.
     * Otherwise the permission is requested with the setting (1 to 3) as the request code, after a
     * rationale dialog when the system asks for one.
     */
    private void requestStorageThenSetAs(int setting, int trackIndex) {
        pendingRequestCode = setting;
        pendingRequestArg = trackIndex;
    	if(ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            	PackageManager.PERMISSION_GRANTED) {
            switch(setting) {
            	case 1:
                	setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                	break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
        else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(
            	this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                	new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio437402.this, 
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                    
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, setting);
            }
        }
    }
    
    /**
     * Codes 1 to 3 carry out the pending set-as request when the grant succeeded; an empty result
     * array leaves it undone. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if((grantResults.length > 0) &&
                   (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if((grantResults.length > 0) &&
                   (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if((grantResults.length > 0) &&
                   (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }
    
    /**
     * One listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showPermissionRationale(String messageText,
                                         DialogInterface.OnClickListener buttonListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(messageText)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    
    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getSetAsLabel(int setting) {
        String setAsLabel;
        switch(setting) {
            case RingtoneManager.TYPE_RINGTONE: setAsLabel = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: setAsLabel = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: setAsLabel = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + setting);
        }
        
        return setAsLabel;
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for ringtones, that a phone radio exists; then SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int setting) {
        String storageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(storageState)) {
            if(playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(currentItem != null) {
                    if(!currentItem.type.isLiveStream()) {
                        if(!hasPhoneRadio()) {
                            if(setting == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", currentItem);
                        String playlistFolder = playlist.folder;
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", setting);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getSetAsLabel(setting)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSetAsLabel(setting)), Toast.LENGTH_LONG).show();

        }
    }
    
    /**
     * Exactly one of play and pause is visible; pause shows only when show is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean isPlaying = show && isPlayingThisPlaylist();
        
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if((text != null) && (text.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private Toast toast = null;
    
    /**
     * Looks up the seek bar again each call and either resets the controls to the no-track state
     * or fills them from the service, then attaches the seek listener and updates the buttons.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            // Without a service, or when it holds another playlist, everything shows 0:00 and
            // no_track and the list is redrawn.
            if((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            seekBar.setEnabled(true);
            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // An existing title is kept unless the view was just reset, no title was set, or
                // it is the no_track text.
                if(trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
                }
                
                int pos = audioService.getPosition();
                String posString = "0:00";
                if(pos != -1) {
                    seekBar.setProgress(pos);
                    posString = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(posString);
                
                int duration = audioService.getDuration();
                String durationString = "0:00";
                if(duration != -1) {
                    durationString = TimeFormatter.format(duration);
                }
                setTotalTimeText(durationString);
                
                // The progress loop is started only while the service is playing.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the thumb either way.
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                }
            );

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void setTrackTitleText(String text) {
        // statusText is stored before the view lookup so the text survives even while the layout
        // lacks the title view.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Does nothing until the current-time view has been looked up; afterwards it stops the timer
     * and leaves the label visible.
     */
    private void stopTitleBlinking() {
        if((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
            }
        else {
            refreshSpinning = true;
        }
    }
    
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        refreshSpinning = false;
    }
    
    /**
     * Updates the controls from playback service broadcasts; every broadcast is ignored while the
     * service is absent or holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if(!isPlayingThisPlaylist()) {
                return;
            }
            
            if("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // On stop the position resets and the title is cleared, unless it already
                    // shows no_track.
                    case Stopped: {
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlinking();
                        if(statusText != null) {
                            if(!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                    }
                    break;
                        
                    case Preparing: {
                        if(audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }
                        // The pause button appears while preparing, before audio starts.
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                        
                    case Playing: {
                        // A full refresh restarts the progress loop for the new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                    }
                    break;
                        
                    case Paused: {
                        // Pausing blinks the current-time label until playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                        
                    default:
                        break;
                }
                // The list is redrawn after each state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);                    
                }
            }
            else if("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped and the title was blanked keeps it blank.
                if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && 
                       (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if(!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Reacts to the playlist manager: installs loaded or expanded playlists, expands from
     * resources when loading fails, and stops the spinner on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow the new playlist is decided before the field
                // is replaced: yes when the service has no list or its list matches the old one.
                boolean sameTrackList = false;
                if(audioService != null) {
                    Playlist trackList = audioService.getPlaylist();
                    if((trackList == null) || trackList.isSamePlaylist(playlist)) {
                        sameTrackList = true;
                    }
                }
                Playlist.RepeatMode repMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                
                Playlist newPlaylist = Audio437402_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shuffleMode;
                    expandedPlaylistReplace(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // A loaded playlist is saved back to file; the expanded branch leaves saving
                    // to the manager through SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();
                    // sameTrackList is true only when audioService was non-null.
                    if(sameTrackList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    
                    if((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState pstate = audioService.getPlaybackState();
                        if(pstate == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    }
            }
            else if("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylistFromResources();
            }
            else if("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameTrackList = false;
                if(audioService != null) {
                    Playlist trackList = audioService.getPlaylist();
                    if((trackList == null) || trackList.isSamePlaylist(playlist)) {
                        sameTrackList = true;
                    }
                }
                Playlist.RepeatMode repMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                
                Playlist newPlaylist = Audio437402_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shuffleMode;
                    expandedPlaylistReplace(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    if(sameTrackList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if("com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error needs action here, stopping the spinner; loading and
                    // saving errors are ignored.
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        
                        case ERROR_LOADING:
                            break;
                        
                        case ERROR_SAVING:
                            break;
                        
                        default:
                            break;
                    }
                }
            }
        }
        
        // hands the new playlist to the service, keeping its current track where possible
        private void expandedPlaylistReplace(Playlist expandedList) {
            // Called after the playlist field already holds expandedList. A service list equal to
            // it only copies the playback state; a different list that isSamePlaylist does not
            // match returns without any handover; otherwise the current track is found again, as
            // below.
            if((audioService != null) && (expandedList != null)) {
                Playlist trackList = audioService.getPlaylist();

                if(trackList != null) {
                    Playlist.prepare();

                    if(!trackList.isEqualTo(playlist)) {
                        if(!trackList.isSamePlaylist(expandedList)) {
                            return;
                        }
                        
                        // The service's index is kept when its item matches the playing item;
                        // otherwise the new list is searched by item, then by uri. A track at
                        // index 3 that sits at index 5 in the new list becomes current at 5.
                        int index = trackList.getCurrentIndex();
                        if((index == -1) || 
                           !AudioItem.areSame(trackList.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if(currentItem != null) {
                                index = expandedList.indexOf(currentItem);
                                if(index == -1) {
                                    index = expandedList.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }

                        if(expandedList.isValidIndex(index)) {
                            expandedList.setCurrentIndex(index);
                        }
                    }

                    // The new list takes the service's playback state before it replaces the
                    // service's list.
                    expandedList.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(expandedList);
                audioService.startIndex = 0;
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437402_activity_title);
    }
    
    /**
     * Reconciles the cache service's records with the files on disk and with current playback, off
     * the main thread; the activity field must be set before execution because doInBackground uses
     * it without a null check.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio437402 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            
            // Without a bound cache service nothing changes and false is returned.
            if((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            
                if(activity.audioService != null) {
                    boolean playingListIsSelected = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used so no row
                    // counts as the current item.
                    AudioItem currentItem = playingListIsSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int cacheSize = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < cacheSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String currentUrl = item.uri;
                            boolean currentIsSelected = item.isSameAs(currentItem);
                            if(activity.cacheService.hasItem(currentUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(currentUrl);
                                if(cacheItem.downloaded) {
                                    // A record flagged downloaded loses its flag when caching is
                                    // off or its file is missing: with caching disabled the flag
                                    // clears even if the file exists.
                                    if(!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(currentUrl, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(currentUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start downloading only with auto-download on and
                                // a cacheable, non-live item; PLAYING or STREAMING records for
                                // rows that are not current are marked STOPPED.
                                if(autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if(((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!playingListIsSelected || !currentIsSelected)) {
                                    activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            
                            // The current row is marked STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves it unchanged.
                            if(playingListIsSelected && currentIsSelected) {
                                AudioCacheService service;
                                CacheItem.CacheState cacheState;
                                
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                
                                service.setItemStatus(currentUrl, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flag and state are
                    // reconciled; rows already consistent are skipped and do not count as a
                    // change.
                    int cacheSize = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < cacheSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String currentUrl = item.uri;
                            
                            if(activity.cacheService.hasItem(currentUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(currentUrl);
                                
                                if(cacheItem.downloaded) {
                                    if(cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(currentUrl, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(currentUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            
            return Boolean.valueOf(changed);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean flag = (Boolean)result;
            if(!isCancelled() && flag && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
}
