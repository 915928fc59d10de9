/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService by sending it action Intents.
 * Downloads and cache state go through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded by the Audio437415_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. The playlist and
 * audioService fields are shared by all handlers, and isCurrentPlaylist() decides whether service
 * state is shown. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Setting a track as ringtone, notification or alarm sound first
 * needs the write-settings permission and then storage permission.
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
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the control buttons, and as the adapter's row-click and row
 * context-menu listener, so all user input ends in the methods below.
 */
public class Audio437415 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by savePosition, which stores the first fully visible row, and refreshAdapter, which
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and restored in onCreate.
     * Several handlers compare it with the no_track string to decide whether the title must be
     * cleared or replaced.
     */
    private String statusText;

    private boolean retainingConfig;
    /**
     * When true, the next onServiceConnected or refreshAdapter call starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean restorePending;

    /**
     * Playlist index to start once both the list and the service are ready. It is read from the
     * "AutoPlayTrack" extra only on a fresh start. -1 means none. onServiceConnected or
     * refreshAdapter uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Ringtone request waiting on a permission answer. The code is the context menu group (1
     * ringtone, 2 notification, 3 alarm) and the arg is the playlist index. -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private int rotationValue = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onServiceConnected from the binder. Every use is guarded with a null check because it
     * may be null before binding or after onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared only when onStop unbinds. It stops onStart from binding a
     * second time while the first connection is still on its way.
     */
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection's connect and onStop. cacheService itself is cleared in onStop.
     */
    private boolean cacheBound;
    private CacheServiceHolder cacheObserver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Set when the playlist is expandable. It keeps the refresh item in the options menu and is
     * saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Menu item whose action view is expanded as a progress sign while the playlist expands. It is
     * null when the menu has not been built yet or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested before refreshItem existed, so onCreateOptionsMenu can
     * show it once the menu is built. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the playlist must be loaded or expanded through the playlist manager instead of
     * being built only from resources. onRestart and onStop check it, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the bound cache service.
     */
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through AppNameResolver.resolveId. It is passed to
     * AppNameResolver.getAppName for the default share message.
     */
    int accentColor = -1;
    /**
     * Initial literal is replaced by applyTheme when a toolbar theme resolves or a color is passed
     * in. It tints play, pause, previous, next and the time and title texts.
     */
    private int tintColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyTheme derives it
     * from tintColor through ThemeUtils.getInactiveColor.
     */
    private int indicatorColor = -536870913;

    private static boolean logEnabled = true;

    // configurable properties
    private boolean ringtoneEnabled = true;
    /**
     * These four flags gate the notification, alarm and share entries in a row's context menu and
     * their handlers. ringtoneEnabled also gates the ringtone entry.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Shared static checker that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Builds "audio_event" from the lowercased "Audio" plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // used for track info dialog
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be open. It is cleared by the dialog's OK and
     * cancel handlers and saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * These six strings are the dialog contents. setTrackInfo writes them, onPrepareDialog shows
     * each one only when non-empty, and they survive recreation through the saved-state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured on save and reapplied with a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is saved as the parcelable "GettingTrackInfo", so a
     * recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata could not be read. isNewBadHtml compares against
     * it so the same stream is not queried again. volatile makes a write from another thread
     * visible here.
     */
    volatile String lastBadHtml;
    /**
     * Ids for the activity-managed dialogs created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PENDING_DIALOG = 3;

    /**
     * Created on the thread that builds the activity, so posted runnables run there. Toasts and
     * dialog changes requested from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the playback service. On connect it reconciles this activity's playlist with
     * the one the service already holds, then starts any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The service comes out of the binder's serviceRef. audioService may still be null
            // here, so each step below checks it before use.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // fit title, seekbar etc. to current playback information
            updatePlayerUI();

            // start blinking seconds if playback is paused
            if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciliation runs only when both sides exist. If the service already holds a
            // non-empty list that isSamePlaylist reports as this one, the service's instance is
            // adopted so both share its current index and state. A different list in the service
            // is left alone. An empty or absent list is replaced by this activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // service already has playlist; decide whose to use
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and autoplay turned off before any play
                        // request, the same preparation the other play paths here perform.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // refresh recycler's copy
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service does not yet have playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay index takes precedence over restorePending. Either one is
                // consumed here so refreshAdapter does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    restorePending = false;
                } else if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }

            // Redraws the shuffle and repeat indicators from the stored preferences now that the
            // service may have changed the list.
            refreshControls();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, used for downloads, cancellation, deletion and item
     * progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // manage specific cache file for this activity
            cacheService.setCurrentFile("audio_cache.dat");

            // preload cache items for this activity
            cacheService.mergeAndDelete("Audio437415_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the flag and cacheObserver. cacheService itself stays until onStop.
            cacheObserver = null;
        }
    };

    /**
     * Visibility the next blink tick applies. It flips on every tick.
     */
    private boolean blinkVisible = false;

    // toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick of the blink timer shows or hides the current time. startBlink runs it while
        // paused, and stopBlink stops it and forces the view visible again.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // While the service reports playing, this runnable reposts itself on the seek bar every
        // 1000 ms, so it stops by itself once playback pauses or stops. A position of -1 means the
        // service has none, and the text then shows "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other row is
     * started through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the playlist position, so
     * onContextItemSelected can decode both. For example, a long press on row 3 with ringtone
     * allowed on a phone adds group 1 with item id 3. The header falls back to a generic title
     * when the row has no item, and track info is offered only for a real item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // track info menu item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // only offer ringtone when the device is a phone
            if (ringtoneEnabled && hasPhone()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437415_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the one requestSettingsPermission passes to startActivityForResult. Back
     * from the system settings screen, the ringtone flow moves on to the storage step only if
     * writing settings is now allowed and a request is still pending. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null views are ignored. Each button id maps to one playback intent or mode change. Transport
     * commands go to the service as Intents rather than as direct calls.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Hands the whole list to the service before playing, so the service plays this list.
            // The track index is the list's current index, or 0 when there is no list.
            if (id == R.id.play) {
                // play
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // pause
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // skip to previous item
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // we're not active; just change currently selected index
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // skip to next item
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // we're not active; just change currently selected index
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // got a sequential / shuffle indicator click
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle between repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each click advances the repeat mode in the cycle OFF to ONE_TRACK to ALL_TRACKS
                // and back to OFF, storing it and announcing it with a toast.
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
     * Item id -1 carries no playlist position, so super handles it. Every other entry has its
     * group id decoded by the branches below, and each handled group returns true even when its
     * guard fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows track info. pendingItem must be set before showDialog, because
        // onPrepareDialog of the pending dialog reads it to pick and start the fetch task.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem selection = playlist.getItem(itemId);
                if (selection != null) {
                    selection.type.isLiveStream();
                    pendingItem = selection;
                    showDialog(TRACK_INFO_PENDING_DIALOG);
                }
            }
            return true;
        }
        // Groups 1, 2 and 3 set a ringtone, notification sound or alarm sound. When settings can
        // already be written, the flow goes straight to the storage permission step. Otherwise the
        // user is first asked for write-settings access, and onActivityResult resumes the flow.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                return true;

            // Group 4 shares a text/plain message built by describeItem. A message of length 0 is
            // replaced by the app-name default. A missing item or list shows a toast instead of
            // sharing.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(itemId);
                        if (selection != null) {
                            String message = describeItem(selection);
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

            // Group 11 downloads a cacheable, non-live track and passes along a play PendingIntent
            // for AudioService. That intent carries the index, the playlist id, the manager
            // prefix, the title, and a nested PendingIntent that loads the saved JSON playlist.
            // Each PendingIntent gets a fresh code from IdGenerator.next(), because PendingIntents
            // that differ only in extras would otherwise match an existing one.
            case 11:
                // download and play when done
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(itemId);
                    if (selection != null && selection.isCacheable() && !selection.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = selection.title;
                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437415_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio437415_PlaylistManager.createLoadIntent(this, "Audio437415_playlist.json");
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing to start playback later, so the
                        // download is not requested.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Prefers the bound cache service. Without it, a DOWNLOAD Intent with the
                        // same uri, the autoplay flag and the play PendingIntent reaches the
                        // service unbound.
                        if (cacheService != null) {
                            cacheService.download(selection.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", selection.uri);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // Group 12 downloads a cacheable, non-live track without playing it. It uses the bound
            // service when present and otherwise a DOWNLOAD Intent with AUTOPLAY false.
            case 12:
                // download
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(itemId);
                    if (selection != null && selection.isCacheable() && !selection.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selection.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", selection.uri);
                        downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Group 13 cancels a download, but only through the bound cache service. Without it
            // nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selection = playlist.getItem(itemId);
                    if (selection != null) {
                        cacheService.cancelDownload(selection.uri);
                        return true;
                    }
                }
                return true;

            // Groups 14 and 15 both just start the row's track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Group 16 pauses only when the service is playing this list and the row is the
            // current track. Any other row is a no-op.
            case 16:
                // pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                // stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Group 18 rewinds. On the current track of the active list it seeks to 0 and also
            // zeroes the cached progress. For any other row only the cached progress is zeroed,
            // which needs the cache service. Rows are redrawn only when something changed.
            case 18:
                // rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Group 19 deletes a track's cached file through the bound service, or through a
            // DELETE Intent when unbound.
            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(itemId);
                    if (selection != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selection.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", selection.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the controls and list, restores saved dialog and menu state, picks up an autoplay
     * request, and then either starts loading the playlist through the manager or builds it from
     * resources at once. Theme colors are applied last, once all controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio437415_activity_title);
        // The controls come from a ViewStub. NO_ID keeps the inflated layout's own id, so
        // findViewById(R.id.music_controls) in onToolbarSwatchReady still finds it. A null result
        // hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if still null, because updatePlayButtons may already have
        // cached them. Every control that exists routes clicks to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // prepare recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count does not change the RecyclerView's size, so it can skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. A value other than -1 is kept.
        if (accentColor == -1) {
            accentColor = AppNameResolver.resolveId(this);
        }

        // The track info fetch counts as pending when the dialog was showing or a fetch item was
        // saved. The keys must match the ones onSaveInstanceState writes, including
        // "LastBad7Html".
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text into the view only when one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // use starting Intent of this activity to determine which (if any)
        // playlist item to start
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not restart the requested
        // track. The notification extra is read but not kept.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        restorePending = false;

        // load list from saved configuration, expand if needed, display, and
        // save
        if (!Audio437415_PlaylistManager.isLoading(this)) {
            // Runs only when the manager is not already loading. An expandable list is loaded
            // through the manager with a maximum age of 86400000 ms (24 hours). The age is 0 when
            // a track info dialog is showing or pending.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437415_track_types, R.array.Audio437415_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // build list from local resource files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built right away from the four resource arrays. It uses
                // the same storage key and playlist id (the class name) as expandPlaylist, and
                // takes shuffle and repeat from the stored preferences.
                expander.storageKey = "Audio437415/playlist_862328_245788_437415";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio437415_track_files,
                        R.array.Audio437415_track_titles, R.array.Audio437415_track_descriptions,
                        R.array.Audio437415_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.playlistId = getClass().getName();
                playlist = withResources.build();

                // display list
                refreshAdapter();
            }
        } else {
            // While the manager is loading, expandability is recomputed only on a fresh start,
            // because a recreated activity restored it from the bundle. A running expansion shows
            // the refresh progress again.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio437415_track_types, R.array.Audio437415_track_files);
            }
            if (Audio437415_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // allows user to adjust volume appropriately with volume key
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // make ad views available
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the display's current rotation when the display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationValue = display.getRotation();
        }

        // -1 asks applyTheme to take the text color from the toolbar theme. onToolbarSwatchReady
        // later calls it again with a real color.
        applyTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and cached until removeDialog. onPrepareDialog runs
     * before every show and fills in the data.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so saved state no longer marks the
                // dialog as open.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            // Cancelling the indeterminate progress dialog cancels the running fetch and removes
            // the dialog, so the next request builds a fresh one and onPrepareDialog starts a new
            // fetch.
            case TRACK_INFO_PENDING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its share icon when sharing is enabled
        // and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove share item
            menu.removeItem(R.id.share);
        }

        // set up refresh menu item if needed
        if (refreshNeeded) {
            // The refresh item is kept only for lists the manager expands. A progress request made
            // before the menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflator, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and stops the blink timer before the activity goes away, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items this method handles return true. Unhandled ones, including the shuffle items after
     * their mode has been applied, go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll and player position is saved first so the re-expanded list can return
                // to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The three repeat items set the mode without a toast, and only when a playlist
            // exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                // access current item and see if we can share it
                String message = "";
                // The share text prefers what the service is playing: "listening to" with its
                // now-playing text unless that is empty or the no_track string, then a space and
                // the uri if the item is shareable. Example: text "Song" with a shareable uri
                // gives the formatted title, a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the list's current item is described instead.
                    message = describeItem(playlist.getCurrentItem());
                }

                // With neither source, the default names the app.
                if (message.length() == 0) {
                    // use default message
                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            // defer to superclass
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /*
     * onPrepareDialog() binds each invocation of a dialog to the data
     * to be presented in it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog each field is handled the same way: its heading, divider and text
        // are shown when the value is non-empty and all set GONE otherwise, so empty fields leave
        // no gap. For the pending dialog this picks and starts the fetch.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // set title appropriately depending on current text
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title string instead.
                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the description has been laid out.
                        // Scrolling before layout would have no content height to scroll into.
                        if (scrollView != null) {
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
        } else if (id == TRACK_INFO_PENDING_DIALOG) {
            // The fetch method depends on the item. A live stream gets a metadata fetch unless its
            // uri is the last one that failed. An asset file is read through its file descriptor.
            // Anything else goes through a stream info fetch. Each started task is stored in
            // pendingTask so cancel and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // set up async stream metadata task
                        pendingItem = item;
                        // The listener also records a failing stream in lastBadHtml.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio437415_MetadataListener(this, item));
                        // The task keeps a listener holding this activity and the item, and its
                        // result reaches showTrackInfo through that listener.
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // show dialog with no real content if we could not get diagnostics
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Non-live items share one listener type for both the asset and the stream case.
                pendingItem = item;
                TrackInfoCallback listener = new Audio437415_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist's folder when one is set. For example,
                        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3". A null or empty
                        // folder opens the uri as is.
                        String fileUri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio437415.this, getString(R.string.unable_to_fetch_file_based_track_info, item.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                pendingTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item means there is nothing to fetch, and an empty name is shown in the
            // failure toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio437415.this, getString(R.string.unable_to_fetch_track_info, ""), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // ensure sequential / shuffle is proper
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored shuffle mode, so the radio group
        // reflects SharedPreferences rather than the list object.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(selectedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // handle appropriate display of repeat mode item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        // Repeat mode maps to its menu id, with OFF as the fallback id.
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // ensure that the correct item is checked in the menu
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(selectedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the context menu groups. They map to ringtone types 1, 2 and 4, the
     * same mapping as in requestStoragePermission. The playlist index comes from
     * pendingRequestArg. The pending request is cleared afterwards in every case, including other
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Coming back to an expandable list refreshes ads. It re-expands when the manager reports
     * EXPANDED and reloads with a 24-hour maximum age when it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio437415_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // A fetch in progress is saved as its item so onCreate can treat the dialog as pending.
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // handle latest status of scrollview within track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is captured only while the dialog is showing. Otherwise no value
            // is written, and onCreate falls back to 0.
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // track management
        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread on each start in case the preference changed while stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service if not bound
        if (!serviceBound && !bindRequested) {
            // Both services are bound together, and onStop unbinds both. PLAYER_TYPE 0 is the same
            // value the play paths send.
            bindRequested = true;
            Intent service = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it. Each start and stop pair is therefore balanced, and no receiver is registered twice.
        if (audioReceiver == null) {
            // register receiver for audio service state changes
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Listens for the ringtone service's success and error results.
        if (ringtoneReceiver == null) {
            // register receiver for ringtone service results
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for the manager's loaded, not loaded, saved, expanded and error broadcasts for
        // this playlist.
        if (playlistReceiver == null) {
            // register receiver for playlist manager updates
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // prepare UI contents
        updatePlayerUI();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // playlist check for saving
        if (playlistExpandable && !Audio437415_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the playlist when it is expandable and the manager is neither saving nor
            // expanding, so a save does not overlap a running one.
            savePlaylist();
        }
        // shutdown cache task if present
        if (cacheTask != null) {
            // The cache task uses the cache service, which is released just below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // let go of service connection if we have one
        if (serviceBound) {
            // Clearing bindRequested lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // stop listening to service
        if (audioReceiver != null) {
            // Unregistering here pairs with registration in onStart. The receivers are nulled so
            // onStart creates new ones.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // release ui element references
        trackTitleView = null;
        // Both views are looked up again on the next use: setTrackTitle finds the title view, and
        // updatePlayerUI finds the seek bar.
        seekBar = null;

        // clear the progress indicator
        stopProgress();
    }

    /**
     * rgb -1 means no toolbar color, and the controls' background is then left alone. The title
     * color is still applied to the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleColor);
    }

    /**
     * Intentionally empty override.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // make sure user is setting ringtone on an actual phone
    private boolean hasPhone() {
        // Assumes a phone when no TelephonyManager is available, and reports none only when the
        // phone type is PHONE_TYPE_NONE.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 to their display names. Any other code throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int id;
        switch (type) {
            case 4:
                id = R.string.alarm_sound;
                break;
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Refuses when external storage is not mounted, when the index is invalid, or when the item is
     * a live stream. Type 1 (ringtone) also requires a phone. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selection = null;
            if (playlist != null) {
                // get list item for this view
                if (playlist.isValidIndex(index)) {
                    selection = playlist.getItem(index);
                }
                if (selection != null) {
                    if (selection.type.isLiveStream()) {
                        // cannot set ringtone on live stream...
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (type != 1 || hasPhone()) {
                        // set as requested ringtone type
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder is passed so the service can locate asset tracks stored under
                        // the playlist's folder.
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", selection);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // can't set the ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // error getting item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no access to storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recognizes the ringtone service's success and error actions and does nothing else with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results to this activity. A loaded or expanded list replaces the
     * current one and is merged into the service. A failed load falls back to expanding. A failed
     * expansion only ends the progress sign.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resume;
            // resume must be computed before playlist is replaced, because it compares the
            // service's list with the list this activity showed until now.
            if ("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if the service should take over the loaded list
                resume = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded list gets the stored repeat and shuffle modes, so the user's choice
                // wins over whatever was saved with the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio437415_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging happens before the adapter refresh so the rows show the service's
                    // current index and state.
                    mergeWithService(playlist);

                    refreshAdapter();
                    refreshControls();

                    // A freshly loaded list is written back to the JSON file, which also refreshes
                    // its saved age for later age-limited loads.
                    savePlaylist();

                    // The service takes over the new list only if it had none or was playing the
                    // same list.
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // update ui
                    updatePlayerUI();

                    if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is built anew by expansion.
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if the service should take over the expanded list
                resume = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Same steps as the loaded case except saving, because the EXPAND request already
                // asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio437415_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithService(playlist);
                    refreshAdapter();
                    refreshControls();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion is over whatever its result, so the refresh progress stops.
                stopProgress();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do right now
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws on a name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING stops the progress sign.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives nothing useful: onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with playback state,
     * off the main thread. It returns Boolean true when any entry changed, and onPostExecute then
     * redraws the rows. activity must be set before execute, because doInBackground reads it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437415 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // determine if caching is on and if auto download is enabled
                boolean pinIfPresent = CachePreferences.isCacheEnabled();
                // pinIfPresent is the cache-enabled setting. autoCache controls whether QUEUED
                // items start downloading here.
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this activity's list, not that audio
                    // is audible. When it is false, currentItem is AudioItem.empty(), so no row
                    // counts as current.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With a service but a different list, no row counts as current, and every
                    // PLAYING or STREAMING row below is marked STOPPED.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled so onStop's cancel ends a long scan early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isCurrent = listItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is on and its
                                // file exists. Otherwise it is unpinned.
                                if (item.downloaded) {
                                    // unpin if the file is not actually on the device
                                    if (!(pinIfPresent && activity.isCachedFilePresent(item.fileName))) {
                                        // Example: an entry marked downloaded while caching is off
                                        // is unpinned and counts as a change, even when its file
                                        // exists.
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in state DOWNLOADED but not pinned is pinned when
                                    // caching is on and the file exists. Otherwise it is reset to
                                    // NONE.
                                    if (pinIfPresent && activity.isCachedFilePresent(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // Queued entries start downloading when auto download is on, but
                                // only for cacheable, non-live tracks. The state used is the one
                                // read before the pin changes above.
                                if (autoCache && itemState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.download(listItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    // mark past states appropriately
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the active track is set to STOPPED.
                                    changed = true;
                                }
                            }
                            // The active row gets STREAMING or PLAYING while audio plays, PAUSED
                            // while paused, and is left as it is in any other state.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState activeState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activeState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        activeState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activeState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, activeState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin rules run. The same file check
                    // decides whether downloaded entries stay pinned or DOWNLOADED entries are
                    // pinned or reset.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    if (pinIfPresent && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (pinIfPresent && activity.isCachedFilePresent(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when not cancelled, something changed, and the list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False with no cache service or an empty name. Otherwise it checks that the file exists at
     * the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /*
     * Hands the given playlist to the service, keeping the current track
     * position when the service already plays the same list.
     */
    private void mergeWithService(Playlist local) {
        // Hands the local list to the service while keeping the track the service is on. If the
        // service holds a different list (isSamePlaylist false), nothing is handed over. A service
        // with no list simply receives the local one.
        if (audioService != null && local != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // The index is recomputed only when the service's list is not equal to the
                // playlist field. The service's playback state is copied to local in both cases.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(local)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's own current index is kept when it still points at the
                    // service's current item. Otherwise the item is searched in local by identity
                    // and then by uri. Example: index -1 and a current item with uri "b.mp3" at
                    // position 2 of local gives index 2.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = local.indexOf(current);
                            if (index == -1) {
                                index = local.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or is out of range leaves local's current
                    // index unchanged.
                    if (local.isValidIndex(index)) {
                        local.setCurrentIndex(index);
                    }
                }
                local.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(local);
            audioService.startIndex = 0;
        }
    }

    private void refreshControls() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Expands the refresh item's action view as a progress sign when the menu exists. Otherwise
     * progressPending records the request so onCreateOptionsMenu can apply it.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the progress view if the menu exists, and clears any request still waiting for the
     * menu.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until setTimeCurrent has looked up timeCurrentView.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();

            // make sure we do not leave an invisible time view
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again if onStop released it, then shows position 0 and "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void applyTheme(int color) {
        // -1 means take the text color of the toolbar theme. When no toolbar theme attribute
        // resolves, tintColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        // Indicators default to the tint and get the theme's inactive variant when a toolbar theme
        // exists. Shuffle and repeat use this color, and every other control uses tintColor.
        indicatorColor = tintColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), tintColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(tintColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(tintColor);
        }
    }

    /**
     * Applies the mode to both the local list and the service's list. The service list is shuffled
     * only when there is no local list or its order differs from the local one. The mode is stored
     * under "PLAYLIST_MODE" so getShuffleMode and later loads use it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Without a service list only the local side and the stored preference change.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update shuffle indicator if it exists
        updateShuffleIndicator(shuffleMode);

        // save current mode for next load
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so a getShuffleMode call right after reads the new value.
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", shuffleMode.name());
                editPrefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, redraws the indicator, and stores
     * the mode name under "REPEAT_MODE". A toast appears only when a message is given, so the menu
     * paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update repeat indicator if it exists
        updateRepeatIndicator(repeatMode);

        // save current mode for next load
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());
                editPrefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // update repeat indicator if it exists
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        // OFF shows the repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon in
        // the tint. ALL_TRACKS shows the repeat icon in the tint. The last setColorFilter applies
        // the chosen color.
        if (repeatIndicator != null) {
            Drawable resultDrawable;
            int color;
            switch (repeatMode) {
                case OFF:
                    resultDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(resultDrawable);
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    resultDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(resultDrawable);
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    resultDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(resultDrawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    resultDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(resultDrawable);
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // update shuffle indicator if it exists
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Drawable resultDrawable;
            int color;
            // SEQUENTIAL sets the shuffle icon with the inactive color. SHUFFLE keeps the current
            // drawable and only changes its color to the tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    resultDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(resultDrawable);
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    resultDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(resultDrawable);
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, separate from getPreferences,
     * which savePosition uses for scroll and track data.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored. Enum.valueOf throws on
     * a stored name that is not a RepeatMode. The fallbacks to the list, the service and OFF apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedMode);
        }
        if (repeatMode == null) {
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default stored name and
     * "PLAYLIST_MODE" as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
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
     * Reuses a single Toast, so quick repeated mode changes replace the text of the shown toast
     * instead of queuing new toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * Marks the index as current in the list. Playback is requested only when the adapter has an
     * item at that index and a service is known. Example: index 5 sends a play Intent with
     * TRACK_INDEX 5 after handing the service this list.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // set up playlist (includes mode)
            audioService.setPlaylist(playlist);

            // set start index of list before sending play message
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action and service class come from the service instance itself.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // do not reuse single-time view references
            trackTitleView = null;

            // make sure we are bound to service
            if (!serviceBound) {
                // If the connection was lost, the same Intent is used to bind again, and
                // onServiceConnected then refreshes the UI.
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // update UI if and only if we are bound (if not bound, is updated on bind)
            updatePlayerUI();
        }
    }

    /**
     * Builds a new playlist from the expander settings with the same storage key and id as
     * onCreate, and publishes it on the manager before starting the EXPAND service. The Intent
     * carries the four resource array ids, the JSON file name and a save-after-expanding flag. The
     * refresh progress is shown until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437415_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio437415/playlist_862328_245788_437415";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio437415_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437415_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437415_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437415_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437415_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437415_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /*
     * Starts loading of the playlist from its JSON file, only if the saved
     * copy is older than the given age.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver then
        // adopts the list or expands instead.
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.action.LOAD", null, this, Audio437415_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437415_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /*
     * Stores current position in the list along with player state and
     * current track.
     */
    private void savePosition() {
        // Stores the first fully visible row under "listIndex", plus the list's playback state
        // name and current index when a list exists. Example: with no fully visible row
        // (NO_POSITION) index 0 is stored, and refreshAdapter scrolls to the top.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // handle case where there is no first completely visible item
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", index);

                    // save current status and playlist index
                    if (playlist != null) {
                        editPrefs.putString("playerState", playlist.playbackState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commits synchronously
                    editPrefs.commit();
                }
            }
        }
    }

    /*
     * Starts saving the current playlist to Audio437415_playlist.json.
     */
    private void savePlaylist() {
        // The list to save is handed over through the manager's static current playlist, which
        // must be set before the service starts.
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437415.PlaylistManager.action.SAVE", null, this, Audio437415_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437415_playlist.json");
        Audio437415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Shows the current playlist in the recycler view and starts any
     * pending auto-play.
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
        // row saved by savePosition.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437415));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // get saved preference value for index - see savePosition
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay runs only when the service is stopped, or paused on a different list (the &&
        // binds tighter than ||). This leaves a list the service is already playing or pausing
        // untouched. Example: a service paused on this same list does not restart. The request is
        // consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay index, track 0 starts only when restorePending is set.
                if (!restorePending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            restorePending = false;
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code. Dismissing
     * without a button calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /*
     * Requests storage access if needed, then performs the requested set action.
     */
    private void requestStoragePermission(final int requestCode, final int requestArg) {
        // Records the pending request first so the permission result, or the rationale dialog, can
        // finish it later. If storage access is already granted, the action runs right away and
        // the pending fields are cleared.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        // Without the permission, either a rationale dialog is shown first or the system prompt is
        // requested at once. The outcome arrives in onRequestPermissionsResult under the same
        // request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field as the request code, which still holds
                                // requestCode unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio437415.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }

        // user has access; perform requested operation
        switch (requestCode) {
            // Group 3 (alarm) maps to ringtone type 4, matching getTypeName.
            case 1:
                setAsRingtone(requestArg, 1);
                break;
            case 2:
                setAsRingtone(requestArg, 2);
                break;
            case 3:
                setAsRingtone(requestArg, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /*
     * Asks the user to allow writing system settings.
     */
    private void requestSettingsPermission(final int requestCode, final int requestArg) {
        // Records the request, then asks before opening the system screen that grants this package
        // write-settings access.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package Uri targets this app's own entry in the write-settings
                        // screen. The result returns to onActivityResult as request code 50.
                        settingsIntent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Builds the text inside the listening_to format. With a title, any album, artist and year are
     * added in parentheses, separated by commas. Example: title "Lagu", album "A", no artist, year
     * "1999" gives "Lagu (A, 1999)". A shareable item also gets a space and its uri. Without a
     * title, the uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String summary = title + " (";

                    if (hasAlbum) {
                        summary += album;

                        if (hasArtist) {
                            summary += ", " + artist;
                        }
                        if (hasYear) {
                            summary += ", " + year;
                        }
                    } else if (hasArtist) {
                        summary += artist;

                        if (hasYear) {
                            summary += ", " + year;
                        }
                    } else if (hasYear) {
                        summary += year;
                    }

                    // close parenthetical summary
                    summary += ")";

                    title = summary;
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        // The result is always passed through the listening_to format, even when the description
        // is empty.
        return getString(R.string.listening_to, description);
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // Metadata counts only when it is not the TrackMetadata.empty() object, which is compared
        // by reference. The title then gains two line separators and the song title when one is
        // present. The other text is a block of lines: online or offline, current and unique
        // listeners, peak, maximum and bitrate.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0 ? item.title + crlf + crlf + metadata.getSongTitle() : item.title;
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + crlf
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + crlf
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + crlf
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        // Artist, album and year are always cleared, so the dialog hides those rows. The
        // description comes from the item.
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /*
     * Show track info dialog and remove the pending dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Fetch callbacks call this method. Clearing the pending fields first keeps a recreation
        // from starting the fetch again. The dialog swap is posted to the handler's thread, and
        // removing the pending dialog forces a fresh one on the next request.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PENDING_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri recorded as last failing. onPrepareDialog then shows
     * empty info instead of querying that stream again.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Service receiver gets changes in playback state from audio service
     * and locally determines if the user interface needs to update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this activity's list, so another
         * list's playback never changes these controls.
         */
        @Override
        public void onReceive(Context content, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name. Preparing shows the
                // now-playing text and the pause button with the time reset to zero. Stopped
                // resets the seek bar. Playing refreshes the whole player. Paused starts the
                // blinking time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // update button state and display
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();

                        // clear the title unless it already shows no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUI();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // update recycler view items so affected ones show state correctly
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so each row's state display stays current.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text, but only while the seek bar
                // reference exists, that is between updatePlayerUI and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While the service is stopped, new text blanks the title unless it already
                    // shows no_track, which matches the Stopped branch above.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line, and the text stays until the next title update.
                String text = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (text != null) {
                    // use track title view to show error message
                    setTrackTitle(text);
                }
            }
        }
    }

    /*
     * Gets the current state of the Audio service and restores configuration
     * to reflect player state.
     */
    private void updatePlayerUI() {
        // Two paths. When the service is playing this list, the seek bar is enabled, limited to
        // the track duration and synced to the position, and user drags seek the service.
        // Otherwise every control is reset to its no-track state and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view reference exists yet (after onStop
                    // or playTrack), no text was set, or the text is no_track. This keeps an error
                    // or status message shown during playback.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentSeekPosition = audioService.getPosition();
                    String current;
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        current = TimeFormatter.format(currentSeekPosition);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setTimeCurrent(current);
                    int totalDuration = audioService.getDuration();
                    setTimeTotal(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
                    // The one-second progress updater is started only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // seek playback only if this is the current playing list
                            if (isCurrentPlaylist()) {
                                // The drag moves playback only if this list is still the service's
                                // list at that moment. The time text follows the drag either way.
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar1) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar1) {
                    }
                });
                // Play and pause visibility follows the service's playing flag.
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);

            // set zeroes and no track title
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String title) {
        // save for recreation on rotation
        statusText = title;
        // The view is looked up lazily and cached, and the text is kept in statusText even when
        // the view is missing.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeTotal(String formatted) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(formatted);
        }
    }

    private void setTimeCurrent(String formatted) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formatted);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while playing this list, and the play button otherwise, so
        // exactly one of them is visible when both exist.
        boolean state = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Indicates that target list is the active/current list in service.
     */
    private boolean isCurrentPlaylist() {
        // False when either side is missing. Otherwise it compares the two lists with
        // isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
}
