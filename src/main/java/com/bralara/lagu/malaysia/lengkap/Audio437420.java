/*
 * Shows a track list with a playback control bar, playing through a bound AudioService and
 * downloading through a bound AudioCacheService. The list is built at once from track resource
 * arrays or, when expandable, loaded or expanded by Audio437420_PlaylistManager, whose results
 * arrive as local broadcasts. onStart binds both services unless already bound and registers three
 * receivers, and onStop releases them. Binding completes asynchronously, so most methods test the
 * service fields for null. Shuffle and repeat modes persist in a named preferences file and are
 * copied onto both this playlist and the service's, and context menu group ids route the row
 * actions.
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

// Audio playlist activity with playback controls
public class Audio437420 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean debugEnabled = true;

   /**
    * Static, so one checker serves every instance of this activity; isParentReachable passes it
    * the activity and the key "material" each time it is asked.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // Saved instance state keys (for savedInstanceBundle)
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   /**
    * Only these four keys are named constants; the track info keys such as "ShowingTrackInfo",
    * "GettingTrackInfo" and "TrackInfoScrollY" are inline literals in both onSaveInstanceState and
    * onCreate, so a renamed key must change in both places or the value reads back as null, false
    * or 0.
    */
   private static final String LAST_BAD7_HTML = "LastBad7Html";
   private static final String STATUS_TEXT = "StatusText";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   // Toolbar color
   private int toolbarColor;

   // Text currently shown as the track title
   private String statusText;

   // Audio service components
   private AudioService audioService;
   /**
    * Non-null while registered with localBroadcastManager: onStart creates and registers it only
    * when it is null, and onStop unregisters it and sets it back to null, so repeated start and
    * stop cycles do not register it twice.
    */
   private AudioServiceReceiver audioServiceReceiver;

   // Audio cache components
   private boolean cacheBound;
   /**
    * Set from the binder in cacheConnection and cleared in onStop. While it is null, most context
    * menu cache actions fall back to sending intents to AudioCacheService; cancelling a download
    * and resetting stored progress need the bound object.
    */
   private AudioCacheService audioCacheService;

   // Receivers
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Obtained in onCreate before onStart registers the receivers; every registration here uses
    * this in-process manager, so the receivers only see broadcasts sent through
    * LocalBroadcastManager.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Cancelled and cleared in onStop; its loop checks isCancelled() before each item, and
    * onPostExecute skips the adapter refresh once it has been cancelled.
    */
   private CacheSyncTask cacheSyncTask;

   // Track info dialog state
   private View trackInfoView;
   /**
    * Vertical scroll of the track info dialog: captured in onSaveInstanceState, restored from the
    * bundle with a default of 0, applied by a posted scrollTo in onPrepareDialog, and reset to 0
    * whenever showTrackInfo displays fresh info.
    */
   int trackInfoScrollY;
   /**
    * The six trackInfo strings are the dialog's content: fillTrackInfo writes them,
    * onSaveInstanceState and onCreate carry them across a restart, and onPrepareDialog hides any
    * artist, album, year, stream or description section whose string is null or empty.
    * fillTrackInfo sets artist, album and year to empty strings.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. Set before showDialog(3), read by onPrepareDialog to choose
    * the fetch task, cleared by showTrackInfo, by cancelling the progress dialog or in onDestroy,
    * and saved as the "GettingTrackInfo" parcelable so onCreate knows a fetch was under way.
    */
   AudioItem pendingItem;
   /**
    * The running fetch task for pendingItem; cancelled with interruption allowed when the progress
    * dialog is cancelled and in onDestroy.
    */
   TrackInfoTask pendingTask;
   /**
    * URI compared by hasNewHtml: when a live stream's URI equals it, onPrepareDialog skips the
    * metadata fetch and shows empty metadata at once. Declared volatile so a write from another
    * thread is visible on the main thread; it is also kept in the instance state bundle.
    */
   volatile String lastBad7Html;

   // Is our playlist expandable? (otherwise we just use the static track_xxx arrays for the playlist)
   private boolean playlistExpandable;

   // Should we autoplay the first track once the playlist is ready?
   private boolean autoPlayPending;

   private boolean activityPaused;

   // List items
   protected RecyclerView recyclerView;
   /**
    * Kept so savePlaylistState can read the first completely visible row and refreshAdapter can
    * scroll back to the saved "listIndex".
    */
   protected LinearLayoutManager layoutManager;

   // The refresh menu item
   private MenuItem refreshMenuItem;

   // True if the refresh animation should start as soon as the refresh menu item is available
   private boolean refreshAnimating;

   // True if the refresh action should be shown in the options menu
   private boolean needRefreshAction;

   /**
    * True while dialog 2 is meant to be on screen: set by showTrackInfo's posted runnable, cleared
    * by the dialog's OK button or cancel, and saved so onCreate passes a max age of 0 to
    * requestPlaylistLoad after a restart with the dialog open.
    */
   boolean showingTrackInfo;

   /**
    * The list the adapter shows. onCreate builds it directly from resources when not expandable;
    * otherwise it arrives from Audio437420_PlaylistManager through PlaylistManagerReceiver.
    * onServiceConnected may swap in the service's own instance when isSamePlaylist matches, so
    * this field and the service can hold one object.
    */
   private Playlist playlist;
   private CacheServiceHolder cacheState;

   // Playback user interface components
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * 0xFFFFFFFF is the int value -1, so the defaultColor == -1 test in onCreate holds on every
    * creation and replaces it with AppNameResolver.resolveId(this); the result is later passed to
    * AppNameResolver.getAppName for fallback share text.
    */
   int defaultColor = 0xFFFFFFFF;

   // Permission management
   private int pendingRequestCode = -1;
   /**
    * Ringtone request parked while a permission screen or dialog is open: pendingRequestCode holds
    * the context menu group (1 ringtone, 2 notification, 3 alarm) and pendingPermissionType holds
    * the track index. Both are -1 when nothing is pending and are reset once a request is
    * completed, refused or cancelled.
    */
   private int pendingPermissionType = -1;

   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Reused by showToast, so a quick series of mode changes updates one Toast object rather than
    * creating a new one each time.
    */
   private Toast toast = null;

   // Playback user interface colors
   private int activeColor = 0xDFFFFFFF;
   /**
    * Tints for the control bar. Both start at 0xDFFFFFFF and are recomputed by applyToolbarColor;
    * the shuffle and repeat indicators use inactiveColor when their mode is off and activeColor
    * when it is on.
    */
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * audioBindRequested is set before the bind completes, so a second onStart before the
    * connection callback does not bind again; onStop clears both flags only if the bind had
    * completed, and onServiceDisconnected clears only audioBound.
    */
   private boolean audioBound = false;
   private boolean audioBindRequested = false;

   // Configuration
   private boolean ringtoneEnabled = true;
   /**
    * Feature switches read by onCreateItemContextMenu and onContextItemSelected, each gating one
    * context menu entry and its handler; shareInMenu instead decides whether the share action sits
    * on the toolbar or is removed from the options menu.
    */
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInMenu = true;

   // Blinker state
   private boolean blinkVisible = false;

   /**
    * Created with the activity, so its runnables run on the main thread; used to defer dialog
    * changes out of onPrepareDialog and out of showTrackInfo's callers.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation captured in onCreate; -1 until then or when no display is returned.
    */
   private int lastRotation = -1;

   // Which track (if any) should we autoplay once the service is connected?
   private int autoPlayTrack = -1;

   /**
    * Binding callback for AudioService. On connect it caches the service, refreshes the controls,
    * then reconciles playlists with the service before running any pending autoplay, and finally
    * redraws the mode indicators.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder holds a reference to the service rather than being the service; the steps
         // below test audioService for null before use.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         audioBound = true;

         // Refresh UI from the service
         refreshPlaybackUi();

         // A paused track from this playlist makes the current time blink, as AudioServiceReceiver
         // does on a Paused state change.
         if (audioService != null && isPlayingCurrentPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // If the playlist is ready, adapt the audio service for use in the context of this playlist
         if (playlist != null && audioService != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            // A null or empty service playlist counts as none and is replaced with ours; a
            // different non-empty one is left alone, so the service keeps playing its own list.
            if (playingPlaylist != null && playingPlaylist.size() != 0) {
               // Adopting the service's object means later reads of playlist see the very object
               // the service uses, and the adapter is switched to that object too.
               if (playlist.isSamePlaylist(playingPlaylist)) {
                  playlist = playingPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (audioAdapter != null) {
                     audioAdapter.setPlaylist(playingPlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // An explicit autoplay track, taken from the "AutoPlayTrack" intent extra on a fresh
            // start, wins over autoPlayPending; both are cleared after one play so a reconnect
            // does not start playback again. If playlist is still null here, autoPlayTrack is kept
            // for refreshAdapter.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Redraws the shuffle and repeat indicators from the stored modes now that the service is
         // available.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         audioBound = false;
      }
   };

   /**
    * Binding callback for AudioCacheService; cacheState is dropped on disconnect, while onStop is
    * what clears audioCacheService.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // The shared cache file name is set before mergeAndDelete is given the activity-specific
         // name; both names are fixed literals.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio437420_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheState = null;
      }
   };

   // Blinks the current time while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run()
      {
         // Does nothing until setCurrentTime has looked up currentTimeView. blinkVisible starts
         // false, so the first tick hides the time and the next shows it; INVISIBLE keeps the
         // view's space, so the control bar does not shift.
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Seek bar updater: each run copies the service position to the bar and time label, then
    * reposts itself 1000 ms later only while the service reports isPlaying, so it stops by itself
    * on pause, on stop, or once onStop has set seekBar to null.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run()
      {
         if (audioService != null) {
            if (seekBar != null) {
               int seekPosition = audioService.getPosition();

               // -1 means no position is available; the label then shows 0:00, while -1 is still
               // passed to setProgress.
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.format(seekPosition));
               }
               else {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Analytics title comes from the same string resource as the toolbar title set in onCreate.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio437420_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * Parent activity classes come from the activity_000_classes string array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Called with the palette colors. A vibrantColor of -1 leaves the control bar background
    * unchanged, while vibrantDarkColor is always passed on, and -1 there makes applyToolbarColor
    * fall back to the toolbar theme's text color.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor)
   {
      if (vibrantColor != -1) {
         this.toolbarColor = vibrantColor;

         final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
      }

      applyToolbarColor(vibrantDarkColor);
   }

   /**
    * Setup order matters: the control bar is inflated before its buttons are looked up, the
    * RecyclerView and layout manager exist before any playlist is built, and saved state is
    * restored before choosing how to get the playlist, since a restored track info dialog changes
    * the load's max age.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio437420_activity_title);

      // Inflate the player controls
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated root keeps the id from the music_controls layout
         // instead of taking the stub's id.
         viewStub.setInflatedId(-1);
         View layout = viewStub.inflate();
         if (layout == null) viewStub.setVisibility(View.GONE);
      }

      // Assign onClick listeners for the buttons
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      // Play and pause are kept in fields because updatePlayPauseButtons toggles their visibility;
      // the other buttons only need the shared onClick listener.
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // Later methods call recyclerView.getAdapter() without a null check, so the layout must
      // provide R.id.recycler.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);

      // Improves RecyclerView performance slightly
      recyclerView.setHasFixedSize(true);

      // savePlaylistState and refreshAdapter depend on this vertical layout manager to save and
      // restore the scroll position.
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultColor == -1) {
         defaultColor = AppNameResolver.resolveId(this);
      }

      // True when track info was showing or being fetched before the restart
      boolean trackInfoPending;

      // Restore any saved settings
      if (savedInstanceState != null) {
         // trackInfoPending ends true if the dialog was showing or a fetch was still running, the
         // latter shown by a saved "GettingTrackInfo" item.
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;

         lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);

         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            trackInfoPending = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null) setTrackTitle(statusText);

         // Restored so a refresh spinner running before the restart starts again once
         // onCreateOptionsMenu finds the refresh item.
         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      else {
         trackInfoPending = false;
      }

      // Read the Intent
      final Intent intent = getIntent();
      // Extras are read only on a fresh start; after a configuration change the bundle is
      // non-null, so the same intent does not autoplay its track a second time.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // When the manager is not already loading, the playlist source is chosen here; when it is,
      // the result arrives through PlaylistManagerReceiver and only the flags are set.
      if (!Audio437420_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio437420_track_types, R.array.Audio437420_track_files);

         // If we're expandable note the need for a refresh menu item and load the playlist
         if (playlistExpandable) {
            needRefreshAction = true;
            // Max age in milliseconds for the saved playlist: 86400000 (24 hours) normally, 0 when
            // track info was showing or pending, e.g. a rotation while the info dialog is open
            // sends 0.
            requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else {
            // Non-expandable: the playlist is built at once from the four track resource arrays,
            // with the stored shuffle and repeat modes and this class's fully qualified name as
            // playlistId, the same storage key and id that expandPlaylist uses.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.storageKey = "Audio437420/playlist_862328_245788_437420";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio437420_track_files,
               R.array.Audio437420_track_titles, R.array.Audio437420_track_descriptions, R.array.Audio437420_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.playlistId = getClass().getName();

            playlist = resourceExpander.build();

            // refreshAdapter attaches the new list and may start autoplay if the service is
            // already bound.
            refreshAdapter();
         }
      }
      else {
         // needRefreshAction mirrors expandability only on a fresh start; after a restart both
         // come from the bundle.
         if (savedInstanceState == null) {
            needRefreshAction =
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437420_track_types, R.array.Audio437420_track_files);
         }

         // Acknowledge that the manager is still expanding its playlist
         if (Audio437420_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Divert volume controls to music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Remember initial orientation
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // Theme-based colors until onToolbarSwatchReady supplies palette colors; -1 selects the
      // theme path.
      applyToolbarColor(-1);
   }

   /**
    * Binds both services and registers the three local receivers; onStop undoes each step, and the
    * null and flag checks here keep a repeated start from doing any of them twice.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // See what type of player is preferred
      playerType = PodcastPreferences.getPlayerType(this);

      if (!audioBound && !audioBindRequested) {
         audioBindRequested = true;

         Intent audioIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this,
            AudioService.class);
         audioIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later
         // on the main thread, after onStart has returned.
         bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
         // The cache service is bound with the player and unbound with it in onStop.
         bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         // One receiver handles all five service broadcast actions, branching on the action inside
         // AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
         filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
         filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
         filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         // Actions from Audio437420_PlaylistManager; LOADED, NOT_LOADED, EXPANDED and ERROR change
         // this activity's state, while SAVED needs no step.
         IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Runs before a new binding completes; onServiceConnected calls it again once the service is
      // connected.
      refreshPlaybackUi();
   }

   /**
    * Undoes onStart in order: the playlist is handed to the manager for saving while still
    * current, background cache work is cancelled before the cache service is unbound, then the
    * receivers are removed and cached view references dropped.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Save an expandable playlist unless the manager is already busy with it
      if (playlistExpandable && !Audio437420_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (audioBound) {
         unbindService(audioConnection);
         audioBound = false;
         audioBindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         audioCacheService = null;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Clearing these makes setTrackTitle and refreshPlaybackUi look the views up again on the
      // next start, and a null seekBar stops a pending progressUpdater run from rescheduling.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   /**
    * Because the fetch task is cancelled here and not in onStop, a track info fetch keeps running
    * while the activity is merely stopped.
    */
   @Override
   protected void onDestroy()
   {
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingItem = null;
      blinker.stop();
      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Each value written here is read back in onCreate under the same key; TrackInfoScrollY is
    * written only when the dialog is showing and its view exists, otherwise onCreate reads the
    * default 0.
    */
   @Override
   public void onSaveInstanceState(final Bundle savedInstanceBundle)
   {
      super.onSaveInstanceState(savedInstanceBundle);

      if (pendingItem != null) {
         savedInstanceBundle.putParcelable("GettingTrackInfo", pendingItem);
      }

      savedInstanceBundle.putString(LAST_BAD7_HTML, lastBad7Html);

      savedInstanceBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
         if (trackInfoScrollView != null) {
            trackInfoScrollY = trackInfoScrollView.getScrollY();
            savedInstanceBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceBundle.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceBundle.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceBundle.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceBundle.putString("TrackInfoYear", trackInfoYear);
      savedInstanceBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceBundle.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceBundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);

      savedInstanceBundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

      savedInstanceBundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      savedInstanceBundle.putString(STATUS_TEXT, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * On returning to the activity an expandable playlist is checked against the manager's status:
    * EXPANDED triggers a new expansion, SAVED reloads with a 24 hour max age, and any other status
    * does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Refresh the current playlist (fetching a new one if associated resources changed)
      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Audio437420_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            requestPlaylistLoad(86400000L);
         }
      }
   }

   /**
    * The menu resource holds share and refresh; each is kept or removed from flags, and
    * refreshMenuItem is captured here because startRefreshAnimation can only animate once the item
    * exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();

      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // Show the share item as an action
      if (shareInMenu) {
         MenuItem group = menu.findItem(R.id.share);
         if (group != null) {
            group.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // If we need the presence of the refresh action, grab the item off the menu
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         // And start the animation if it was waiting for the menu
         if (refreshAnimating) startRefreshAnimation();
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * handled stays true for items fully dealt with here; false passes the item to the superclass,
    * which covers unknown ids, repeat choices without a playlist and both shuffle choices.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      boolean handled = true;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;

      switch (menuItem.getItemId()) {
         // This item only shows the no-current-track message.
         case R.id.goto_current_track:
            Toast
               .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
               .show();
            break;

         // Stop goes through startService with the service's own stop action rather than a direct
         // call.
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
               startService(stopIntent);
            }
            break;

         // The list position is saved first, then a fresh expansion is requested; the refresh
         // spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
         case R.id.refresh:
            savePlaylistState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
            }
            else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
            }
            else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
            }
            else {
               handled = false;
            }
            break;

         case R.id.share:
         {
            // Share text with a loaded track is "listening to" plus the now playing text, then a
            // space and the URI if the item is shareable; e.g. title "Song" and shareable URI "u"
            // give the formatted string followed by " u". Without a track, the playlist's current
            // item goes through buildTrackLabel, and an empty result falls back to the app name.
            String description = "";

            boolean playbackAvailable = (audioService != null && audioService.hasTrack());
            if (playbackAvailable) {
               String trackTitle = audioService.getNowPlayingText();
               // The no_track placeholder is skipped like an empty title.
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  description = getString(R.string.listening_to, trackTitle);
               }

               AudioItem item = audioService.getCurrentItem();
               if (item != null && item.isShareable()) {
                  if (description.length() > 0) description += " ";
                  description += item.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               description = buildTrackLabel(playlist.getCurrentItem());
            }

            if (description.length() == 0) {
               description = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            break;
         }

         // Both shuffle items set the mode yet leave handled false, so the item is also passed to
         // super.onOptionsItemSelected.
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            handled = false;
            break;

         default:
            handled = false;
            break;
      }

      if (handled) {
         return true;
      }

      return super.onOptionsItemSelected(menuItem) ? true : false;
   }

   /**
    * Entries carry the track index as item id and the action as group id, as set in
    * onCreateItemContextMenu: group 6 opens track info, 1 to 3 set ringtone, notification or alarm
    * sound, 4 shares, 11 to 19 cover download, playback and cache actions, and any other group
    * goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int trackIndex = item.getItemId();
      // An id of -1 names no track, so it goes straight to the superclass.
      if (trackIndex != -1) {
         int groupId = item.getGroupId();

         // Track info request
         if (groupId == 6) {
            // The fetch itself starts in onPrepareDialog(3), which reads the pendingItem set here.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            return true;
         }

         switch (groupId) {
            case 1:
               // Setting a sound needs the write-settings permission first, then storage
               // permission; without the first, the group and track are parked in the pending
               // fields and the settings screen is offered.
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     checkPermissionAndSetRingtone(1, trackIndex);
                  }
                  else {
                     requestWriteSettingsPermission(1, trackIndex);
                  }
               }
               break;
            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     checkPermissionAndSetRingtone(2, trackIndex);
                  }
                  else {
                     requestWriteSettingsPermission(2, trackIndex);
                  }
               }
               break;
            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     checkPermissionAndSetRingtone(3, trackIndex);
                  }
                  else {
                     requestWriteSettingsPermission(3, trackIndex);
                  }
               }
               break;

            // Share
            case 4:
               // Shares the label of the chosen row rather than of the playing track; failures
               // show a toast and nothing is shared.
               if (shareEnabled) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null) {
                        String description = buildTrackLabel(audioItem);
                        if (description.length() == 0) {
                           description = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;

            // Download the track and play it when the download completes
            case 11:
               // Download then autoplay: a play intent for the service is wrapped in a
               // PendingIntent handed to the cache service with the download, carrying the track
               // index, playlist id, manager action prefix, optional title and a second
               // PendingIntent that reloads the saved playlist. Live streams and non-cacheable
               // items fall through to the final return true without action.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     // Each PendingIntent gets its own request code from IdGenerator.next().
                     int requestCode = IdGenerator.next();
                     Playlist currentPlaylist = playlist;
                     String title = audioItem.title;

                     Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this,
                        AudioService.class);
                     playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                     playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio437420_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                     }

                     Intent loadIntent = Audio437420_PlaylistManager.createLoadIntent(this, "Audio437420_playlist.json");
                     playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                     PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (autoPlay != null) {
                        // If the cache service object is available, perform the call directly
                        if (audioCacheService != null) {
                           audioCacheService.download(audioItem.uri, false, true, autoPlay);
                        }

                        // Otherwise use an intent
                        else {
                           Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", autoPlay);
                           startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                     }

                     // Reached only when no PendingIntent was obtained; the item still counts as
                     // handled.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
               break;

            // Download the track
            case 12:
               // Plain download: a direct call when the cache service is bound, otherwise a
               // DOWNLOAD intent with AUTOPLAY false and no autoplay intent.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                        return true;
                     }

                     Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                     return true;
                  }
               }
               break;

            // Cancel a download
            case 13:
               // Cancelling has no intent fallback, so it needs the bound cache service.
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                     return true;
                  }
               }
               break;

            // Groups 14 and 15 both start the chosen track.
            case 14:
            case 15:
               playTrack(trackIndex);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               return true;

            // Pause
            case 16:
               // Pause and stop act only when this playlist is the service's and the row is its
               // current index; otherwise the break still leads to return true below.
               if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(trackIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
                  return true;
               }
               break;

            // Stop
            case 17:
               if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(trackIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
                  return true;
               }
               break;

            // Start from the beginning
            case 18:
               // Restart from the beginning: for the service's current track, seek to 0 and reset
               // the stored progress; for any other row only the stored progress is reset, which
               // needs the cache service. Rows are redrawn when anything changed.
               if (audioService != null && playlist != null) {
                  boolean updated = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                     }

                     updated = true;
                  }
                  else if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                     updated = true;
                  }

                  if (updated) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;

            // Delete the cached file
            case 19:
               // Deletes the cached copy, directly when the cache service is bound or through a
               // DELETE intent.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                     }

                     Intent deleteIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                     return true;
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }

         // Handled groups return true even when their action was skipped, e.g. a pause request for
         // a row that is not playing.
         return true;
      }

      return super.onContextItemSelected(item);
   }

   // Plays the clicked track
   @Override
   public final void onItemClick(int position)
   {
      // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
      if (position < 0) {
         return;
      }

      playTrack(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   // Creates the context menu for individual list items
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Each entry's item id is the row position, read back in onContextItemSelected. Nothing is
      // added for an invalid index, and the track info entry needs a non-null item.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem trackItem = playlist.getItem(position);
         if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is hidden on devices without telephony, the same check setRingtone
         // repeats for type 1.
         if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Checks the radio entries from the stored modes each time the menu is shown, so they match
    * changes made through the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Find the shuffle mode option group and set the correct shuffle mode
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null) {
         SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
         if (shuffleSubmenu != null) {
            MenuItem shuffleModeItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleModeItem != null) {
               shuffleModeItem.setChecked(true);
            }
         }
      }

      // Find the repeat mode option group and set the correct repeat state
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null) {
         SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
         if (repeatSubmenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatModeId = R.id.repeat_mode_off;
            // Any mode other than ONE_TRACK or ALL_TRACKS marks the OFF entry.
            switch (repeatMode) {
               case ONE_TRACK:
                  repeatModeId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatModeId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem repeatModeItem = repeatSubmenu.findItem(repeatModeId);
            if (repeatModeItem != null) {
               repeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
    * permission now exists and a request is pending, it resumes with the stored group and track
    * index; if not, the pending request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // Return from the write settings screen
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingPermissionType != -1) {
               checkPermissionAndSetRingtone(pendingRequestCode, pendingPermissionType);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingPermissionType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog runs
    * before each showing. Dialog 2 shows track info with a view kept in trackInfoView; dialog 3 is
    * the indeterminate progress shown while info is fetched.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id) {
         // Track info
         case 2:
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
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
               .create();

         // Loading track info
         case 3:
         {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task and removes the dialog so
            // its next showing is rebuilt; with no task running, cancelling only dismisses it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return dialog;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * For dialog 2 it copies the trackInfo fields into the view; for dialog 3 it starts the fetch
    * that ends in showTrackInfo.
    */
   @Override
   protected void onPrepareDialog(final int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2) {
         // Each section below follows one rule: heading, divider and text are shown when the
         // string is non-empty and set to GONE otherwise, so empty sections take no space.
         if (showingTrackInfo && trackInfoView != null) {

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // A null or empty title shows the track_has_no_title text instead.
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine != null) artistLine.setVisibility(View.GONE);
               if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) albumHeading.setVisibility(View.GONE);
               if (albumLine != null) albumLine.setVisibility(View.GONE);
               if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) yearHeading.setVisibility(View.GONE);
               if (yearLine != null) yearLine.setVisibility(View.GONE);
               if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // Restore the previous scroll position
                  final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  // Posted so it runs after the dialog lays out the new text; ScrollView.scrollTo
                  // clamps to the content size, which is not final before layout.
                  if (trackInfoScrollView != null) {
                     trackInfoScrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
         }
      }

      else if (id == 3) {
         // Three fetch paths by track type: live streams fetch stream metadata, bundled assets are
         // read through an asset file descriptor, and everything else is read by URI. Each hands
         // its result to a listener bound to this activity and the item.
         final AudioItem item = this.pendingItem;
         if (item != null) {

            // Live streams: fetch the stream metadata
            if (item.type.isLiveStream()) {
               // A live stream whose URI equals lastBad7Html skips the fetch and shows the item
               // with empty metadata.
               if (hasNewHtml(item.uri)) {
                  this.pendingItem = item;
                  // The listener also records a failing stream in lastBad7Html.
                  MetadataFetchTask task = new MetadataFetchTask(new Audio437420_MetadataListener(this, item));
                  pendingTask = task;
                  task.execute(new String[] { item.uri });
                  return;
               }

               showTrackInfo(item, TrackMetadata.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoCallback listener = new Audio437420_TrackInfoListener(this, item);

            // Tracks bundled as assets
            if (item.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(listener);
               pendingTask = task;
               try {
                  String uri = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // Asset path: with folder "music" and URI "a.mp3" this opens "music/a.mp3"; a
                  // null or empty folder opens "a.mp3" as is.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                  return;
               }
               catch (IOException e) {
                  e.printStackTrace();
                  pendingTask = null;
                  this.pendingItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           showTrackInfo(item, TrackMetadata.empty());
                        }
                     });
                  }
                  return;
               }
            }

            StreamInfoTask task = new StreamInfoTask(listener);
            pendingTask = task;
            task.execute(new String[] { item.uri });
            return;
         }

         // With no pending item there is nothing to fetch, so the progress dialog is removed once
         // this call has returned.
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(3);
               }
            });
         }
      }
   }

   // Fills the track info fields from the item and its stream metadata
   private void fillTrackInfo(AudioItem item, TrackMetadata fetchedMetadata)
   {
      // Without metadata, or with the TrackMetadata.empty() object (compared by identity), the
      // title is the item title and the stream section is empty. With metadata, a non-empty song
      // title is appended after a blank line, e.g. "Radio" and "Song" give "Radio", two line
      // separators, then "Song".
      String shoutcastInfo;
      if (fetchedMetadata != null && fetchedMetadata != TrackMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");

         trackInfoTitle = fetchedMetadata.getSongTitle().length() > 0
            ? item.title + lineSeparator + lineSeparator + fetchedMetadata.getSongTitle() : item.title;
         // Five lines: online or offline status (online is any non-zero value), current and unique
         // listeners, peak, maximum and bitrate, each formatted from a string resource.
         shoutcastInfo =
            getString(fetchedMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
               getString(R.string.metadata_current_listeners, fetchedMetadata.currentListeners, fetchedMetadata.uniqueListeners) + lineSeparator +
               getString(R.string.metadata_peak_listeners, fetchedMetadata.peakListeners) + lineSeparator +
               getString(R.string.metadata_max_listeners, fetchedMetadata.maxListeners) + lineSeparator +
               getString(R.string.metadata_bitrate, fetchedMetadata.bitrate);
      }
      else {
         trackInfoTitle = item.title;
         shoutcastInfo = "";
      }

      trackInfoShoutcast = shoutcastInfo;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   // Track info is available, pack it into the dialog and show it
   void showTrackInfo(final AudioItem item, final TrackMetadata fetchedMetadata)
   {
      // Called when a fetch finishes. Pending state is cleared at once, and the UI work is posted
      // to the main-thread handler: the progress dialog is removed, the fields filled, the scroll
      // reset and dialog 2 shown.
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);

               fillTrackInfo(item, fetchedMetadata);

               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);

               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Saves the list position and playback state each time the activity leaves the foreground;
    * refreshAdapter reads the position back.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      savePlaylistState();

      activityPaused = false;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      activityPaused = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Reloads the banner into the same container onCreate used.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   // Builds the share text for a track
   private String buildTrackLabel(AudioItem item)
   {
      // With a title, available artist, album and year are added in parentheses, comma-separated
      // in that order: artist "A" and year "2001" give "T (A, 2001)", album "B" alone gives "T
      // (B)". A shareable item then gets a space and its URI. Without a title the label is the
      // URI, and a null item gives an empty label; the result is always wrapped in the
      // listening_to string.
      String label = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Append the available details in parentheses
            if (hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) details = details + ", " + album;
                  if (hasYear) details = details + ", " + year;
               }
               else if (!hasAlbum) {
                  if (hasYear) details = details + year;
               }
               else {
                  details = details + album;
                  if (hasYear) details = details + ", " + year;
               }
               title = details + ")";
            }

            label = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         }
         else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               label = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, label);
   }

   // Sets the shuffle mode and optionally toasts the new mode
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
   {
      // Applies a shuffle mode to this playlist and to the service's, updates the indicator,
      // stores the mode name under PLAYLIST_MODE and optionally shows a toast; the local list is
      // reshuffled on each switch to SHUFFLE.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      // Shuffle the service playlist as well unless it already matches ours
      Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences preferences = getPreferences3();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            // Stored as the enum constant's name; getShuffleMode reads it back with valueOf, which
            // throws on a name that is not a ShuffleMode constant, so renaming a constant breaks
            // stored preferences.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   // Sets the repeat mode and optionally toasts the new mode
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      // Same pattern as setPlaylistMode for the repeat mode: the service is told through
      // setRepeatMode, the local playlist field is set directly, and the name is stored under
      // REPEAT_MODE.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences preferences = getPreferences3();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * The single Toast is created once with empty text and reused; null or empty messages are
    * ignored.
    */
   private void showToast(String toastMessage)
   {
      if (toastMessage != null && toastMessage.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
         }
      }
   }

   /**
    * -1 means no palette color: activeColor then takes the text color of the theme's toolbar_theme
    * style, or keeps its current value if that attribute is missing. inactiveColor starts as
    * activeColor and is replaced by ThemeUtils.getInactiveColor when the theme exists. Playback
    * buttons and time labels get activeColor; the shuffle and repeat indicators start in
    * inactiveColor until updateModeIndicators redraws them.
    */
   private void applyToolbarColor(int toolbarDarkColor)
   {
      if (toolbarDarkColor == -1) {
         int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            toolbarDarkColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            activeColor = toolbarDarkColor;
         }
      }
      else {
         activeColor = toolbarDarkColor;
      }

      inactiveColor = activeColor;

      int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResourceId != 0) {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResourceId), activeColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }
   }

   // Saves the list position and playback state
   private void savePlaylistState()
   {
      // Writes to the activity's own preferences, not the shared mode file: the first completely
      // visible row under listIndex (0 when none is fully visible, since NO_POSITION is -1), and,
      // with a playlist, its playback state name and current index. Nothing is written without a
      // layout manager.
      if (layoutManager != null) {
         int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (startPosition == RecyclerView.NO_POSITION) startPosition = 0;

         SharedPreferences openPreferences = getPreferences(Context.MODE_PRIVATE);
         if (openPreferences != null) {
            SharedPreferences.Editor editor = openPreferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", startPosition);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Single handler for every control button, dispatched on the view id.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null) {
         int viewId = view.getId();

         if (viewId == R.id.play) {
            if (audioService == null) return;

            // The service is given this playlist before each play request, so the request targets
            // this list, from its current index or from 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }

         else if (viewId == R.id.pause) {
            if (audioService == null) return;
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
               audioService.getClass());
            startService(pauseIntent);
         }

         else if (viewId == R.id.stop) {
            if (audioService == null) return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
               audioService.getClass());
            startService(stopIntent);
         }

         // Prev steps back even when the current list is not the one playing on the service
         else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
               Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                  audioService.getClass());
               startService(prevIntent);
            }
            else if (playlist != null) {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }

         // Next steps forward even when the current list is not the one playing on the service
         else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());
               startService(nextIntent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }

         // Toggle between sequential and shuffled
         else if (viewId == R.id.indicator_shuffle) {
            // Uses the stored shuffle mode as the current one and switches to the other, toasting
            // the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }

         // Cycle through the repeat modes
         else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting the new mode
            // each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
   }

   /**
    * Rebuilds the control bar from the service. The seek bar is looked up again each call, since
    * onStop clears it. When the service plays this playlist the bar is enabled, sized to the
    * duration and given a seek listener; otherwise everything resets to 0:00 and the no-track
    * title. Nothing changes if the layout has no seek bar.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               // The now playing text replaces the title only when no title view is cached yet or
               // the status text is null or the no-track placeholder, so a title set by a
               // broadcast is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               String timeLabel;
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  timeLabel = TimeFormatter.format(seekPosition);
               }
               else {
                  seekBar.setProgress(0);
                  timeLabel = "0:00";
               }

               setCurrentTime(timeLabel);

               int duration = audioService.getDuration();
               // A duration of -1 shows 0:00 as the total time.
               timeLabel = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
               setTotalTime(timeLabel);

               // If playing, start updating the seekbar
               if (audioService.isPlaying()) {
                  // Starts the one-second progress loop; progressUpdater reposts itself while
                  // playback continues.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public final void onProgressChanged(SeekBar bar, int seekProgress, boolean fromUser) {
                  // Only user drags seek, and only when the service plays this playlist; the time
                  // label follows the thumb either way.
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(seekProgress);
                     }

                     setCurrentTime(TimeFormatter.format(seekProgress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Parks the group and track index, then asks for confirmation; OK opens the system
    * write-settings screen for this package with request code 50, handled in onActivityResult,
    * while Cancel, another button or back clears the pending fields.
    */
   private void requestWriteSettingsPermission(final int ringtoneType, final int item)
   {
      pendingRequestCode = ringtoneType;
      pendingPermissionType = item;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int choice) {
            switch (choice) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                  startActivityForResult(intent, 50);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingPermissionType = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionType = -1;
         }
      });
   }

   /**
    * The group number (1 to 3) doubles as the storage permission request code, so
    * onRequestPermissionsResult can tell which sound type was asked for: e.g. group 3 requests
    * with code 3 and, once granted, calls setRingtone(track, 4).
    */
   private void checkPermissionAndSetRingtone(final int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingPermissionType = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {

         // When the system advises a rationale, a confirmation dialog comes first; OK then
         // requests the permission with pendingRequestCode, and refusing clears the pending
         // fields.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int choice) {
                  switch (choice) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio437420.this,
                           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingPermissionType = -1;
               }
            });
            return;
         }

         // The pending fields stay set here; onRequestPermissionsResult reads the track index and
         // clears them.
         ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         return;
      }

      // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
      switch (requestCode) {
         case 1:
            setRingtone(pendingPermissionType, 1);
            break;
         case 2:
            setRingtone(pendingPermissionType, 2);
            break;
         case 3:
            setRingtone(pendingPermissionType, 4);
            break;
         default:
            break;
      }

      pendingRequestCode = -1;
      pendingPermissionType = -1;
   }

   /**
    * A grant for codes 1 to 3 sets the parked track as ringtone, notification or alarm sound; a
    * refusal does nothing more. The pending fields are cleared for every request code, including
    * ones passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode) {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtone(pendingPermissionType, 1);
            }
            break;

         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtone(pendingPermissionType, 2);
            }
            break;

         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtone(pendingPermissionType, 4);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestCode = -1;
      pendingPermissionType = -1;
   }

   /**
    * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
    * for type 1 a phone-capable device; each failure shows a toast. On success SetRingtoneService
    * gets the item, the playlist folder and the type.
    */
   private void setRingtone(int item, int type)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem audioItem = (playlist.isValidIndex(item) ? playlist.getItem(item) : null);
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
                  return;
               }

               if (!isPhoneAvailable() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
         Toast.LENGTH_LONG).show();
   }

   /**
    * Maps the sound type used by setRingtone to its display name: 1 ringtone, 2 notification
    * sound, 4 alarm sound. Any other value, including 3, throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      int resId;
      if (type != 4) {
         switch (type) {
            case 1:
               resId = R.string.ringtone;
               break;
            case 2:
               resId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      else {
         resId = R.string.alarm_sound;
      }

      return getString(resId);
   }

   /**
    * Settings.System.canWrite exists from API 23; earlier versions have no runtime check, so true
    * is returned.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, reported by devices
    * without telephony, counts as no phone.
    */
   private boolean isPhoneAvailable()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   // Starts the refresh animation, or remembers to start it once the menu item exists
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         // Cleared once the animation has started, so onCreateOptionsMenu does not start it again.
         refreshAnimating = false;
      }
      else {
         refreshAnimating = true;
      }
   }

   /**
    * Collapses the refresh item's action view if the menu exists and always drops a deferred
    * start.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      refreshAnimating = false;
   }

   // Asks the playlist manager to load the saved playlist
   private void requestPlaylistLoad(long maxAgeMillis)
   {
      // Sends LOAD with the file name and maxAgeMillis to the manager service;
      // PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED leads to
      // expandPlaylist.
      Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.action.LOAD", null,
         this, Audio437420_PlaylistManager.class);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437420_playlist.json");
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   // Asks the playlist manager to expand the playlist from the resources
   private void expandPlaylist()
   {
      // The expander's playlist reaches the manager through the static setCurrentPlaylist before
      // startService, while the intent carries only resource ids and the file name.
      // SAVE_AFTER_EXPANDING is set, and the EXPANDED handler does not call savePlaylist itself,
      // unlike the LOADED handler.
      Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio437420_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.storageKey = "Audio437420/playlist_862328_245788_437420";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();

      Audio437420_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437420_track_files);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437420_track_titles);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437420_track_descriptions);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437420_track_types);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437420_playlist.json");
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
      startRefreshAnimation();
   }

   // Asks the playlist manager to save the current playlist
   private void savePlaylist()
   {
      // As in expandPlaylist, the playlist travels through the manager's static
      // setCurrentPlaylist, set before startService; the intent carries only the file name.
      Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.action.SAVE", null,
         this, Audio437420_PlaylistManager.class);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437420_playlist.json");
      Audio437420_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Attaches or updates the adapter, restores the saved scroll position, then handles autoplay
    * when both playlist and service exist. A track plays only if the service is stopped, or paused
    * on another playlist: isStopped() || (isPaused() && !same).
    */
   private void refreshAdapter()
   {
      if (recyclerView == null) return;

      // Create the adapter or push in the new playlist
      if (recyclerView.getAdapter() == null) {
         // The activity serves as context, row click listener and context menu listener.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437420));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }

      // Restore the list position
      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
         int startPosition = sharedPreferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(startPosition);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // autoPlayTrack is cleared even when the service was busy, so a request is used at
            // most once.
            if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            // Returning here skips the final reset, which only matters when autoPlayPending was
            // already false.
            if (!autoPlayPending) {
               return;
            }
            boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame) {
               playTrack(0);
            }
         }

         autoPlayPending = false;
      }
   }

   /**
    * The same listener handles OK and Cancel and tells them apart by the button constant; back or
    * tapping outside reaches the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   }

   /**
    * Named preferences file for shuffle and repeat modes, separate from the activity preferences
    * that hold list position and playback state.
    */
   private SharedPreferences getPreferences3()
   {
      return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored name is preferred, defaulting to OFF when nothing is stored; valueOf throws on an
    * unknown name rather than returning null. The playlist, then the service, are consulted only
    * if no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences preferences = getPreferences3();
      if (preferences != null) {
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null) {
         if (playlist != null) {
            return playlist.repeatMode;
         }
         if (audioService != null) {
            return audioService.getRepeatMode();
         }
         repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences preferences = getPreferences3();
      if (preferences != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * OFF shows the repeat icon in inactiveColor; ONE_TRACK shows the repeat-one icon and
    * ALL_TRACKS the repeat icon, both ending tinted activeColor by the filter applied after the
    * switch.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
      if (image != null) {
         int useColor;
         switch (repeatMode) {
            case OFF:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               useColor = inactiveColor;
               break;
            case ONE_TRACK:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               useColor = activeColor;
               break;
            case ALL_TRACKS:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               useColor = activeColor;
               break;
            default:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         image.setColorFilter(useColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * SEQUENTIAL sets the shuffle icon in inactiveColor; SHUFFLE keeps the current icon and only
    * tints it activeColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int useColor;
         switch (shuffleMode) {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               useColor = inactiveColor;
               break;
            case SHUFFLE:
               useColor = activeColor;
               break;
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         button.setColorFilter(useColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Moves the playlist to the chosen index even if playback cannot start. Playback needs the
    * adapter to return an item at that index and a service; the service gets this playlist and a
    * play intent, and if the binding is gone the play intent is reused to bind again, leaving the
    * UI refresh to onServiceConnected.
    */
   private void playTrack(int startIndex)
   {
      if (playlist != null) {
         playlist.setCurrentIndex(startIndex);
      }

      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(startIndex) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
         playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", startIndex);
         startService(playIntent);

         // Dropping the cached title view lets refreshPlaybackUi set the title from the service's
         // now playing text.
         trackTitleView = null;

         if (!audioBound) {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlaybackUi();
      }
   }

   // Makes the service use the given playlist, keeping the playing track selected
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Hands newPlaylist to the service while keeping the playing track selected. If the
      // service's list isEqualTo the playlist field, the index is untouched; if isSamePlaylist
      // says it is a different list, the service is left unchanged. Otherwise the index is the old
      // list's current one when its item matches the service's item, or else that item's position
      // in newPlaylist, found by item and then by URI.
      if (audioService != null && newPlaylist != null) {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null) {
            Playlist.prepare();
            if (!oldPlaylist.isEqualTo(playlist)) {
               if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int playingIndex = oldPlaylist.getCurrentIndex();
               if (playingIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     playingIndex = newPlaylist.indexOf(currentItem);
                     if (playingIndex == -1) {
                        playingIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     playingIndex = -1;
                  }
               }

               // E.g. the old list has no current index (-1) and the service plays item X, found
               // at 5 in newPlaylist: index 5 is selected. An index of -1 or out of range leaves
               // newPlaylist's own index.
               if (newPlaylist.isValidIndex(playingIndex)) {
                  newPlaylist.setCurrentIndex(playingIndex);
               }
            }

            // Copies the service's playback state onto newPlaylist; savePlaylistState later stores
            // it by name.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   // True if the URI differs from the last failed stream page
   private boolean hasNewHtml(String uri)
   {
      // A null URI counts as not new.
      return uri != null && !uri.equals(lastBad7Html);
   }

   // True if the cached file for the given name exists
   private boolean isCachedFilePresent(String fileName)
   {
      // False while the cache service is unbound or for an empty name; otherwise checks the file
      // at the service's cache path. Called from CacheSyncTask's background thread.
      return audioCacheService != null && fileName != null && fileName.length() > 0
         && new File(audioCacheService.getCachePath(fileName)).exists();
   }

   /**
    * statusText is updated even when no title view exists, so it can be saved and restored with
    * the instance state.
    */
   private void setTrackTitle(String trackTitle)
   {
      statusText = trackTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }

   /**
    * Playing counts only when the service plays this playlist; then pause is shown and play
    * hidden, otherwise the reverse, so one of the two is visible when both exist.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      if (playing && isPlayingCurrentPlaylist()) {
         playing = true;
      }
      else {
         playing = false;
      }

      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void startBlinking()
   {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Stops the blinker only once currentTimeView has been looked up, and leaves the time visible
    * whatever phase the blink was in.
    */
   private void stopBlinking()
   {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();

         // Make sure the time is visible once the blinking has stopped
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetSeekBar()
   {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void setTotalTime(String totalTime)
   {
      if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   private void setCurrentTime(String currentTime)
   {
      if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   /**
    * The common test for whether the controls speak for this list: false with no service or
    * playlist, otherwise whatever isSamePlaylist says about the service's playlist.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null
         && playlist != null
         && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Returns "audio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   // Receives results from the ringtone service
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   // Handles results from the playlist manager
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED falls back to
       * expanding, and an ERROR with ERROR_EXPANDING status stops the spinner.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Is the audio service playing our playlist (or none)?
            boolean playingOurPlaylist = true;
            // Evaluated before playlist is replaced, so against the old list: no service gives
            // false, a service with no playlist gives true, and otherwise it is true only if the
            // service's playlist matches ours.
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               playingOurPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist current = Audio437420_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
               playlist = current;

               // The stored modes override those on the loaded object, so the indicators and the
               // list agree with the preferences.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // syncServicePlaylist runs before the adapter update, so the new object already
               // carries the service's current index when rows are bound; savePlaylist then stores
               // the adopted list.
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateModeIndicators();
               savePlaylist();

               // When the service had our list or none, it is given the new object directly and
               // its startIndex reset to 0.
               if (playingOurPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlaybackUi();

               if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
            return;
         }

         // Loading failed, expand the playlist instead
         if ("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }

         // Same adoption as LOADED but without saving or refreshing the playback UI, and the
         // spinner stops even when the manager has no playlist.
         if ("com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            boolean playingOurPlaylist = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               playingOurPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist current = Audio437420_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
               playlist = current;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshAdapter();
               updateModeIndicators();

               if (playingOurPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopRefreshAnimation();
            return;
         }

         // The STATUS extra is read only for ERROR, and only ERROR_EXPANDING has an effect;
         // PLAYLIST_SAVED needs no step. valueOf throws if the status is not a PlaylistStatus
         // name.
         if (!"com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.bralara.lagu.malaysia.lengkap.Audio437420.PlaylistManager.broadcast.ERROR".equals(action)) {

            String statusMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
            if (statusMessage != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   // Receives playback updates from the audio service
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Service broadcasts are ignored unless the service plays this playlist, so another list's
       * playback does not change these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
            // The STATE extra must be a PlaybackState constant name; a missing or unknown one
            // makes valueOf throw.
            String playbackStateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
            intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

            switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
               // Preparing shows the pause button and resets the time before playback starts, and
               // stops any blink left from a pause.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               // Stopped clears the title to an empty string unless it already shows the no-track
               // placeholder.
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               default:
                  break;
            }

            // Rows are redrawn after each state change, so the adapter rebinds them with the new
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }

         if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty or missing text shows the no-track placeholder; new text arriving while the
            // service is stopped is blanked unless the title already shows the placeholder.
            String title = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
            if (title != null && title.length() != 0) {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
               }
            }
            else {
               title = getString(R.string.no_track);
            }

            setTrackTitle(title);
            return;
         }

         // Show errors from the service on the user interface
         if (!"com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)
            && "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Synchronizes the cache states of the playlist items
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Reconciles each playlist item's cache record with the cache service on a background thread
       * and returns whether anything changed, and onPostExecute then redraws the rows. This field
       * must be set before execute, and the task reads the activity's playlist and service fields
       * without locking.
       */
      Audio437420 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist playlist = activity.playlist;
         boolean updated = false;

         if (playlist != null && activity.audioCacheService != null) {
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               boolean playingSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist is playing, AudioItem.empty() is compared instead, and
               // isCurrent is only used together with playingSamePlaylist.
               AudioItem currentItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int playlistCount = activity.playlist.size();
               for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
                  AudioItem item = activity.playlist.getItem(playlistIndex);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);

                     if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // Downloaded records whose file is gone or whose caching is disabled lose
                        // the downloaded flag; records in DOWNLOADED state without the flag get it
                        // when the file exists, or drop back to NONE.
                        if (cacheItem.downloaded) {
                           if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                              activity.audioCacheService.setItemFlag(uri, false);
                              updated = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(uri, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued cacheable non-live items are sent to
                        // download; a PLAYING or STREAMING record on anything other than the
                        // current track of this playlist becomes STOPPED.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.download(item.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                           && (!playingSamePlaylist || !isCurrent)) {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           updated = true;
                        }
                     }

                     // Reflect the playback state of the current track
                     if (playingSamePlaylist && isCurrent) {
                        // The current track gets STREAMING or PLAYING while playing, PAUSED while
                        // paused, and no write at all in any other service state.
                        AudioCacheService audioCacheService;
                        CacheItem.CacheState playbackCacheState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              audioCacheService = activity.audioCacheService;
                              playbackCacheState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              audioCacheService = activity.audioCacheService;
                              playbackCacheState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           audioCacheService = activity.audioCacheService;
                           playbackCacheState = CacheItem.CacheState.PAUSED;
                        }

                        audioCacheService.setItemStatus(uri, playbackCacheState);
                        updated = true;
                     }
                  }
               }
            }
            else {
               // Without a service only the downloaded flag and DOWNLOADED state are reconciled,
               // as in the first loop; playback states are left alone.
               int playlistCount = activity.playlist.size();
               for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
                  AudioItem item = activity.playlist.getItem(playlistIndex);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                           if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemFlag(uri, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(uri, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        updated = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }

         return Boolean.valueOf(updated);
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs on the main thread; the list is redrawn only if the task was not cancelled and some
       * record changed.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean updated = (Boolean) result;
         if (!isCancelled() && updated && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
