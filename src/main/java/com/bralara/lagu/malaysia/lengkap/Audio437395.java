/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next commands as Intents to a bound AudioService, while a
 * second bound AudioCacheService handles downloads and cached files. Loading and expanding the
 * playlist run in Audio437395_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a redrawn list and a synced service playlist.
 * AudioServiceReceiver and the seek bar's one-second progressUpdater keep the control bar current.
 * The services are bound in onStart and unbound in onStop, so most service-dependent code first
 * checks audioService or cacheService for null.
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

/**
 * Registered as the click listener for each control-bar button found in onCreate. It is also
 * passed as both the row-click listener and the context-menu listener when refreshPlaylistView
 * builds the PlaylistAdapter.
 */
public class Audio437395 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. STATE_GETTING_TRACK_INFO stores the
     * parcelable AudioItem whose info is being fetched, while STATE_SHOWING_TRACK_INFO stores a
     * boolean. A key renamed on only one side silently restores null or false.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;
    /**
     * One checker shared by all instances of this activity; isParentReachable queries it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it through AppNameResolver.resolveId. The share paths then
     * pass it to AppNameResolver.getAppName to build the fallback text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Together these remember which sound request (1 ringtone, 2 notification, 3 alarm) and which
     * playlist row are waiting on a permission step, so that onActivityResult or a dialog can
     * resume it. Both return to -1 once the request is carried out, refused or cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start as white with alpha 0xdf, and applyThemeColors replaces them. tintColor colours
     * active controls; tintColorAlt is the inactive look used for the shuffle and repeat
     * indicators when they are off.
     */
    private int tintColor = 0xdfffffff;
    private int tintColorAlt = 0xdfffffff;

    /**
     * Set from the binder in playerConnection and nulled in onDestroy. Every use checks it for
     * null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when playerConnection connects. bindRequested turns true as soon as
     * a bind is issued, so onStart does not bind a second time while a connection is still
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches that onCreateItemContextMenu and onContextItemSelected read to decide which
     * row actions appear and run. shareMenuEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each tick of repeatingTask, so the current-time text alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. Runnables posted to it from the track info
     * paths therefore show dialogs and toasts on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Local broadcast bus; onStart registers the three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache service state. cacheBound and cacheService are set by cacheConnection and cleared in
     * onStop; cacheSyncTask, when present, is cancelled in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheServiceHolder cacheHandle;
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation, recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching Intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. It is consumed once, by refreshPlaylistView or by playerConnection, whichever
     * first has both a playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the next refreshPlaylistView or service connection
     * plays track 0 and clears the flag. onCreate starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * True from a configuration-change retain callback until the next onPause.
     */
    private boolean configRetained;
    /**
     * playlistExpandable means the playlist comes through the playlist manager rather than
     * straight from resources. needRefreshAction keeps the refresh menu item.
     * startProgressWhenReady records that the refresh animation was requested before the menu item
     * existed. All three survive recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, present only while needRefreshAction holds. startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track info dialog state. The strings are what onPrepareDialog shows in dialog 2.
     * showingTrackInfo is true from showTrackInfo until that dialog is dismissed or cancelled, and
     * all of this state is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is non-null while a fetch is pending, and it is
     * restored after recreation so that onCreate treats the fetch as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written off the main thread is visible to it. When it equals a live
     * stream's URI, dialog 3 shows that stream's info with empty metadata instead of fetching
     * again.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, kept so that onPrepareDialog and onSaveInstanceState can reach its
     * text fields and scroll view.
     */
    private View trackInfoView;
    /**
     * The playlist shown in the list. It can be replaced by the manager's loaded playlist, or by
     * the service's own instance when that instance has the same identity.
     */
    private Playlist playlist;

    /**
     * Several methods, such as playTrack, refreshPlayerUi and the receivers, read this without a
     * null check, so onCreate must find R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Returns "audio_event"; the literal is lowercased on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437395_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the shared resource array activity_000_classes.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int normalColor) {
        // -1 means no dark swatch was found; in that case the control bar keeps its layout
        // background. The inflated controls view carries the id music_controls because onCreate
        // sets the stub's inflated id to View.NO_ID.
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Runs even without a swatch. With normalColor -1, applyThemeColors falls back to the text
        // colour of the toolbar theme.
        applyThemeColors(normalColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio437395_activity_title);
        // The control bar is a ViewStub inflated with R.layout.music_controls. Setting the
        // inflated id to View.NO_ID keeps the id declared in that layout on the inflated root,
        // which onToolbarSwatchReady looks up as R.id.music_controls. If inflation returns
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches between them.
        // The other buttons are only wired to onClick.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // One local variable is reused for prev, next, shuffle and repeat. Each button that exists
        // in the layout routes to onClick, which tells them apart by view id.
        ImageButton stopButton = (ImageButton)findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.next);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        stopButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size. The
        // adapter is attached later, in refreshPlaylistView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 check keeps any value set before onCreate.
        if (themeColor == -1) {
            themeColor = AppNameResolver.resolveId(this);
        }

        // True while the track info dialog is shown or its data is still being fetched
        boolean gettingTrackInfo;
        // On recreation, gettingTrackInfo becomes true if the info dialog was showing or a fetch
        // was under way, that is, if trackInfoItem was restored. Below, it decides whether the
        // playlist load may use a cached copy.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // Scroll defaults to 0 when none was saved, which happens whenever the dialog was not
            // showing.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved status line goes back into the title view right away, so the bar shows the
            // last status before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh flags. startProgressWhenReady lets onCreateOptionsMenu resume
            // the refresh animation on the new menu.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before the playlist is set up, so a refresh triggered by this setup does not
        // start track 0 on its own.
        pendingRefresh = false;
        // There are three cases. If no manager load is running and the playlist needs expanding, a
        // load is requested. If no load is running and the playlist is plain, it is built now from
        // resources. If a load is already running, only the flags and the animation are restored,
        // and the load's broadcast delivers the playlist later.
        if (!Audio437395_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437395_track_types, R.array.Audio437395_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, that is 24 × 60 × 60 × 1000, or one day. While a
                // track info dialog is showing or being fetched, 0 is passed instead. The result
                // arrives later as a PlaylistManagerReceiver broadcast.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // The resource arrays give the files, titles, descriptions and types of the
                // tracks. Shuffle and repeat come from the stored preferences, and the class name
                // becomes the playlist id. The storage key is the same one that expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio437395/playlist_862328_245788_437395";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio437395_track_files, R.array.Audio437395_track_titles, R.array.Audio437395_track_descriptions, R.array.Audio437395_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The flags are recomputed only on a fresh start; after recreation they were restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio437395_track_types, R.array.Audio437395_track_files);
            }
            // If the manager is expanding, the refresh animation resumes. Without a menu item yet,
            // this only sets startProgressWhenReady.
            if (Audio437395_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner loads into contentAdLayout now and loads again in onDelayedAdLoad.
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme;
        // onToolbarSwatchReady may apply a swatch colour later.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists are reloaded when the user returns. The manager's stored
        // status picks the path: EXPANDED runs the expansion again, and SAVED loads the saved file
        // if it is at most one day old. Any other status leaves the current playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio437395_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the modes stored in preferences, so the menu
        // reflects the last saved choice even when no playlist is loaded.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem item = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at the "off" entry, so an unmatched mode still checks one entry.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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

                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean retValue = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retValue = true;
                break;
            // Saves the list scroll position and the current track first, then asks the manager to
            // rebuild the playlist. The new list arrives through the PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                retValue = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat changes need a loaded playlist. Without one, the item falls through to the
            // superclass below.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                else {
                    retValue = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                else {
                    retValue = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                else {
                    retValue = false;
                }
                break;
            // Shuffle changes apply even without a playlist, in which case only the preference and
            // the icon change. retValue stays false, so the item also reaches the superclass
            // handler.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retValue = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                retValue = false;
                break;
            // The share text prefers what the service is playing: its now-playing text wrapped in
            // the listening_to string, plus the item URI when the item is shareable. For text T
            // and URI U, the result is the formatted T, a space, then U. With no usable text, it
            // is just U.
            case R.id.share:
                String listeningToText = "";
                String titleText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The "no track" placeholder is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            titleText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += item1.uri;
                    }

                    listeningToText = titleText;
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        listeningToText = describeTrack(item1);
                    }
                }

                // Last resort: the listening_to string formatted with the app name.
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                retValue = true;
                break;

            // Stop is sent as an Intent to the service's own class with its stop action, not as a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
        }

        // Anything not handled here is offered to the superclass, whose result becomes the return
        // value.
        if (!retValue) {
            if (super.onOptionsItemSelected(item)) {
                retValue = true;
            }
            else {
                retValue = false;
            }
        }

        return retValue;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share action is forced into the toolbar with its icon. Otherwise
        // the item is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when a refresh action is needed. A refresh
        // animation that was requested before the menu existed starts now that the item can be
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean superValue = super.onCreateOptionsMenu(inflater, menu, false);

        return superValue;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onItemClick(final int position) {
        // Only non-negative positions start playback.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action as the group id (6 track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound, 4 share) and the row position as the item id. This is how
        // onContextItemSelected recovers both. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices whose TelephonyManager reports a phone type.
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position. -1 means the entry did not come from the row
        // menu, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is stored in trackInfoItem and progress dialog 3 is shown.
        // onPrepareDialog for id 3 then starts the fetch for that item.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // The sound entries need permission to change system settings. Below API 23,
            // canWriteSettings returns true. Otherwise, when the permission is missing, a dialog
            // leads to the system settings screen, and onActivityResult resumes the request under
            // request code 50.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Shares the description of a single row. A toast appears when there is no playlist or
            // no item at that position.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningToText = describeTrack(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download, then play. Playback is prepared as a PendingIntent for AudioService
            // carrying the track index, player type 0, the playlist id, the manager's action
            // prefix and the title when present, plus a nested PendingIntent that loads
            // Audio437395_playlist.json. This applies only to cacheable items that are not live
            // streams.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437395_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio437395_PlaylistManager.createLoadIntent(this, "Audio437395_playlist.json");
                        // Each PendingIntent gets its own code from IdGenerator.
                        // PendingIntents with the same request code and equal intents would
                        // otherwise be treated as one by the platform.
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent leaves nothing to start later, so the user is told
                        // and no download is requested.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent carrying AUTOPLAY true and the play
                        // PendingIntent starts the service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download without playback, for cacheable items that are not live streams. It uses
            // the bound cache service when present, and otherwise a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it, the entry falls through
                // and is still reported as handled.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both entries play the row, as a row click does.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track. startIndex is reset and auto-play is turned off before the
                // command is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resets the row's saved listening progress to 0. For the service's current track
                // it also seeks to 0. For other rows, only the cache service's stored progress is
                // cleared, and nothing happens without that service. The list redraws when
                // anything was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached file, through the bound service or, when it is unbound,
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Entries that broke out of the switch without acting, for example a disabled feature or a
        // missing item, are still reported as handled.
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent intent) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now granted, the stored sound request resumes, and it may still need the
        // storage permission. If not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // A fetch that is still running is cancelled and the blink timer is stopped, so neither
        // touches views after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // Only the reference is dropped here; unbinding is done in onStop.
        audioService = null;

        if (repeatingTask != null) {
            repeatingTask.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending fetch item is saved only when present; onCreate reads its presence as a
        // fetch still in progress.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

         // Binds the player once per start cycle; bindRequested prevents a second bind while the
         // first is still connecting. The START intent carries player type 0.
         if (!serviceBound && !bindRequested) {
             bindRequested = true;
             Intent intent = new android.content.Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
             intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
             bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
             // The cache service is bound with the player and unbound with it in onStop.
             bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
         }

        // Each receiver is created and registered only if absent, and onStop unregisters it and
        // sets it to null, so registrations never stack.
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the player.
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Results from the playlist manager's load, expand and save work.
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the control bar right away. With no service connected yet, this shows the stopped
        // "no track" state until playerConnection refreshes it.
        refreshPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the current track each time the screen leaves the
        // foreground.
        savePlaylistState();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-driven playlist is written back to Audio437395_playlist.json unless a save is
        // already running.
        if (playlistExpandable) {
            boolean isSaving = Audio437395_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // cacheService is nulled with the unbind, so later code falls back to sending intents.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so refreshPlayerUi and the setters look them up again.
        // progressUpdater stops rescheduling once seekBar is null.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action view and also clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info; dialog 3 is the indeterminate progress dialog shown while
        // that info is fetched.
        switch (id) {
            case 2: {
                // The inflated view is stored in trackInfoView because onPrepareDialog fills it
                // each time the dialog is shown, and onSaveInstanceState reads its scroll
                // position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing showingTrackInfo on OK or on cancel keeps
                            // onSaveInstanceState from restoring the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                return dialog;
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates a fresh dialog and runs onPrepareDialog again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo holds and the view exists. Apart from the
                // title, each of the five sections is shown only when its text is non-empty;
                // otherwise its heading, divider line and text view are hidden together. The title
                // falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHead != null) artistHead.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHead != null) albumHead.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHead != null) yearHead.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) shoutcastHead.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHead != null) shoutcastHead.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs after the current dialog
                            // preparation with the new text in place. It restores
                            // trackInfoScrollY, which showTrackInfo sets to 0 for a newly opened
                            // dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Starts the fetch for trackInfoItem when the progress dialog is prepared. Live
                // streams use MetadataFetchTask on the URI, unless the URI equals lastBadHtml;
                // then the info opens at once with empty metadata. Other items read their tags
                // with AssetInfoTask when they are assets, and with StreamInfoTask on the URI
                // otherwise.
                final AudioItem gettingTrackInfo = trackInfoItem;
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.type.isLiveStream()) {
                        if (isNewBadHtml(gettingTrackInfo.uri)) {
                            trackInfoItem = gettingTrackInfo;
                            // The listener also records a failing stream in lastBadHtml.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio437395_MetadataListener(this, gettingTrackInfo));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{gettingTrackInfo.uri});
                        }
                        else {
                            showTrackInfo(gettingTrackInfo, TrackMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = gettingTrackInfo;
                        // The tags fill artist, album and year of the info dialog.
                        TrackInfoCallback listener = new Audio437395_TrackInfoListener(this, gettingTrackInfo);
                        if (gettingTrackInfo.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetUri = gettingTrackInfo.uri;
                                // Assets live under the playlist's folder when it has one: folder
                                // "music" and URI "a.mp3" open "music/a.mp3". An empty or missing
                                // folder opens the URI as given.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    assetUri = folderName + "/" + assetUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(Audio437395.this, R.string.unable_to_open_asset, Toast.LENGTH_SHORT).show();
                                            Audio437395.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{gettingTrackInfo.uri});
                        }
                    }
                }
                else {
                    // Without an item, nothing can be fetched. The progress dialog is removed in a
                    // posted runnable, together with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio437395.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                                Audio437395.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            // Play gives the service this playlist and asks it to play the playlist's current
            // index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next go to the service. Otherwise
                // only the local cursor moves and the list redraws to show the new current row;
                // nothing is played.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and use the inactive tint. SHUFFLE
     * keeps the current drawable and applies the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows exactly one of play and pause. isPlaying combines the caller's flag with
     * isPlaylistPlaying, so pause is shown only when both hold.
     */
    private void updatePlayPauseButtons(boolean hasPlaylist) {
        boolean isPlaying = (hasPlaylist && isPlaylistPlaying());

        // The buttons are looked up again when their fields are null, as after recreation.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable with the inactive tint. ONE_TRACK
     * switches to the repeat-one drawable and ALL_TRACKS to the plain one, and both end with the
     * active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when there is
     * none). When a playlist exists, it also stores the playback state name and the current index.
     * refreshPlaylistView reads listIndex back to restore the scroll. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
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
     * The playlist itself goes through the manager's static last-playlist slot, which is set
     * before the SAVE intent; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.action.SAVE", null, this, Audio437395_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437395_playlist.json");
        Audio437395_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds a playlist with the same identity as this one, whatever its
     * playback state. Most service commands in this class are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Needs the bound cache service to map the stored file name to a path. A null or empty name
     * counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * With -1, the active tint becomes the text colour of the toolbar theme style when the theme
     * defines one; otherwise the previous tintColor is kept. Any other value is used directly. The
     * inactive tint is derived from the same theme and the active tint, or equals the active tint
     * when the theme attribute is absent.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            baseColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (baseColor != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, baseColor));
            }
        }
        else {
            tintColor = baseColor;
        }

        tintColorAlt = tintColor;
        baseColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseColor != 0) {
            tintColorAlt = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, baseColor), tintColor);
        }

        // These locals shadow the fields of the same names. Only colours are applied here, and the
        // fields are left unchanged.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint for their "on" states.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that no runtime check applies, and true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = android.provider.Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Otherwise, any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Stores the pending request first, because the dialog answer and the settings screen result
     * arrive later. OK opens the system write-settings screen for this package with request code
     * 50. Any other answer, or a cancel, drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Records the pending request again, then needs the storage write permission. If it is
     * missing, either an explanation dialog comes before the system prompt or the prompt appears
     * at once. In both cases the permission request code is the sound request code, which
     * onRequestPermissionsResult matches. With the permission already granted, the sound is set
     * right away.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio437395.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to
            // 4 (alarm). getSoundTypeName uses the same type values.
            switch (requestCode) {
                case 1:
                    setSoundForType(trackIndex, 1);
                    break;
                case 2:
                    setSoundForType(trackIndex, 2);
                    break;
                case 3:
                    setSoundForType(trackIndex, 4);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Cases 1 to 3 repeat the mapping of setSoundWithPermission for pendingTrackIndex. An
        // empty grantResults array, as when the prompt is interrupted, sets nothing. Other request
        // codes go to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForType(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForType(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForType(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is dropped whatever the outcome.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void expandPlaylist() {
        // Builds a playlist shell with the same storage key, modes and id as the one built in
        // onCreate, stores it in the manager's static slot, and sends an EXPAND intent naming the
        // four track resource arrays. SAVE_AFTER_EXPANDING asks the manager to write the result to
        // Audio437395_playlist.json. The refresh animation runs until PLAYLIST_EXPANDED or an
        // expanding error arrives.
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437395_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio437395/playlist_862328_245788_437395";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist scriptPlaylist = expander.build();
        Audio437395_PlaylistManager.setLastPlaylist(scriptPlaylist);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437395_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437395_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437395_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437395_track_types);

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437395_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long expireMilliSecs) {
        // Asks the manager to read Audio437395_playlist.json with the given maximum age. The
        // outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.action.LOAD", null, this, Audio437395_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437395_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMilliSecs);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // Attaches or updates the adapter, restores the saved scroll row and settles any pending
        // playback.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437395));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Pending playback needs both a playlist and the service. An auto-play track is played
        // only when the service is stopped, or paused on a different playlist. For example, with
        // autoPlayTrack 3 and the service paused on this playlist, nothing plays but the request
        // is still cleared. pendingRefresh follows the same rule with track 0, and the method
        // returns early when it is unset.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceUsesMine = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsesMine)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            }
            else {
                if (!pendingRefresh) {
                    return;
                }
                pendingRefresh = false;
                boolean serviceUsesMine = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsesMine)) {
                    playTrack(0);
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastPrompt) {
        // Applies the mode to the service and the local playlist, updates the icon, and stores the
        // mode name under REPEAT_MODE in the shared preferences file, which getRepeatMode reads
        // first. A null or empty prompt shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastPrompt != null && toastPrompt.length() > 0) {
            showToast(toastPrompt);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode soundType, String toastPrompt) {
        // The local playlist is shuffled when SHUFFLE is chosen. The service's playlist gets the
        // same mode, but it is shuffled only when hasSameOrder reports that its order differs from
        // the local one, for example not when both refer to one instance. The mode name is stored
        // under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = soundType;
            if (soundType == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = soundType;
            if (soundType == Playlist.ShuffleMode.SHUFFLE) {
                boolean localPlaylistIsUsed = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!localPlaylistIsUsed) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(soundType);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", soundType.name());
                editor.commit();
            }
        }

        if (toastPrompt != null && toastPrompt.length() > 0) {
            showToast(toastPrompt);
        }
    }

    private void startTitleBlink() {
        // Stops repeatingTask and makes the current-time text visible again. It does nothing
        // unless both exist.
        if (repeatingTask != null && currentTimeView != null) {
            repeatingTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(int trackIndex) {
        // Moves the playlist cursor, then starts playback only when the adapter has an item at
        // that index and the service is connected. Before the PLAY intent, the service gets this
        // playlist with startIndex 0 and auto-play off.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Send service command to start playback
            android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping titleView makes refreshPlayerUi re-read the now-playing text for the new
            // track.
            titleView = null;

             // If the service is not bound yet, the same PLAY intent is used to bind, and
             // playerConnection refreshes the UI afterwards. Otherwise the UI refreshes now.
             if (!serviceBound) {
                 bindRequested = true;
                 bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
             }
             else {
                 refreshPlayerUi();
             }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch(soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        String soundTypeName = getString(resId);
        return soundTypeName;
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this playlist, the seek
     * bar is enabled, and if a track is loaded its maximum is the duration and its progress the
     * position. Otherwise everything resets to 0:00 and the "no track" title.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is re-read from the service only when there is no title view yet,
                    // no status, or the "no track" placeholder, so a status set by a broadcast is
                    // not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String status = audioService.getNowPlayingText();
                        setTrackTitle(status);
                    }
                    int currentPos = audioService.getPosition();
                    String timeText;
                    // -1 means the position is unknown; it is shown as progress 0 and 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeText = TimeFormatter.format(currentPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

                    // Starts the one-second progress loop only while audio plays; progressUpdater
                    // then reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it holds this playlist, and the time
                // text follows the thumb in either case. Changes made by code, where fromUser is
                // false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passes the service's playing flag as hasPlaylist, so pause shows only while
                // audio is playing on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Stopped or foreign-playlist state: everything is zeroed, the title shows "no
                // track" and the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String status) {
        // The text is also kept in statusText, which is saved across recreation and compared with
        // the "no track" placeholder elsewhere.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first, with OFF as the default; Playlist.RepeatMode.valueOf throws if
        // an unknown name was stored. The playlist, then the service, then OFF are used only when
        // no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Uses the same lookup order as getRepeatMode, with PLAYLIST_MODE as the key and
        // SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the repeat and shuffle modes. savePlaylistState and
        // refreshPlaylistView use the activity's own getPreferences store instead, so the two sets
        // of keys live in different files.
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    private void setSoundForType(int trackIndex, int soundType) {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid, that the item is not a live stream and, for ringtones, that the device
        // has telephony. Each failure shows its own toast. On success, SetRingtoneService receives
        // the item, the playlist folder and the sound type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (!hasTelephony() && soundType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        // One Toast is created lazily and reused, so a new message replaces the text of one still
        // showing instead of queueing another.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startRefreshAnimation() {
        boolean needAction;
        // Without the menu item yet, the request is recorded in startProgressWhenReady, which
        // onCreateOptionsMenu checks. With the item present, the action view expands now and the
        // flag is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needAction = false;
        }
        else {
            needAction = true;
        }
        startProgressWhenReady = needAction;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded playlist. If the service has no playlist, the
        // loaded one is simply handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the current local one, only the playback
                // state is carried over. Otherwise the service must hold the same playlist
                // identity, or nothing is changed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int prevIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the
                    // service's current item. If not, the current item is looked up in the loaded
                    // playlist first by identity and then by URI. For example, a track that moved
                    // from position 2 to 5 in the reload is found at 5.
                    if (prevIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(prevIndex), audioService.getCurrentItem())) {
                        // Find the current track in the loaded playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            prevIndex = loadedPlaylist.indexOf(item);
                            if (prevIndex == -1) {
                                // Not found; try to find it by URI
                                prevIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            prevIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the loaded playlist's
                    // cursor where it was.
                    if (loadedPlaylist.isValidIndex(prevIndex)) {
                        loadedPlaylist.setCurrentIndex(prevIndex);
                    }
                }

                // The loaded copy takes the service's playback state, so both report the same
                // state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the seek bar and the time once, then posts itself again after 1000 ms while the
     * service is playing. The loop ends when playback stops, the service reference is cleared, or
     * onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else {
                    // -1 is passed on as the progress value, and the time shows 0:00.
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private boolean isNewBadHtml(String url) {
        // True only for a non-null URL that differs from lastBadHtml; a null URL counts as not
        // new.
        boolean isNew = (url != null && !url.equals(lastBadHtml));
        return isNew;
    }

    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Clears the fetch state at once and posts the dialog work to handler, so the dialogs
        // change on the main thread whichever thread calls this.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final TrackMetadata shoutcastMetadata = metadata;
            final AudioItem ringtoneItem = item;
            handler.post(new Runnable() {
                public void run() {
                    String separator;
                    String shoutcastDescription;

                    // The progress dialog is removed before the info dialog appears.
                    removeDialog(3);

                    if (shoutcastMetadata != null && shoutcastMetadata != TrackMetadata.empty()) {
                        separator = System.getProperty("line.separator");
                        // With stream metadata, the current song goes under the item title after a
                        // blank line: item "Radio" and song "Song" give "Radio", two line
                        // separators, then "Song". An empty song title leaves the item title
                        // alone.
                        trackInfoTitle = (shoutcastMetadata.getSongTitle().length() > 0) ? ringtoneItem.title + separator + separator + shoutcastMetadata.getSongTitle() : ringtoneItem.title;
                        // A non-zero online value counts as online. The five status lines are
                        // joined with the platform line separator.
                        shoutcastDescription = getString((shoutcastMetadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);
                    }
                    else {
                        // Without metadata, the stream status section stays empty, and
                        // onPrepareDialog hides it.
                        trackInfoTitle = ringtoneItem.title;
                        shoutcastDescription = "";
                    }

                    trackInfoShoutcast = shoutcastDescription;
                    // Artist, album and year are cleared, so their sections stay hidden in this
                    // dialog. The description comes from the item, and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ringtoneItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(ringtoneItem.uri);
                }
            });
        }
    }

    private String describeTrack(AudioItem audioItem) {
        String retValue = "";

        if (audioItem != null) {
            String paren = null;
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                paren = audioItem.uri;
                if (paren != null && paren.length() > 0) {
                    retValue = audioItem.uri;
                }
            }
            else {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String copyright = audioItem.copyright;
                final boolean isAlbum = (album != null && album.length() > 0);
                final boolean isArtist = (artist != null && artist.length() > 0);
                final boolean isCopyright = (copyright != null && copyright.length() > 0);
                if (isAlbum || isArtist || isCopyright) {
                    title += " (";
                    if (isAlbum) {
                        title += album;
                        if (isArtist) {
                            title += ", " + artist;
                            if (isCopyright) {
                                title += ", " + copyright;
                            }
                        }
                        else if (isCopyright) {
                            title += ", " + copyright;
                        }
                    }
                    else {
                        if (isArtist) {
                            title += artist;
                            if (isCopyright) {
                                title += ", " + copyright;
                            }
                        }
                        else {
                            if (isCopyright) {
                                title += copyright;
                            }
                        }
                    }
                    title += ")";
                }

                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                retValue = title;
            }
        }

        retValue = getString(R.string.listening_to, retValue);

        return retValue;
    }

    /**
     * Background pass that makes the cache service's records match the files on disk and the
     * player's state. activity must be set before execute, because doInBackground reads the
     * playlist, both services and the file check through it. It returns whether any record
     * changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437395 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;

            Playlist localPlaylist = activity.playlist;
            if (localPlaylist != null && activity.cacheService != null) {
                // Both cache preferences are read once per pass.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean needToQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing another playlist, serviceItem is
                    // AudioItem.empty(), so each row is compared with that empty item.
                    boolean serviceUsesMine = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = serviceUsesMine ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount =  activity.playlist.size();
                    // The loop checks isCancelled on every row, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item =  activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(serviceItem);
                            if ( activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem =  activity.cacheService.getCacheItem(url);
                                // A record marked downloaded loses the flag when its file is gone
                                // or caching is disabled.
                                if (cacheItem.downloaded) {
                                    boolean found = (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
                                    if (!found) {
                                        activity.cacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
                                    if (found) {
                                         activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                         activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // status comes from the record fetched at the start of this row,
                                // before any of the updates above.
                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued items that are cacheable and not
                                // live streams are requested again. Rows marked PLAYING or
                                // STREAMING that are not the service's current track are set to
                                // STOPPED.
                                if (needToQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                         activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!serviceUsesMine || !isCurrent)) {
                                     activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current row becomes STREAMING or PLAYING while audio
                            // plays, and PAUSED while paused. In any other service state the row
                            // is skipped and modified is not set.
                            if (serviceUsesMine && isCurrent) {
                                if ( activity.audioService.isPlaying()) {
                                    if ( activity.audioService.isStreaming()) {
                                         activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                         activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if ( activity.audioService.isPaused()) {
                                     activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run. Rows whose record needs no
                    // change skip to the next row before modified is set.
                    int itemCount =  activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item =  activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if ( activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem =  activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean found = (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
                                    if (found) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
                                    if (found) {
                                         activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                         activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // The list redraws only for a finished pass that changed something and while the view
            // still exists.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist; all other broadcasts
     * are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing rebuilds the whole bar, which also restarts progressUpdater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Stopped zeroes the position and shows play. A real status title is blanked,
                    // while the "no track" text is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused starts the blink timer, which flashes the current-time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (repeatingTask != null) {
                            repeatingTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" placeholder. Non-empty text is
                // blanked while the service is stopped and a status other than the placeholder is
                // showing.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                // Errors replace the title; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            boolean serviceUsesMine = false;

            String action = intent.getAction();

            // serviceUsesMine is computed before playlist is replaced, and a service with no
            // playlist counts as using this one. It can be true only when audioService is
            // non-null.
            if ("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceUsesMine = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                // The user's stored modes override the ones inside the loaded playlist.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio437395_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    // syncServicePlaylist may hand the loaded playlist to the service with its
                    // current track kept.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back right away through savePlaylist.
                    savePlaylist();

                    if (serviceUsesMine) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused service on this playlist starts the blink timer again, as
                    // playerConnection does.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (repeatingTask != null) {
                            repeatingTask.start();
                        }
                    }
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or missing load falls back to a fresh expansion.
                expandPlaylist();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without saving, because expandPlaylist
                // already requested SAVE_AFTER_EXPANDING. The refresh animation stops even when no
                // playlist came back.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceUsesMine = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio437395_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsesMine) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437395.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error stops the refresh animation; load and save errors change
                // nothing here. The STATUS extra must name a PlaylistStatus constant.
                String status = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // The service comes from the binder's serviceRef; the bar is then refreshed and the
            // two playlists reconciled.
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (repeatingTask != null) {
                    repeatingTask.start();
                }
            }

            // If the service already holds a non-empty playlist with this identity, the activity
            // adopts the service's instance, so both work on one object. If the service has no
            // playlist or an empty one, it gets this playlist. A service playing another playlist
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play or refresh playback is served here when the service connects
                // after the playlist was ready. playTrack itself still needs an adapter item at
                // that index.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The icons are set from the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            // cacheBound lets onStop know it must unbind.
            cacheBound = true;
            // setCurrentFile is called before mergeAndDelete. This order is kept as written.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio437395_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A disconnect clears cacheBound and cacheHandle; cacheService is nulled only in
            // onStop.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible. The timer is started
     * when playback is paused and stopped by startTitleBlink and onDestroy.
     */
    private BlinkTimer repeatingTask = new BlinkTimer (new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
