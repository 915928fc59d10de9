/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for cached files, and mirrors their state in a control bar
 * with transport buttons, shuffle and repeat toggles, a seek bar and time labels. The player, the
 * ringtone service and Audio437302_PlaylistManager report back through local broadcasts, and the
 * inner receivers turn those into UI updates and playlist swaps. An expandable playlist is loaded,
 * expanded and saved by the playlist manager service, while a plain one is built straight from
 * string-array resources in onCreate. Shuffle and repeat modes persist in SharedPreferences. The
 * list's context menu opens the track info dialogs and runs the permission chain for setting a
 * track as ringtone, notification or alarm sound.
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
 * Serves as click listener for the control bar buttons and as item-click and context-menu listener
 * for PlaylistAdapter rows, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with row positions that index straight into playlist.
 */
public class Audio437302 extends AndromoActivity
    implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Subclasses
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since every step of the pass reads the playlist and both
         * service references through this field rather than through copies.
         */
        Audio437302 activity;

        /**
         * Reconciles each playlist item's cache record with the files on disk and with the
         * player's state, and returns TRUE when any record changed so onPostExecute can redraw the
         * list. Without a playlist or a cache service it returns FALSE at once. Cancellation is
         * checked before each item, so a cancelled run stops partway through the list and leaves
         * earlier records already updated.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            if ((playlist == null) || (activity.cacheService == null)) {
                return Boolean.FALSE;
            }

            boolean isAnyItemChanged = false;
            // Both preferences are read once per pass, so a preference changed while the pass runs
            // only takes effect on the next run.
            boolean isCachePref = CachePreferences.isCacheEnabled();
            boolean isQueuePreference = CachePreferences.isAutoDownloadEnabled();
            boolean isPlayingPlaylist = false;

            // With a player bound, the pass also starts queued downloads and syncs the PLAYING,
            // STREAMING and PAUSED states; the else branch below only checks downloaded files.
            if (activity.audioService != null) {

                // The playing item only counts when the player holds this same playlist; otherwise
                // AudioItem.empty() is used as the item each row is compared against.
                isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem playingItem = (isPlayingPlaylist && (activity.audioService != null)) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                for (int index = 0, count = activity.playlist.size(); (index < count) && !isCancelled(); ++index) {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem != null) {

                        String item = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(playingItem);

                        // First, check for status changes that don't relate to a currently-playing track:

                        if (activity.cacheService.hasItem(item)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(item);
                            // A set downloaded flag survives only while caching is enabled and the
                            // named file still exists under the cache path. For example, with
                            // caching on and the file deleted, file.exists() returns false and the
                            // flag is cleared; with caching off the flag is cleared without any
                            // file check.
                            if (cacheItem.downloaded) {

                                boolean checkPrefState = isCachePref;
                                if (checkPrefState) {

                                    // Status should be DOWNLOADED; verify:

                                    checkPrefState = false;
                                    if (activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        // A null or empty file name counts as a missing file,
                                        // leaving checkPrefState false so the record is corrected
                                        // below.
                                        if ((filename != null) && (filename.length() > 0)) {
                                            String filePath = activity.cacheService.getCachePath(filename);
                                            File file = new File(filePath);
                                            checkPrefState = file.exists();
                                        }
                                    }
                                }

                                if (!checkPrefState) {
                                    activity.cacheService.setItemFlag(item, false);
                                    isAnyItemChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean checkPrefState = isCachePref;
                                if (checkPrefState) {

                                    // Status should be DOWNLOADED; verify:

                                    checkPrefState = false;
                                    if (activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if ((filename != null) && (filename.length() > 0)) {
                                            String filePath = activity.cacheService.getCachePath(filename);
                                            File file = new File(filePath);
                                            checkPrefState = file.exists();
                                        }
                                    }
                                }

                                if (checkPrefState) {
                                    activity.cacheService.setItemFlag(item, true);
                                } else {
                                    activity.cacheService.setItemStatus(item, CacheItem.CacheState.NONE);
                                }

                                isAnyItemChanged = true;
                            }

                            // Status was OK, or we successfully changed it, so:

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items start downloading only when auto-download is enabled
                            // and the item is cacheable and not a live stream; other queued items
                            // stay queued.
                            if (isQueuePreference && (status == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING record on a row that the player is not
                                // on, or when the player holds another playlist, is set to STOPPED
                                // so a row the player has left no longer shows as active.
                                if (!isPlayingPlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(item, CacheItem.CacheState.STOPPED);
                                    isAnyItemChanged = true;
                                }
                            }
                        }

                        // The row the player is on takes its state from the player: STREAMING or
                        // PLAYING while playing, PAUSED when paused. A stopped player leaves the
                        // record as it is.
                        if (isPlayingPlaylist && isCurrentItem) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(item, CacheItem.CacheState.STREAMING);
                                    isAnyItemChanged = true;
                                } else {
                                    activity.cacheService.setItemStatus(item, CacheItem.CacheState.PLAYING);
                                    isAnyItemChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(item, CacheItem.CacheState.PAUSED);
                                isAnyItemChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player only the downloaded-file checks run, with the same rules as the
                // branch above.
                for (int index = 0, count = activity.playlist.size(); (index < count) && !isCancelled(); ++index) {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem != null) {

                        String item = audioItem.uri;
                        if (activity.cacheService.hasItem(item)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(item);
                            if (cacheItem.downloaded) {

                                boolean checkPrefState = isCachePref;
                                if (checkPrefState) {

                                    // Status should be DOWNLOADED; verify:

                                    checkPrefState = false;
                                    if (activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if ((filename != null) && (filename.length() > 0)) {
                                            String filePath = activity.cacheService.getCachePath(filename);
                                            File file = new File(filePath);
                                            checkPrefState = file.exists();
                                        }
                                    }
                                }

                                // The file was verified, so nothing changes for this item and the
                                // loop moves to the next one.
                                if (checkPrefState) {
                                    continue;
                                }

                                activity.cacheService.setItemFlag(item, false);
                                isAnyItemChanged = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean checkPrefState = isCachePref;
                                if (checkPrefState) {

                                    // Status should be DOWNLOADED; verify:

                                    checkPrefState = false;
                                    if (activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if ((filename != null) && (filename.length() > 0)) {
                                            String filePath = activity.cacheService.getCachePath(filename);
                                            File file = new File(filePath);
                                            checkPrefState = file.exists();
                                        }
                                    }
                                }

                                if (checkPrefState) {
                                    activity.cacheService.setItemFlag(item, true);
                                } else {
                                    activity.cacheService.setItemStatus(item, CacheItem.CacheState.NONE);
                                }

                                isAnyItemChanged = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(isAnyItemChanged);
        }

        /**
         * Runs on the UI thread after doInBackground; the list is redrawn only when the pass
         * changed at least one record and the task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isAnyItemChanged = (Boolean) result;
            if (!isCancelled()) {
                if (isAnyItemChanged) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies the player's broadcasts to the control bar. Each broadcast is dropped unless the
     * player holds this activity's playlist, so playback started from another playlist never moves
     * this seek bar or rewrites this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {

                String stateCode = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateCode)) {

                    // Preparing shows the coming track's text, switches to the pause button,
                    // leaves the time label visible and resets the position to the start.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:

                        // seekBar is nulled in onStop, so it is looked up again before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        startBlinking();

                        // The title is blanked unless it already shows the no-track text, which is
                        // kept as the visible label.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }

                        break;

                    // Paused shows the play button and starts the blink timer on the current-time
                    // label to mark the halted position.
                    case Paused:

                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;

                    // Playing reloads duration, position and title from the player through
                    // refreshPlaybackUi, then shows the pause button and keeps the time label
                    // steady.
                    case Playing:

                        refreshPlaybackUi();
                        updatePlayButtons(true);

                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Every state change can alter the per-row status icons, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra drives both the seek bar and the current-time label; it is
                // ignored while seekBar is null, for example after onStop cleared it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String status = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

                // An empty or missing text falls back to the no-track string. A non-empty text
                // received while the player is stopped blanks the title instead, unless the title
                // already shows the no-track string.
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            status = "";
                        }
                    }
                }

                setTrackTitle(status);
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {

                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles results from Audio437302_PlaylistManager, which hands playlists over through its
     * static getCurrentPlaylist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before playlist is replaced: the player is switched to the new instance
                // only if it had no playlist or was holding this screen's old one, so playback of
                // another playlist is left alone.
                boolean isAudioInService = false;
                if (audioService != null) {
                    isAudioInService = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Modes come from the preferences, so the user's latest choices override the modes
                // stored on the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // A null result leaves the screen's current playlist in place.
                Playlist loadedPlaylist = Audio437302_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Carries the player's current track and playback state over into the new
                    // instance before the list redraws.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the reloaded playlist back to the JSON file through the manager.
                    savePlaylist();

                    if (isAudioInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws the control bar, since isPlayingPlaylist may have changed with the
                    // new instance.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        // A paused player keeps the current-time label blinking, matching what the
                        // Paused broadcast does.
                        if (isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt by expanding it from the
                // track resources.
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED, but without saving here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean isAudioInService = false;
                if (audioService != null) {
                    isAudioInService = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio437302_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isAudioInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the refresh indicator whether or not a playlist came back.
                expandRefreshItem();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorStatusCode = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (errorStatusCode != null) {
                    // The status extra must name a PlaylistStatus constant; only an expanding
                    // error needs UI work, which is stopping the refresh indicator.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusCode);
                    switch (errorStatus) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Do nothing
                            break;
                        case ERROR_EXPANDING:
                            expandRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static final int TOAST_DURATION_FOR_LONG_MESSAGE = 1; // Toast.LENGTH_LONG = 1
    private static final int TOAST_DURATION_FOR_SHORT_MESSAGE = 0; // Toast.LENGTH_SHORT = 0

    /**
     * Request codes 1 to 3 double as the sound type passed through setTrackSound, so a permission
     * result maps straight back to the sound to set.
     */
    private static final int REQUEST_FOR_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_FOR_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_FOR_ALARM_PERMISSION = 3;
    /**
     * Request code for returning from the system write-settings screen, handled in
     * onActivityResult.
     */
    private static final int REQUEST_FOR_SETTINGS_PERMISSION = 50;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Identifiers
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids for context menu entries; the item id of each entry carries the playlist position
     * it was created for, and onContextItemSelected dispatches on the group.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_CURRENT_STATUS = 14;
    private static final int CONTEXT_MENU_GROUP_CURRENT_STATUS_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_CURRENT_STATUS_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_CURRENT_STATUS_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CURRENT_STATUS_FAVORITE = 18;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_TRACK_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_TRACK_UNCACHE = 12;
    private static final int CONTEXT_MENU_GROUP_TRACK_UNCACHE_ALL = 13;
    private static final int CONTEXT_MENU_GROUP_TRACK_DELETE = 19;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Members
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    int brandingId = -1;

    /**
     * Toolbar swatch colour last received, painted behind the music controls.
     */
    private int swatchColor;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int initialRotation = -1;

    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It can be the same instance the player holds, because
     * onServiceConnected adopts the player's copy when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Set when playerConnection connects and cleared in onDestroy, so callers check it before use.
     */
    private AudioService audioService = null;
    /**
     * Set by cacheConnection and cleared in onStop when the cache service is unbound.
     */
    private AudioCacheService cacheService = null;
    private CacheSyncTask cacheTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    /**
     * Last text put in the title view; saved across recreation and compared with the no-track
     * string to decide whether a new text may overwrite it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; played once both
     * the playlist and the player are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean startPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private Toast toast = null;
    /**
     * Set when the track resources describe an expandable playlist; enables the manager-based
     * load, save and refresh paths.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; without it onCreateOptionsMenu removes the
     * item.
     */
    private boolean needsRefresh;
    /**
     * Set when the refresh indicator was requested before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean refreshing;

    /**
     * serviceBound follows the player connection; serviceStarted marks a bind already requested,
     * so onStart does not bind twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStarted = false;
    /**
     * Switches for the context menu entries and the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Flipped on each blink tick to toggle the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refresh action item, or null when the menu has none; its action view is expanded while the
     * playlist refreshes.
     */
    private MenuItem refreshItem;

    private CacheServiceHolder serviceTask;
    /**
     * Sound type and track index kept while a permission prompt or the settings screen is open; -1
     * in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // Track Info:

    boolean showingTrackInfo;
    /**
     * Dialog view for track info, inflated when dialog 2 is created and refilled in
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved across recreation and reapplied after the
     * dialog lays out.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; saved in the instance state so the fetch can start again
     * after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI that hasNewHtml treats as already failed; declared volatile for visibility across
     * threads.
     */
    volatile String lastBadHtml;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tints for active and inactive controls, replaced from the toolbar theme in applyThemeColors
     * before the icons are drawn.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Builds the analytics event name from the activity type: "Audio" lowercased plus "_event"
     * gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Supplies the parent class names from the activity_000_classes string array to the base
     * activity.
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
     * Saves what onCreate needs to restore the track info dialog, the refresh indicator and the
     * title. The dialog's scroll position is read live from its ScrollView only while the dialog
     * is showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch still in flight is saved, so onCreate treats the dialog as showing and can start
        // it again.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View item = trackInfoView.findViewById(R.id.scrollview);
            if (item != null) {
                trackInfoScrollY = item.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability is decided by the shared ParentChecker for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437302_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, restores the saved dialog and refresh state, then either
     * starts the playlist manager or builds the playlist from resources. Services and receivers
     * are left to onStart, which binds and registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio437302_activity_title);

        // The control bar is a ViewStub; setInflatedId(-1) keeps the inflated layout's own id, and
        // the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; each gets this activity as listener
        // and is told apart by view id in onClick.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when rows change, since the list
        // fills a fixed area.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (brandingId == -1) {
            brandingId = AppNameResolver.resolveId(this);
        }

        boolean showingTrackInfoOnStart = false;

        // Restores the track info state; a saved pending fetch also counts as showing, which makes
        // the playlist load below use a zero max age.
        if (savedInstanceState != null) {
            showingTrackInfoOnStart = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoOnStart;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfoOnStart = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch; after recreation autoPlayTrack stays
        // -1 so the track does not start again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file,
        // and a plain one is built synchronously from the track arrays.
        if (!Audio437302_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437302_track_types, R.array.Audio437302_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), passed to the manager as the
                // maximum age of the saved copy; it is 0 while track info is showing.
                long maxAge = 86400000L;
                if (showingTrackInfo || showingTrackInfoOnStart) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The expander's storage key and playlist id tie the playlist to this activity
                // class; AUTOMATIC expansion and the stored modes are set before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio437302" + "/" + "playlist" + "_" + "862328_245788_437302";

                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio437302_track_files, R.array.Audio437302_track_titles,
                     R.array.Audio437302_track_descriptions, R.array.Audio437302_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();

                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // Manager busy: on a fresh launch only the flags are derived, and the result arrives
            // later through PlaylistManagerReceiver. An expansion already in progress shows the
            // refresh indicator.
            if (savedInstanceState == null) {
                needsRefresh = Playlist.isExpandable(this, R.array.Audio437302_track_types, R.array.Audio437302_track_files);
                playlistExpandable = needsRefresh;
            }

            if (Audio437302_PlaylistManager.isExpanding(this)) {
                collapseRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels a pending info fetch and stops the blink timer; the player reference is dropped
     * here, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        blinkController.stop();

        super.onDestroy();
    }

    /**
     * Saves the list scroll position and current track, which refreshList reads back to restore
     * the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back to a stopped screen refreshes ads and, for expandable playlists, repeats the
     * manager's last step: re-expand after an EXPANDED status, reload with the 24-hour limit after
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio437302_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services once per start/stop cycle and registers the three local receivers, then
     * redraws the control bar from whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted blocks a second bind before playerConnection reports back; onStop clears
        // both flags so the next start binds again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed; the START intent also carries player
            // type 0.
            Intent startIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are nulled in onStop, so each start registers a fresh set.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves the playlist if the manager is idle, stops the cache pass, unbinds
     * both services, unregisters all receivers and drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since that work writes the playlist
        // file itself.
        if (playlistExpandable && !Audio437302_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags are cleared together so the next onStart binds again.
            serviceStarted = false;
        }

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

        // titleView and seekBar are cleared so later broadcasts and refreshes look them up again.
        titleView = null;

        seekBar = null;

        // Hides the refresh indicator; with the receivers gone, a later manager result does not
        // reach this screen to do it.
        expandRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info loads; other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can refill it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo so the dialog is not reopened
                        // after recreation.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds it again and onPrepareDialog restarts the fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2 it fills the info fields from the track fields; for dialog 3 it starts the
     * fetch whose result opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String trackName = trackTitle;
                    if ((trackName == null) || (trackName.length() == 0)) {
                        trackName = getString(R.string.track_has_no_title);
                    }
                    title.setText(trackName);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistItem = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, line and text only when non-empty and
                // hides all three otherwise; the same pattern repeats for album, year, stream info
                // and description.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistItem != null) {
                        artistItem.setText(trackArtist);
                        artistItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistItem != null) {
                        artistItem.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumItem = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumItem != null) {
                        albumItem.setText(trackAlbum);
                        albumItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumItem != null) {
                        albumItem.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearItem = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearItem != null) {
                        yearItem.setText(trackYear);
                        yearItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearItem != null) {
                        yearItem.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastItem = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastItem != null) {
                        shoutcastItem.setText(trackShoutcast);
                        shoutcastItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastItem != null) {
                        shoutcastItem.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionItem = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionItem != null) {

                        String description = trackDescription;

                        descriptionItem.setText(description);
                        descriptionItem.setVisibility(View.VISIBLE);

                        // The saved offset is applied by posting to the ScrollView, so the scroll
                        // happens after layout when the content has a height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionItem != null) {
                        descriptionItem.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses a fetcher by track kind: live streams query metadata, assets read the
            // bundled file, and anything else reads from the URI. Results come back through the
            // callback objects given to each task.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {

                    final String html = track.uri;

                    // A stream URI equal to lastBadHtml is not queried again; its info opens with
                    // empty metadata.
                    if (hasNewHtml(html)) {

                        pendingTrack = track;

                        TrackCallback callback = new TrackCallback(this, track);

                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoTask = metadataTask;

                        String[] params = { html };
                        metadataTask.execute(params);
                    } else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(track, metadata);
                    }
                } else {

                    pendingTrack = track;

                    TrackInfoCallback listener = new Audio437302TrackInfoCallback(this, track);

                    if (track.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String filename = track.uri;
                            String subdir = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set, for
                            // example folder "music" and uri "a.mp3" open "music/a.mp3".
                            if ((subdir != null) && !("".equals(subdir))) {
                                filename = subdir + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            AssetFileDescriptor[] params = { afd };
                            assetTask.execute(params);
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new ShowTrackRunnable(this, track));
                            }
                        }
                    } else {

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;

                        String[] params = { track.uri };
                        streamTask.execute(params);
                    }
                }
            } else {

                // Without a pending track, TrackErrorRunnable is posted instead of fetching.
                if (handler != null) {
                    handler.post(new TrackErrorRunnable(this));
                }
            }
        }
    }

    /**
     * A background of -1 means no swatch and leaves the control bar colour unchanged; the text
     * colour still retints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            swatchColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Share is forced into the toolbar or removed. The refresh item is kept only when
     * needsRefresh, and a refresh requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                collapseRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {

            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {

                MenuItem selectedItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {

            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {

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

                MenuItem selectedItem = repeatMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; anything not marked done goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean done = false;

        if (id == R.id.shuffle_mode_off) {

            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.shuffle_mode_on) {

            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.repeat_mode_off) {

            // Repeat changes are applied only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                done = true;
            }

        } else if (id == R.id.repeat_mode_single) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
            }

        } else if (id == R.id.repeat_mode_all) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
            }

        } else if (id == R.id.goto_current_track) {

            Toast.makeText(this, R.string.no_current_track, TOAST_DURATION_FOR_LONG_MESSAGE).show();

            done = true;

        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            done = true;

        } else if (id == R.id.refresh) {

            // Saves the scroll position before the refresh replaces the list.
            savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            done = true;

        } else if (id == R.id.share) {

            // The share text prefers the player's now-playing text formatted with listening_to,
            // with the URI appended when the track is shareable; without a player track it uses
            // the playlist's current item, and as a last resort the app name.
            String shareText = "";

            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)) {
                    if (!title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                }

                AudioItem currentTrack = audioService.getCurrentItem();

                if ((currentTrack != null) && currentTrack.isShareable()) {

                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentTrack.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildTrackLabel(audioItem);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, brandingId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(sendIntent);

            done = true;
        }

        return done ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    /**
     * Request codes match the sound types set by setTrackSound, so a granted storage permission
     * starts the set with the remembered track. Pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_FOR_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_FOR_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_FOR_ALARM_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, a granted permission resumes setTrackSound with
     * the remembered type and track; a refusal drops them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_FOR_SETTINGS_PERMISSION) {

            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setTrackSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control bar buttons by view id. Transport buttons send intents to the player,
     * while prev and next only move the local cursor when the player holds a different playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                // Play hands this playlist to the player first, then asks it to play from the
                // playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {

            // The player moves tracks only when it holds this playlist; otherwise the selection
            // moves locally and the list redraws to show it.
            if (isPlayingPlaylist()) {

                Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {

                if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, TOAST_DURATION_FOR_LONG_MESSAGE).show();
                }
            }
        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {

                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {

                if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, TOAST_DURATION_FOR_LONG_MESSAGE).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds a share line: the title with album, artist and year in parentheses, joined by commas
     * and skipping empty parts, then the URI when shareable, all wrapped in the listening_to
     * string. For example title "Song" with artist "Band" and no album or year gives "Song
     * (Band)".
     */
    private String buildTrackLabel(AudioItem audioItem) {

        String statusLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                statusLabel = title;
                if (audioItem.isShareable()) {
                    if (statusLabel.length() > 0) {
                        statusLabel += " ";
                    }
                    statusLabel += audioItem.uri;
                }
            } else {
                // Without a title the URI stands in; a null or empty URI leaves the label empty
                // before it is wrapped.
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    statusLabel = audioItem.uri;
                }
            }
        }

        statusLabel = getString(R.string.listening_to, statusLabel);
        return statusLabel;
    }

    /**
     * Fills the dialog fields from a track and optional stream metadata. Artist, album and year
     * are cleared here on every call, so the dialog hides those sections for tracks shown this
     * way.
     */
    private void setTrackInfo(AudioItem track, TrackMetadata metadata) {

        String shoutcastInfo;
        // The empty-metadata check compares by reference against TrackMetadata.empty().
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line, giving the track title, two
            // line separators, then the song title.
            trackTitle = (metadata.getSongTitle().length() > 0) ? track.title + separator + separator + metadata.getSongTitle() : track.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackTitle = track.title;
            shoutcastInfo = "";
        }

        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = track.description;
    }

    /**
     * Completion point for the info fetch. Fetch state is cleared at once, and the dialog swap is
     * posted to the main-thread handler so the dialog work runs on the main thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {

        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(track, metadata);
                    // A newly shown track starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing.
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
     * Asks the playlist manager to load the saved JSON playlist no older than the given age;
     * PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.action.LOAD", null, this, Audio437302_PlaylistManager.class);

        String filename = "Audio437302_playlist.json";

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Binds the current playlist to the adapter, restores the saved scroll index, and runs any
     * pending autoplay once the player is bound.
     */
    private void refreshList() {

        if (recycler == null) {
            return;
        }

        // The adapter is created on first use and afterwards only given the new playlist, so the
        // RecyclerView keeps the same adapter instance.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437302);
            recycler.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the player; if either is missing, the pending
        // values stay for onServiceConnected to act on.
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only when the player is stopped, or paused on a different
                // playlist, so it does not cut into playback of this list; the index is consumed
                // either way.
                if (autoPlayTrack >= 0) {

                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((audioService.isStopped()) || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    if (startPlayPending) {

                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if ((audioService.isStopped()) || (audioService.isPaused() && !playingCurrentPlaylist)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                }

                startPlayPending = false;
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.action.SAVE", null, this, Audio437302_PlaylistManager.class);

        String filename = "Audio437302_playlist.json";
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);

        Audio437302_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before the player switches to a freshly loaded copy, moves that copy's current index onto
     * the track the player is on and copies the playback state, so the switch keeps the player's
     * position in the list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {

        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {

                Playlist.prepare();

                // When contents differ but it is the same playlist, the player's index is kept
                // only if it still points at the player's current item; otherwise the item is
                // searched for in the new copy by identity, then by URI. For example a track moved
                // from index 3 to 5 is found at 5.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A different playlist in the player keeps its own order: nothing is copied
                    // and the player is not switched.
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int newIndex = audioPlaylist.getCurrentIndex();
                    if ((newIndex == -1) || (AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        newIndex = -1;
                        if (currentItem != null) {
                            newIndex = loadedPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // An index that is not valid, such as -1 when the track is gone, leaves the
                    // loaded copy's index as it was.
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The loaded copy takes the player's playback state whenever the player had a
                // playlist.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Preferences file shared by the stored shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, SEQUENTIAL when none was saved; valueOf throws on a stored name that
     * is not a ShuffleMode. The playlist, player and default fallbacks apply only when preferences
     * are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String shuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (mode == null) {
            Playlist localPlaylist = playlist;
            if (localPlaylist != null) {
                mode = localPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default when nothing was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (mode == null) {
            Playlist localPlaylist = playlist;
            if (localPlaylist != null) {
                mode = localPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's playback state and
     * current index; commit writes synchronously, so the values are on disk when onPause returns.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == -1) {
            first = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", first);

                Playlist localPlaylist = playlist;
                if (localPlaylist != null) {
                    editor.putString("playerState", localPlaylist.playbackState.name());
                    editor.putInt("currentTrack", localPlaylist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle icon in the inactive tint; SHUFFLE
     * only changes the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {

            switch (shuffleMode) {

                case SEQUENTIAL:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the active tint; OFF is inactive and
     * ALL_TRACKS active, both with the plain repeat drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {

            switch (repeatMode) {

                case OFF:

                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * With -1 the active colour comes from the toolbar theme's text colour, keeping the old value
     * when no theme is set; otherwise the given colour is used. The inactive colour is derived
     * from it, and shuffle and repeat start inactive until their update methods retint them.
     */
    private void applyThemeColors(int toolbarTextColor) {

        int toolbarTheme = 0;

        if (toolbarTextColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarTextColor;
        }

        inactiveColor = activeColor;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTimePos = (TextView) findViewById(R.id.time_current);
        if (currentTimePos != null) {
            currentTimePos.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimePos = (TextView) findViewById(R.id.time_total);
        if (totalTimePos != null) {
            totalTimePos.setTextColor(activeColor);
        }
    }

    /**
     * True only when the player is bound and holds the same playlist as this screen; this gates
     * broadcasts, transport commands and seek bar input.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blink timer and leaves the current-time label visible.
     */
    private void startBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and the player's, persists it and shows
     * the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's copy is shuffled only when its order differs from the local one, so
                // a shared instance that was just shuffled above is not shuffled a second time.
                if ((playlist == null) ? true : !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Sets the mode on the player, the local playlist, the icon and the preferences; a null or
     * empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Selects the row, gives the player this playlist and asks it to play that index. The track is
     * read from the adapter, and nothing is sent when the adapter returns null or the player is
     * not bound.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = (listAdapter != null) ? (AudioItem) listAdapter.getItem(index) : null;

        if ((track != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces the next title update to look the view up again.
            titleView = null;

            // If the player is not bound yet, it is bound with the same intent and the UI refresh
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder and redraws the controls, then reconciles playlists:
        // an empty player gets this screen's list, and a player already on the same playlist lends
        // its instance to the screen. Pending autoplay runs last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // Reconciliation runs only when both a playlist and the service exist; a playlist that
            // arrives later goes through syncServicePlaylist instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the player's instance keeps the list's current row and state in
                    // step with playback.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        PlaylistAdapter listAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Autoplay waits for the connection because playTrack needs the player; the
                // intent's index takes priority over startPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else {
                    if (startPlayPending) {
                        playTrack(0);
                        startPlayPending = false;
                    }
                }
            }

            // The icons are redrawn from the stored modes once the player is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at audio_cache.dat, then calls mergeAndDelete with this
        // activity's own cache file name.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio437302_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Runs on each timer tick, flipping the current-time label between visible and invisible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays, updating the seek bar and elapsed time. It
     * reposts itself only while playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                int seekPosition = audioService.getPosition();

                // A position of -1 means none is known; the label shows 0:00 while the bar
                // receives the raw value.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions report true.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request and, on OK, opens the system write-settings screen for this package;
     * onActivityResult resumes with request code 50. Any other outcome clears the pending values.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {

        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        boolean success = false;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                                startActivityForResult(intent, REQUEST_FOR_SETTINGS_PERMISSION);
                                success = true;

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing
                                break;
                        }

                        if (!success) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Seeds the manager with an expander-built playlist carrying the current modes, then asks it
     * to expand from the track resources and save to the JSON file. The refresh indicator shows
     * until a result broadcast stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437302.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437302_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio437302" + "/" + "playlist" + "_" + "862328_245788_437302";

        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();

        Audio437302_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437302_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437302_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437302_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437302_track_types);

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437302_playlist.json");

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        collapseRefreshItem();
    }

    /**
     * Needs external storage write access. Without it, a rationale dialog is shown or the
     * permission is requested directly with the type as request code, and
     * onRequestPermissionsResult finishes the job. With it, the type is mapped to a
     * RingtoneManager type and the set starts.
     */
    private void setTrackSound(final int type, final int trackIndex) {

        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                boolean success = false;

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType equals type at this point, so the
                                        // request code matches the direct request below.
                                        ActivityCompat.requestPermissions(Audio437302.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                        success = true;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Do nothing
                                        break;
                                }

                                if (!success) {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

            return;
        }

        switch (type) {
            case REQUEST_FOR_RINGTONE_PERMISSION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_FOR_NOTIFICATION_PERMISSION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_FOR_ALARM_PERMISSION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Do nothing
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks that storage is mounted, the index is valid, the track is not a live stream and, for
     * ringtones, that the device has telephony, toasting the reason on each failure.
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void startSetRingtone(int trackIndex, int type) {

        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), TOAST_DURATION_FOR_LONG_MESSAGE).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, TOAST_DURATION_FOR_LONG_MESSAGE).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);

                    String filename = playlist.folder;

                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", filename);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, TOAST_DURATION_FOR_LONG_MESSAGE).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, TOAST_DURATION_FOR_LONG_MESSAGE).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), TOAST_DURATION_FOR_LONG_MESSAGE).show();
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                int duration = TOAST_DURATION_FOR_SHORT_MESSAGE;
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:

                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                resId = R.string.alarm_sound;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none,
     * as on a device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the long-press menu for a valid row. Each entry stores its group as the action and
     * the row position as item id, which onContextItemSelected reads back; the ringtone entry also
     * requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Entries not added by onCreateItemContextMenu can carry id -1. Those go straight to the
        // superclass instead of being treated as position -1.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group picks the action; itemId is the playlist position.
        int groupId = item.getGroupId();

        switch (groupId) {
            // Shows the progress dialog, whose onPrepareDialog starts the info fetch for
            // pendingTrack.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {

                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Without write-settings access the system screen is requested first, and
                    // setTrackSound runs when it returns granted.
                    if (canWriteSettings()) {
                        setTrackSound(REQUEST_FOR_RINGTONE_PERMISSION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_FOR_RINGTONE_PERMISSION, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackSound(REQUEST_FOR_NOTIFICATION_PERMISSION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_FOR_NOTIFICATION_PERMISSION, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackSound(REQUEST_FOR_ALARM_PERMISSION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_FOR_ALARM_PERMISSION, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {

                    // Exactly one of an error toast or the send intent results from this branch.
                    Intent sendIntent = null;

                    int errorMessageId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, brandingId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (errorMessageId != 0) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Downloads the track with an autoplay PendingIntent for the player that names the
            // track index, playlist id, manager prefix and title, and carries a PendingIntent that
            // loads the saved playlist file.
            case CONTEXT_MENU_GROUP_TRACK_CACHE:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        // Separate IdGenerator request codes keep these PendingIntents distinct
                        // from each other and from earlier ones.
                        int requestCode = IdGenerator.next();

                        int flags = 0;

                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", itemId);

                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", cachePlaylist.id);
                        }

                        String prefix = Audio437302_PlaylistManager.getActionPrefix();

                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio437302_PlaylistManager.createLoadIntent(this, "Audio437302_playlist.json");
                        PendingIntent loadActivityIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, flags);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", loadActivityIntent);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);

                        if (autoPlayIntent != null) {

                            // Uses the bound cache service directly, or starts it with a DOWNLOAD
                            // intent carrying the same URI and autoplay intent when unbound.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, TOAST_DURATION_FOR_LONG_MESSAGE).show();
                        }
                    }
                }
                break;

            // Downloads the item like the cache entry, but without any autoplay intent.
            case CONTEXT_MENU_GROUP_TRACK_UNCACHE:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancels a download in progress; this needs the bound service and does nothing
            // without it.
            case CONTEXT_MENU_GROUP_TRACK_UNCACHE_ALL:
                if ((playlist != null) && (cacheService != null)) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play entries start the row the same way a tap does.
            case CONTEXT_MENU_GROUP_CURRENT_STATUS:
            case CONTEXT_MENU_GROUP_CURRENT_STATUS_PLAY:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_CURRENT_STATUS_PAUSE:
                // Pause and stop apply only when the player holds this playlist and the row is its
                // current track.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXT_MENU_GROUP_CURRENT_STATUS_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Resets the row's saved progress to 0; if the player is on this row it is also sought
            // to the start, otherwise only the cache record changes.
            case CONTEXT_MENU_GROUP_CURRENT_STATUS_FAVORITE: {
                if ((audioService != null) && (playlist != null)) {

                    boolean positionReset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }

                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, through the bound service or a DELETE intent.
            case CONTEXT_MENU_GROUP_TRACK_DELETE:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Redraws the control bar from the player. When it holds this playlist, the seek bar, title
     * and times are set up and polling starts if playing; in every other case the bar is reset to
     * a disabled no-track state.
     */
    private void refreshPlaybackUi() {

        // Looked up fresh on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            boolean done = false;

            if (audioService != null) {

                if (isPlayingPlaylist()) {

                    seekBar.setEnabled(true);

                    if (audioService.hasTrack()) {

                        seekBar.setMax(audioService.getDuration());

                        // The player's text replaces the title only when none is known or it reads
                        // no-track, so an error or status text already shown stays.
                        if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int seekPosition = audioService.getPosition();

                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }

                        int trackLength = audioService.getDuration();
                        setTotalTime((trackLength != -1) ? TimeFormatter.format(trackLength) : "0:00");

                        if (audioService.isPlaying()) {
                            // Starts the once-a-second position polling.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // Only drags by the user seek, and only while the player holds this playlist;
                    // setProgress calls from code arrive with fromUser false.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            if (fromUser) {
                                if (audioService != null) {

                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    String text = TimeFormatter.format(progress);
                                    setCurrentTime(text);
                                }
                            }
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    updatePlayButtons(audioService.isPlaying());

                    done = true;
                }
            }

            if (!done) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the player holds this
     * playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlayingPlaylist();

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
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Shows the refresh action view. Before the menu exists it only sets refreshing, which
     * onCreateOptionsMenu turns into this call again.
     */
    private void collapseRefreshItem() {

        refreshing = (refreshItem == null);

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Clears refreshing and collapses the refresh action view if the item exists.
     */
    private void expandRefreshItem() {

        refreshing = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
    }
}
