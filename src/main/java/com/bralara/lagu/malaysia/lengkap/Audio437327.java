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

public class Audio437327 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /////////////////////////////////////
    // Configuration variables

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledByDefault = true;

    /////////////////////////////////////

    private AudioService player;            // Connection to player service
    private Playlist playlist;              // The playlist

    protected RecyclerView recycler;        // The scrollable track list
    protected LinearLayoutManager layoutManager; // The layout manager
    private LocalBroadcastManager localBroadcastManager; // Local broadcast registration
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;             // Dialog view for track info
    private CacheSyncTask syncTask;         // Cache synchronization task
    private AudioCacheService cacheService; // The cache service
    private boolean cacheBound;             // Cache service binding flag
    private CacheServiceHolder cacheStatusHandler;
    private final Handler handler = new Handler();  // UI message handler
    boolean showingTrackInfo;               // true if showing track info dialog
    AudioItem pendingItem;                  // Item to show track info for
    TrackInfoTask currentTask;              // Asynchronous task
    /**
     * Restored from and saved under "LastBad7Html". A stream whose URL equals it is not fetched
     * again.
     */
    volatile String lastBadUrl;             // Last URL that gave no new metadata

    int trackInfoScrollY;                   // Scroll position for metadata dialog

    // Cached metadata info in case we have to recreate the dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 means no request is pending. Both fields are always set and cleared together.
     */
    private int pendingPermissionType = -1; // Ringtone type awaiting permission
    private int pendingTrackIndex = -1;     // Track index awaiting permission
    private ImageButton playButton;         // The play button
    private ImageButton pauseButton;        // The pause button
    private SeekBar seekBar;                // Seek bar and progress bar
    private TextView titleView;             // Track title view
    private TextView currentTimeView;       // Current time / blinking status msg.
    private TextView totalTimeView;         // Total time view

    /**
     * -1 means no track was requested at launch. The value is reset after one use by whichever
     * runs first with both a playlist and a player: the service connection or refreshList.
     */
    private int autoPlayTrack = -1;         // Auto-play this track
    private boolean autoPlayPending;

    private String statusText;              // Status or current track title

    private boolean playlistExpandable;     // TRUE if must expand playlist
    private boolean configChanging;         // TRUE if activity is changing config
    private boolean refreshSpinning;        // TRUE if spinner is still active
    private boolean needRefresh;            // TRUE if the refresh icon is needed
    private MenuItem refreshItem;           // Refresh icon exists when networking

    private boolean serviceBound = false;   // TRUE if service is bound
    private boolean serviceBinding = false; // TRUE if service is attempting a bind

    /**
     * An ARGB color: alpha 0xDF is 223 of 255, about 87% opaque, over white. applyThemeColors
     * replaces it.
     */
    private int controlColor = 0xDFFFFFFF;  // Media control color
    private int iconColor = 0xDFFFFFFF;     // Shuffle and repeat icon color

    // Service connections for the audio and cache services
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on every bind, including after each onStart. The code below treats player as
        // possibly null even after a successful bind.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            player = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Update the playback controls
            refreshPlaybackUi();

            if (player != null && isPlayingThisPlaylist() &&
                player.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // The audio is paused, so blink the playback position display
                if (titleBlinker != null) titleBlinker.start();
            }

            // If we play automatically at startup, do so now
            if (playlist != null && player != null)
            {
                // Check if player has a different playlist
                Playlist serviceList = player.getPlaylist();
                // If the service already holds this same playlist (for example from an earlier
                // instance of this screen), the service's object is adopted, so the activity and
                // the service share one current index and state. An empty or missing service list
                // gets this activity's list instead.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Player has a playlist
                    if (playlist.isSamePlaylist(serviceList))  // Is it the same as ours?
                    {
                        // The player has the same playlist, so use the player's copy
                        playlist = serviceList;
                        // Wherever this activity hands a list to the service, it also resets
                        // startIndex to 0 and turns autoplay off. Keep the three calls
                        // together.
                        player.startIndex = 0;
                        player.setAutoPlay(false);

                        // Update the adapter
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    // Player has an empty or null playlist
                    player.setPlaylist(playlist);            // Set current playlist
                    player.startIndex = 0;
                    player.setAutoPlay(false);
                }

                // Auto-play the item specified in the launch intent, if any
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);              // Play the track
                    autoPlayTrack = -1;                      // Don't play it again
                    autoPlayPending = false;
                }

                // If we are autoplaying, play it now
                else if (autoPlayPending)
                {
                    // Play the first item
                    playTrackAt(0);                          // Play the first track
                    autoPlayPending = false;                 // Don't autoplay again
                }
            }

            // Update the repeat mode and shuffle state
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes. player keeps its reference until onDestroy, and
            // serviceBinding is not reset here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache file names are set again on every connection, so the service always uses
            // this activity's cache file.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Default cache filename
            cacheService.setCurrentFile("audio_cache.dat");

            // Activity-specific cache filename
            cacheService.mergeAndDelete("Audio437327_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The status holder belongs to the binding and is dropped with it.
            cacheStatusHandler = null;
        }
    };

    // Toggles the current time view so that it blinks while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                // titleVisible holds the state to apply on the next tick. stopTitleBlink ends the
                // cycle and forces the view back to visible.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });

    // Updates the seek bar and the current time once a second while
    // the player is playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The updater reschedules itself only while the player reports playing, so it stops on
            // its own after a pause or stop. refreshPlaybackUi starts it again.
            if (player != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = player.getPosition();
                    // -1 means the position is unknown. The bar still gets -1, which ProgressBar
                    // clamps to 0, and the text shows 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Schedule the next one-second update
                    if (player.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Hand a newly loaded playlist to the player, carrying over the
    // player's current track and state
    private void syncPlayerPlaylist(Playlist newList)
    {
        // Hands a freshly loaded playlist to the service while keeping the service's place in it.
        // If the service already plays a different playlist, the method returns without touching
        // the service. If the service's list matches this activity's previous list, no index
        // correction is made. Otherwise the service's current track is found in newList and made
        // the current index. When the service holds no playlist at all, newList is handed over
        // with neither index nor state copied.
        if (player != null && newList != null)
        {
            Playlist playerPlaylist = player.getPlaylist();
            if (playerPlaylist != null)
            {
                Playlist.prepare();
                if (!playerPlaylist.isEqualTo(playlist))
                {
                    // Leave the player alone if it plays another playlist
                    if (!playerPlaylist.isSamePlaylist(newList))
                        return;

                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the current item is looked up in
                    // newList, first as an item and then by its uri. The index becomes -1 when the
                    // service has no current item.
                    int playerIndex = playerPlaylist.getCurrentIndex();
                    if (playerIndex == -1 ||
                        !AudioItem.areSame(
                            playerPlaylist.getItem(playerIndex),
                            player.getCurrentItem()))
                    {
                        // Look up the player's track in the new playlist,
                        // first by item and then by path
                        AudioItem playerItem = player.getCurrentItem();
                        if (playerItem != null)
                        {
                            playerIndex = newList.indexOf(playerItem);
                            if (playerIndex == -1)
                                playerIndex = newList.indexOfUri(playerItem.uri);
                        }
                        else
                        {
                            playerIndex = -1;
                        }
                    }

                    // If playerIndex is valid in the new playlist,
                    // force the playlist to that index.
                    if (newList.isValidIndex(playerIndex))
                        newList.setCurrentIndex(playerIndex);
                }

                // Update the playlist's state to match the player
                newList.playbackState = player.getPlaybackState();
            }

            // Hand over the playlist and reset the service index
            player.setPlaylist(newList);
            player.startIndex = 0;
        }
    }

    /**
     * Class PlaylistManagerReceiver is the event receiver for the playlist
     * manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the intent action
            String action = intent.getAction();

            // Playlist loading finished
            if ("com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Reset the player's playlist if it has none or plays this one
                boolean reset = (player != null &&
                                (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist)));

                // Save player modes from previous instance, if any
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the current playlist from the playlist manager
                Playlist newList = Audio437327_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    // Update the playlist
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);

                    // Display the new playlist
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the refreshed playlist
                    savePlaylist();

                    // Restore the current player index and positions
                    if (reset)
                    {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                    }

                    // Update the player UI
                    refreshPlaybackUi();

                    // Make the playback position blink?
                    if (player != null && isPlayingThisPlaylist() &&
                            player.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }

            // Playlist file not found; need to expand the playlist
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist came back, so the list is rebuilt from the resource
                // arrays. The result arrives later as PLAYLIST_EXPANDED, and the refresh spinner
                // is shown meanwhile.
                expandPlaylist();         // Expand playlist in the background
            }

            // Playlist expansion complete
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Reset the player's playlist if it has none or plays this one
                boolean reset = (player != null &&
                                (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist)));

                // Save player modes from previous instance, if any
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the current playlist from the playlist manager
                Playlist newList = Audio437327_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    // Update the playlist
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);

                    // Display the new playlist
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Restore the current player index and positions
                    if (reset)
                    {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                    }
                }

                // Hide the progress bar
                hideRefreshProgress();
            }

            // Playlist saved
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here
            }

            // Playlist manager returned a status error
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra(
                    "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The STATUS extra must hold a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string. Only expansion shows the
                    // spinner, so only ERROR_EXPANDING needs to hide it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Class AudioServiceReceiver is the event receiver for the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the intent action
            String action = intent.getAction();

            // If not playing audio in this playlist, ignore events
            if (!isPlayingThisPlaylist()) return;

            // Broadcast to update the playing state
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState. valueOf throws
                // NullPointerException on null and IllegalArgumentException on an unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        // The service is getting ready to start playback
                        if (player != null)
                            setTrackTitle(player.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // The service has started playback
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // The service has paused playback
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;

                    case Stopped:
                        // The service has stopped playback. Reset the seek bar and
                        // the time, erase the track title if one is shown, and
                        // twiddle the play button.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared only when it shows something other than the "no
                        // track" message, so that message survives a stop.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Redraw the list to show the new state
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            // Broadcast to update the playback position
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Set the current time text and the time slider
                    int seekPosition = intent.getIntExtra(
                        "com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            // Broadcast that indicates that the "Now Playing" text has changed
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Set the title text
                String title = intent.getStringExtra(
                    "com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the "no track" message. When the service is
                // stopped and a real title is showing, the title is blanked instead of replaced.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if ((player != null) &&
                    (player.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    // The player is stopped, so clear the title
                    title = "";
                }
                setTrackTitle(title);
            }

            // Broadcast that indicates that the track has changed
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action))
            {
                // Do nothing for now
            }

            // Status broadcast indicating that an error has occurred
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action))
            {
                // Set the status text to the error message
                String errorMessage = intent.getStringExtra(
                    "com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Class AudioCacheServiceReceiver is the event receiver for the audio cache
     * service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Class SetRingtoneReceiver is the event receiver for the
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the intent action
            String action = intent.getAction();
            if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
        }
    }

    // This task syncs a cache service with the current playlist.
    // This secondary thread gives the UI thread a break if there
    // are a lot of cache items to check.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(); doInBackground dereferences it on the worker thread
         * without a null check. The task reads the activity's playlist, service and player fields
         * from that thread. onStop cancels it, and the loops test isCancelled() before every
         * track.
         */
        Audio437327 activity;

        // Run in background thread when task is executed
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean update = false;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // result is false, so no redraw happens.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean enableCache =
                    CachePreferences.isCacheEnabled();

                final boolean preloadOption =
                    CachePreferences.isAutoDownloadEnabled();

                AudioItem playingItem = null;
                boolean isPlaylistBeingPlayed = false;
                // With a player, the stored cache states are also reconciled with what is actually
                // playing. Without one, only the file checks in the else branch run.
                if (activity.player != null)
                {
                    // Is the current list being played?
                    if (activity.playlist.isSamePlaylist(activity.player.getPlaylist()))
                    {
                        // Yes, so remember the playing track
                        playingItem = activity.player.getCurrentItem();
                        isPlaylistBeingPlayed = true;
                    }
                    else
                    {
                        // No, so no track is playing from this activity
                        playingItem = AudioItem.empty();
                    }

                    // Check each track's cache state
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Set the track cache state from the cache service
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A saved entry stays saved only while caching is enabled, the
                                // entry has a non-empty file name, and that file exists. Turning
                                // caching off therefore clears every saved flag on the next sync.
                                if (cacheItem.downloaded)
                                {
                                    // See if the saved file still exists
                                    boolean saved =
                                        (enableCache &&
                                         activity.cacheService != null &&
                                         cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         (new File(activity.cacheService.getCachePath(
                                            cacheItem.fileName))).exists());
                                    if (!saved)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // See if the downloaded file exists
                                    boolean saved =
                                        (enableCache &&
                                         activity.cacheService != null &&
                                         cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         (new File(activity.cacheService.getCachePath(
                                            cacheItem.fileName))).exists());
                                    if (saved)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                // If we auto-download, schedule the download of
                                // queued items.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download only re-enqueues QUEUED entries that are cacheable
                                // and are not live streams.
                                if (preloadOption &&
                                    cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // If we think it is playing but it is not, update the
                                    // cache item to reflect the playing state
                                    if (!isPlaylistBeingPlayed || !isPlayingItem)
                                    {
                                        // Reset state to stopped
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // This is the current track, so set based on play state
                            if (isPlaylistBeingPlayed && isPlayingItem)
                            {
                                // The player is actively playing from our playlist
                                if (activity.player.isPlaying())
                                {
                                    // We are playing, so set the state accordingly.
                                    activity.cacheService.setItemStatus(uri,
                                        activity.player.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                     CacheItem.CacheState.PLAYING);
                                    update = true;
                                }

                                // The player is paused
                                else if (activity.player.isPaused())
                                {
                                    // We are paused, so set the state accordingly.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Check each track's cache state
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        // Set the track cache state from the cache service
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            // Get the URI referenced by this track entry
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // See if the saved file still exists
                                    boolean saved =
                                        (enableCache &&
                                         activity.cacheService != null &&
                                         cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         (new File(activity.cacheService.getCachePath(
                                            cacheItem.fileName))).exists());
                                    if (!saved)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);

                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // See if the downloaded file exists
                                    boolean saved =
                                        (enableCache &&
                                         activity.cacheService != null &&
                                         cacheItem.fileName != null &&
                                         cacheItem.fileName.length() > 0 &&
                                         (new File(activity.cacheService.getCachePath(
                                            cacheItem.fileName))).exists());
                                    if (saved)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Return the boolean indicating whether to update the list or not
            return Boolean.valueOf(update);
        }

        // Run on UI thread if cancelled
        @Override
        protected final void onCancelled()
        {
        }

        // Run on UI thread after background task finishes
        @Override
        protected final void onPostExecute(Object result)
        {
            // Ask the adapter to redraw if necessary
            Boolean update = (Boolean)result;
            // doInBackground always returns a Boolean, so the unboxing here cannot see null. A
            // cancelled task never redraws.
            if (!isCancelled() && update && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ringtone types arrive as the context-menu group ids 1 (ringtone), 2 (notification) and 3
     * (alarm). The same value doubles as the permission request code, so
     * onRequestPermissionsResult can tell which kind of sound was being set. The pending fields
     * are written before any dialog or request, so every later path (dialog, settings screen,
     * permission result) can finish or drop the same request.
     */
    private void checkStoragePermissionAndSet(int ringtoneType, int position)
    {
        // Mark the current parameters so that the request results callback can
        // complete the ringtone request.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        // See if we have the storage permission
        if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingPermissionType, which is the same
                                    // 1..3 value as ringtoneType, so the result callback maps it
                                    // back the same way.
                                    ActivityCompat.requestPermissions(Audio437327.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                // Any button other than OK counts as a refusal and abandons the
                                // pending request. A later permission result then finds nothing to
                                // complete.
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, so request write permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(Audio437327.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    ringtoneType);
            }
        }
        else
        {
            // We have write access to external storage, so fetch the file
            // and place it into the selected destination
            switch (ringtoneType)
            {
                // The menu value is converted to the type that setRingtone and getRingtoneTypeName
                // accept: 1 stays 1, 2 becomes 1 << 1 = 2, and 3 becomes 1 << 2 = 4. Any other
                // ringtoneType matches no case, so nothing is set, but the pending fields are
                // still cleared below.
                case 1:         // Ringtone
                    setRingtone(position, 1);
                    break;

                case 2:         // Notification
                {
                    final int notification_type = 1 << 1;
                    setRingtone(position, notification_type);
                    break;
                }
                case 3:         // Alarm
                {
                    final int alarm_type = 1 << 2;
                    setRingtone(position, alarm_type);
                    break;
                }
            }

            // The operation is complete, so erase the pending info
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Read again from the podcast preferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private boolean titleVisible = false;
    private Toast toast = null;
    private int toolbarColor;
    int accentColor = -1;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // Ask the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent(
            "com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.action.LOAD", null,
            this, Audio437327_PlaylistManager.class);
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
            "Audio437327_playlist.json");
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds "title (performer, album, year)", leaving out missing parts. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". If the item is a URL,
     * the uri is appended after a space. Without a title the uri alone is used. The result always
     * goes through R.string.listening_to, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Create a display string in the form "song_title (performer, album, year)"
        String nowPlaying = "";
        if (item != null)
        {
            String nowPlayingTitle = item.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0)
            {
                // Get the song metadata
                String performer = item.artist;
                String album = item.album;
                String year = item.year;

                // Check for which fields are valid
                boolean hasPerformer = (performer != null &&
                    performer.length() > 0);
                boolean hasAlbum = (album != null &&
                    album.length() > 0);
                boolean hasYear = (year != null &&
                    year.length() > 0);

                if (!hasPerformer && !hasAlbum && !hasYear)
                {
                    // No details, so just display the title
                    nowPlaying = nowPlayingTitle;
                }
                else
                {
                    // Append the available details in parentheses
                    nowPlaying = nowPlayingTitle + " (";
                    if (hasPerformer)
                    {
                        nowPlaying += performer;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Now append the URL, if any
                if (item.isShareable())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // The current track lacks a title
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        // Create the now playing string
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;              // Current display rotation

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant.
     * Dismissing with Back reaches only cancelListener, so both listeners must clear any pending
     * state.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Only ONE_TRACK and ALL_TRACKS are drawn in controlColor. OFF uses iconColor, so an active
     * mode stands out. The color filter applied last decides the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Set the repeat indicator image and color based on the repeat mode
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int iconResId;
            int color = iconColor;
            switch (repeatMode)
            {
                case ONE_TRACK:       // Repeat the current track
                    iconResId = R.drawable.ic_repeat_one_black_24dp;
                    color = controlColor;
                    break;

                case ALL_TRACKS:      // Repeat all tracks
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                    color = controlColor;
                    break;

                default:
                case OFF:             // Play the tracks once
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    break;
            }
            repeatIcon.setImageDrawable(getResources().getDrawable(iconResId));
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The new mode goes to the service, the playlist, the indicator and then the preferences under
     * "REPEAT_MODE". getRepeatMode reads the preferences first, so the stored value is what later
     * instances see. commit() writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Set the repeat mode
        if (player != null) player.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Save it to restore from system exit
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display the toast
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Turning shuffle on reshuffles this activity's list every time. Turning it off only changes
     * the mode and leaves the current order in place.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Set the shuffle mode
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        if (player != null)
        {
            Playlist servicePlaylist = player.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;
                // The service's list is shuffled only when hasSameOrder says it differs from this
                // activity's list. Otherwise it keeps the order produced just above.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save it to restore from system exit
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display the toast
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Only SEQUENTIAL sets the drawable; SHUFFLE keeps the current image and changes only its
     * tint, controlColor for on and iconColor for off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Set the shuffle indicator image and color based on the shuffle mode
        ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color = iconColor;
            switch (shuffleMode)
            {
                case SHUFFLE:         // Shuffle the playlist
                    color = controlColor;
                    break;

                default:
                case SEQUENTIAL:      // Play tracks in order
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so this reports true
     * there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
               Settings.System.canWrite(this) : true;
    }

    // Context menu item
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Retrieving the id of the currently selected row
        int position = item.getItemId();
        // The row position travels as the menu item id and the action as the group id, matching
        // onCreateItemContextMenu. A position of -1 is passed to the superclass.
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:         // Ringtone
                    if (ringtoneEnabled)
                    {
                        // The ringtone flow runs as write-settings access, then storage
                        // permission, then setRingtone. Each step either moves on or clears the
                        // pending fields.
                        if (canWriteSettings())
                            checkStoragePermissionAndSet(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:         // Notification
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            checkStoragePermissionAndSet(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:         // Alarm
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            checkStoragePermissionAndSet(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:         // Share
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            // Get the now playing string
                            AudioItem track = playlist.getItem(position);
                            if (track != null)
                            {
                                // Get the now playing text
                                String nowPlaying = "";
                                nowPlaying = buildNowPlayingText(track);
                                // Fallback to the app name when the built text came out empty.
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, accentColor));

                                // Send the music URL and track title
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;

                case 6:         // Track info
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            track.type.isLiveStream();

                            // Set pending item in case we have to reload it
                            pendingItem = track;
                            // Dialog 3 is the busy dialog. Its onPrepareDialog starts the metadata
                            // fetch for pendingItem, so pendingItem must be set before showDialog.
                            showDialog(3);
                        }
                    }
                    break;

                case 12:        // Cache this item
                {
                    AudioItem track = (playlist != null) ?
                        playlist.getItem(position) : null;
                    if (track != null && track.isCacheable())
                    {
                        if (!track.type.isLiveStream())
                        {
                            // Without a bound cache service, the download is requested by starting
                            // the service with AUTOPLAY false.
                            if (cacheService != null)
                            {
                                // Enqueue the item for caching
                                cacheService.download(track.uri);
                            }
                            else
                            {
                                // The service is not available, so start it
                                Intent cacheIntent = new Intent(
                                    "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                    track.uri);
                                cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                case 13:        // Cancel caching
                {
                    AudioItem track = (playlist != null && cacheService != null) ?
                        playlist.getItem(position) : null;
                    if (track != null)
                    {
                        // Cancel the download
                        cacheService.cancelDownload(track.uri);
                    }
                    break;
                }

                case 11:        // Download and play
                {
                    AudioItem track = (playlist != null) ?
                        playlist.getItem(position) : null;
                    if (track != null && track.isCacheable())
                    {
                        if (!track.type.isLiveStream())
                        {
                            // Download the selected item and start playback
                            int intentCode = IdGenerator.next();
                            String title = track.title;

                            Intent startPlayerIntent = new Intent(
                                "com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                            startPlayerIntent.putExtra(
                                "com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
                            startPlayerIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
                                0);
                            if (playlist != null)
                            {
                                startPlayerIntent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", playlist.id);
                            }
                            startPlayerIntent.putExtra(
                                "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio437327_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                startPlayerIntent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                            }

                            // Get an intent that fires when the activity's playlist needs loading
                            Intent plistLoadIntent = Audio437327_PlaylistManager.createLoadIntent(
                                this, "Audio437327_playlist.json");
                            // Handed to the service so it can ask the playlist manager to reload
                            // this playlist from "Audio437327_playlist.json" when it needs to.
                            PendingIntent plistLoadPendingIntent =
                                PendingIntent.getService(
                                    this, IdGenerator.next(), plistLoadIntent, 0);
                            startPlayerIntent.putExtra(
                                "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                plistLoadPendingIntent);

                            // Schedule the autoplay intent to fire when the audio file
                            // is ready for playback
                            PendingIntent autoplayIntent = PendingIntent.getService(
                                this, intentCode, startPlayerIntent, 0);

                            // The play intent fires only when the cache service reports the file
                            // ready. It is passed either to the bound service or in the extras of
                            // a fresh DOWNLOAD intent.
                            if (autoplayIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    // Start downloading now and autoplay right away
                                    cacheService.download(track.uri,
                                        false, true, autoplayIntent);
                                }
                                else
                                {
                                    // The service is not available, so start it
                                    Intent cacheIntent = new Intent(
                                        "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                        track.uri);
                                    cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                    startService(cacheIntent);
                                }

                                // Analytics event data
                                getEventTag();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                    playTrackAt(position);
                    getEventTag();
                    getActivityTitleForAnalytics();
                    break;

                case 19:        // Delete cached file
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else
                            {
                                Intent localDeleteIntent = new Intent(
                                    "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                localDeleteIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                    track.uri);
                                startService(localDeleteIntent);
                            }
                        }
                    }
                    break;

                case 16:        // Pause
                {
                    // Pause, stop and rewind act on the service only when the row is the current
                    // index of the list the service holds.
                    if (player != null && playlist != null)
                    {
                        // Is the selected item playing?
                        boolean isThisPlaylist =
                            playlist.isSamePlaylist(player.getPlaylist());
                        boolean isSelectedItem = (isThisPlaylist &&
                            playlist.isCurrentIndex(position));

                        // Pause only if the selected item of this playlist is playing
                        if (isThisPlaylist && isSelectedItem)
                        {
                            player.startIndex = 0;
                            player.setAutoPlay(false);

                            // Pause the clip
                            Intent pauseIntent = new Intent(
                                player.getPauseAction(),
                                null, this, player.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17:        // Stop
                {
                    if (player != null && playlist != null)
                    {
                        // Is the selected item playing?
                        boolean isThisPlaylist =
                            playlist.isSamePlaylist(player.getPlaylist());
                        boolean isSelectedItem = (isThisPlaylist &&
                            playlist.isCurrentIndex(position));

                        // Stop only if the selected item of this playlist is playing
                        if (isThisPlaylist && isSelectedItem)
                        {
                            player.startIndex = 0;
                            player.setAutoPlay(false);

                            // Stop playback
                            Intent stopIntent = new Intent(
                                player.getStopAction(),
                                null, this, player.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 18:        // Rewind
                {
                    if (player != null && playlist != null)
                    {
                        // Is the selected item playing?
                        boolean isThisPlaylist =
                            playlist.isSamePlaylist(player.getPlaylist());
                        boolean isSelectedItem = (isThisPlaylist &&
                            playlist.isCurrentIndex(position));

                        boolean changed = false;
                        // On the playing row the service seeks to 0 and the stored cache position
                        // is reset. On any other row only the stored position is reset, and only
                        // if a cache service exists.
                        if (isThisPlaylist && isSelectedItem)
                        {
                            player.startIndex = 0;
                            player.setAutoPlay(false);

                            // Rewind playback
                            player.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                            }
                            changed = true;
                        }

                        // The selected item is not the one that's playing,
                        // so just set its position to zero.
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(
                                playlist.getUri(position), 0);
                            changed = true;
                        }

                        // Redraw the list if a position changed
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Repeat and shuffle modes live in this named file. The scroll and track state written by
     * savePreferences go to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences(
            "com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When preferences exist, the stored name wins, and OFF is the default. The playlist and
     * service fallbacks apply only when prefs is null. A stored string that is not a RepeatMode
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Get the repeat mode from the preferences
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null ?
            Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
        if (repeatMode == null)
        {
            // No preference is available. Fetch it from the playlist.
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (player != null)
            {
                // Ask the audio service what its repeat mode is
                repeatMode = player.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, keyed "PLAYLIST_MODE" and defaulting to SEQUENTIAL. A
     * stored string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Get the shuffle mode from the preferences
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null ?
            Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
        if (shuffleMode == null)
        {
            // No preference is available. Fetch it from the playlist.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (player != null)
            {
                // Ask the audio service what its shuffle mode is
                shuffleMode = player.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * These helpers look their view up lazily because onStop drops the cached references. If the
     * view is absent, the call does nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is recorded even when the view is missing. It is saved with the instance state
     * and compared by the receivers.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * True whenever the service holds this playlist, whether playing, paused or stopped. It does
     * not mean audio is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Is the audio service playing this playlist?
        return (player != null && playlist != null &&
                playlist.isSamePlaylist(player.getPlaylist()));
    }

    /**
     * A missing TelephonyManager is treated as phone capable. Only PHONE_TYPE_NONE rules a
     * ringtone out.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A null URL is never new. Otherwise a URL counts as new unless it equals lastBadUrl.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadUrl));
    }

    /**
     * The first step of the ringtone flow on devices that gate system settings. It opens the
     * system screen for this package with request code 50, and onActivityResult resumes from
     * there. The type and position are stored first because the activity may be recreated while
     * the settings screen is in front.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        // Prompt the user to grant change settings permission
        pendingPermissionType = type;           // Save until permission arrives
        pendingTrackIndex = position;           // Save until permission arrives
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse(
                                "package:com.bralara.lagu.malaysia.lengkap"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One Toast is reused, so rapid mode toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String text)
    {
        // Display a toast
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Callable from a background callback. The task fields are cleared at once, and the dialog
     * work is posted to handler, which was created with the activity on the main thread. The
     * fields it fills are the ones saved in onSaveInstanceState, so the dialog can be rebuilt
     * after recreation.
     */
    void showTrackInfoDelayed(final AudioItem item, final TrackMetadata metadata)
    {
        // Drop the task and pending item, then show the dialog on the UI thread
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Get rid of the "Getting track info" dialog
                        removeDialog(3);

                        // Build the track info
                        String shoutcast = "";
                        if (metadata != null && metadata != TrackMetadata.empty())
                        {
                            String lineSeparator = System.getProperty("line.separator");
                            if (metadata.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                            else
                                trackInfoTitle = item.title;
                            // A status of 0 is shown as offline and any other value as online. The
                            // listener counts and bitrate are filled into the string resources
                            // unchanged.
                            shoutcast = getString(metadata.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Stream metadata carries no artist, album or year, so those sections are
                        // blanked and hidden in the dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = shoutcast;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        // Show the dialog
                        showingTrackInfo = true;
                        showDialog(2);

                        isNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * type is 1, 2 or 4, never the menu id. The checks run in a fixed order: external storage must
     * be mounted, the row index must be valid, and the item must not be a live stream. Only type 1
     * (ringtone) also requires a device with telephony. Notification and alarm sounds are allowed
     * on any device. The download and the system setting happen in SetRingtoneService, not here.
     */
    private void setRingtone(int position, int type)
    {
        // If no SD card, there's nothing further to do
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Notify the user
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }

        // Get the ringtone or notification track position in the list view
        else if (playlist != null)
        {
            // Get the selected ringtone item
            AudioItem item = null;
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // The item is a stream, so it cannot be a ringtone.
                    Toast.makeText(this,
                        getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                }
                else if (isPhoneCapable() || type != 1)
                {
                    // Fire up an intent that downloads the selected ringtone
                    // and sets it as the ringtone in the background.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                }
                else
                {
                    // The user is attempting to set a ringtone on a
                    // device without phone capability.
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the setRingtone types 1, 2 and 4. Any other value throws
     * IllegalArgumentException, so callers must pass the converted type, never the menu group id
     * 3.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName = "";
        switch (type)
        {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * seekBar is looked up again on every call because onStop clears it. The maximum is set from
     * the duration before any progress is applied, and a duration of -1 shows as 0:00. A new
     * change listener replaces the previous one on each call.
     */
    private void refreshPlaybackUi()
    {
        // Set the title text to the current track, if any. If no track, show a
        // "No track" message in the title area
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Initialize the status and seek bar if the service plays this playlist
            if (player != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (player.hasTrack())
                {
                    seekBar.setMax(player.getDuration());

                    // Set the title unless one is already shown
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(player.getNowPlayingText());
                    }
                    int timeIndex = player.getPosition();
                    if (timeIndex != -1)
                    {
                        // Get the current seek position
                        seekBar.setProgress(timeIndex);

                        // Set the time text in the upper left part of the play bar
                        setCurrentTimeText(TimeFormatter.format(timeIndex));
                    }
                    else
                    {
                        // Set the current time bar
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time according to the duration
                    timeIndex = player.getDuration();
                    setTotalTimeText(timeIndex != -1 ?
                        TimeFormatter.format(timeIndex) : "0:00");

                    // Update the play-position controls
                    if (player.isPlaying())
                    {
                        // Each call posts another updater, which keeps itself running while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromTouch)
                        {
                            // Only touch drags are sent to the service. The setProgress calls made
                            // by the updater arrive with fromTouch false and so never echo back as
                            // seeks.
                            if (fromTouch && player != null)
                            {
                                // Set the current playback position if we are playing this playlist
                                if (isPlayingThisPlaylist())
                                {
                                    player.seekTo(progress);
                                }

                                // Update the status text view
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                // Update the buttons
                updatePlayPauseButtons(player.isPlaying());
            }
            else
            {
                // Not playing this playlist; update everything to "no track" state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // If the player is playing this playlist, hide the play button and
        // show the pause button and vice versa.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void stopTitleBlink()
    {
        // Show the current time and stop blinking
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Called when a playlist row is tapped
    @Override
    public final void onItemClick(int position)
    {
        // Validate the position
        if (position < 0) return;

        // Play the track
        playTrackAt(position);

        // Analytics event data
        getEventTag();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist's index is set first, so the service sees the chosen track when it receives the
     * list. The item is read from the adapter, so position must be a valid adapter row; otherwise
     * nothing is sent. TRACK_INDEX in the play intent carries the same position to the service.
     */
    private void playTrackAt(int position)
    {
        // Set the track index to the clicked row
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (item != null && player != null)
        {
            // Initialize the player state
            player.setPlaylist(playlist);
            player.startIndex = 0;
            player.setAutoPlay(false);

            // Start playing the selected track
            Intent playIntent = new Intent(
                player.getPlayAction(),
                null, this, player.getClass());
            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
                position);
            startService(playIntent);

            // Clear the current player title
            titleView = null;

            // Bind to the service if necessary so the time view and UI update
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else refreshPlaybackUi();
        }
    }

    /**
     * Stores an unfilled playlist description as the manager's current playlist. The manager then
     * fills it from the four resource arrays and saves it to "Audio437327_playlist.json". The
     * result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the
     * spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio437327_PlaylistManager.class);

        // Set parameters for how to expand the playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id string is used when onCreate builds the list directly from resources.
        builder.storageKey = "Audio437327/playlist_862328_245788_437327";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        // Hand the playlist to the playlist manager
        Audio437327_PlaylistManager.setCurrentPlaylist(builder.build());

        // Specify the inline playlist data
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio437327_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio437327_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio437327_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio437327_track_types);

        // Save it in a file
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
            "Audio437327_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Expand the list in the background
        startService(intent);

        // Show the progress indicator until you get an update from the service
        showRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist, so the RecyclerView
     * keeps its scroll state. The saved "listIndex" is reapplied on every call.
     */
    private void refreshList()
    {
        // Display the playlist
        if (recycler == null)
            return;
        else if (recycler.getAdapter() == null)
        {
            PlaylistAdapter adapter =
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio437327);
            recycler.setAdapter(adapter);
        }
        else
        {
            // If the adapter already exists, just update its list of tracks
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start playing if requested
        if (playlist != null && player != null)
        {
            // A launch-requested track starts only if the service is stopped, or is paused on a
            // different playlist. Either way the request is consumed, so a busy service is never
            // interrupted by a later refresh.
            if (autoPlayTrack >= 0)
            {
                boolean isNewPlaylist = !playlist.isSamePlaylist(player.getPlaylist());
                if (player.isStopped() ||
                    (player.isPaused() && isNewPlaylist))
                {
                    // Play the track that was specified at activity startup
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isNewPlaylist = !playlist.isSamePlaylist(player.getPlaylist());
                if (player.isStopped() ||
                    (player.isPaused() && isNewPlaylist))
                {
                    // Play the first item
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        // Save the playlist
        Intent intent = new Intent(
                "com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.action.SAVE", null,
                this, Audio437327_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
            "Audio437327_playlist.json");
        Audio437327_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the list in the background
        startService(intent);
    }

    /**
     * Saves only when a layout manager exists. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, which is stored as 0. The player state and track index are
     * written only when a playlist exists.
     */
    private void savePreferences()
    {
        // Get the index of the first completely visible row
        int listIndex = 0;
        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            // Save the scroll position to a SharedPreferences object
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Remember the scroll position
                    editor.putInt("listIndex", listIndex);

                    // Remember the playlist state
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Finish the edit
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before the options menu exists there is no refresh item. refreshSpinning records the
     * request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress()
    {
        // Show progress display, or remember to show it once the menu exists
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else refreshSpinning = true;
    }

    /**
     * Clears refreshSpinning too, so a spinner hidden in onStop is not replayed by the next menu
     * creation.
     */
    private void hideRefreshProgress()
    {
        // Hide the progress icon
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getEventTag()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called to build the context menu of a playlist row.
     *
     * @param position is the zero-relative index of the row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the action as its group id and the row as its item id, which is how
        // onContextItemSelected decodes them. The ringtone entry is offered only on devices with
        // telephony. Track info appears only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position))
        {
            // The AudioItem holds the metadata (i.e. title, performer, album, etc.)
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // Set the header title to the track name
                menu.setHeaderTitle(item.title);

                // Add the Track Info option
                menu.add(
                    6,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                // Set the header title to "File Options"
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If ringtones can be set on this device, add menu options for that
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);

            // If sharing is implemented, add it
            if (shareEnabled)
                menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio437327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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
    protected boolean isDetailActivity()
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

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored; canWriteSettings is checked again instead. If writing is now
     * allowed, the flow continues with the storage permission step. Otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    checkStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Order matters here. The music-control stub is inflated before the buttons are looked up,
     * because the buttons can come from that layout. The recycler and its layout manager are set
     * up before any refreshList call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Let the superclass do its thing
        super.onCreate(savedInstanceState);

        // Manager for local broadcasts from the services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio437327_activity_title);

        // Inflate the toolbar controls if defined
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Use the music control layout
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Set click listeners on the playback buttons
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton skipButton = (ImageButton)this.findViewById(R.id.prev);
        if (skipButton != null) skipButton.setOnClickListener(this);
        skipButton = (ImageButton)this.findViewById(R.id.next);
        if (skipButton != null) skipButton.setOnClickListener(this);
        skipButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (skipButton != null) skipButton.setOnClickListener(this);
        skipButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (skipButton != null) skipButton.setOnClickListener(this);

        // Fetch the scrollable RecyclerView
        recycler = (RecyclerView)this.findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code calls recycler methods without a null
        // check.
        recycler.setHasFixedSize(true);

        // Create a layout manager and apply it
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks "not yet resolved".
        if (accentColor == -1)
            accentColor = AppNameResolver.resolveId(this);

        // Recall saved instance state if there is any. Restore track info dialog state.
        boolean streaming = false;
        if (savedInstanceState != null)
        {
            // Restore track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // Restore the item that was getting track info, if any
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track info fetch was under way when the activity was
            // destroyed.
            streaming = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore indeterminate progress bar state, if any
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine whether to autoplay based on launch intent
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // Autoplay the item specified in the extra value on startup
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist unless the playlist manager is already busy with it
        autoPlayPending = false;
        // If the manager is already loading, this instance waits for its broadcast and starts no
        // second load. Restored flags are kept; they are recomputed only on a fresh start.
        if (!Audio437327_PlaylistManager.isLoading(this))
        {
            // See whether the playlist requires expansion
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio437327_track_types, R.array.Audio437327_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Fetch the playlist from the file if it is recent enough
                loadPlaylist(
                    !(showingTrackInfo || streaming) ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from the resources and display it
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio437327/playlist_862328_245788_437327";
                Playlist.PlaylistExpander loaded = builder.fromResources(this,
                    R.array.Audio437327_track_files, R.array.Audio437327_track_titles,
                    R.array.Audio437327_track_descriptions, R.array.Audio437327_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // See whether the playlist requires expansion
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio437327_track_types, R.array.Audio437327_track_files);
                needRefresh = playlistExpandable;
            }

            // The playlist manager is in the middle of expanding the playlist
            if (Audio437327_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);  // Control music volume

        // Display a banner
        AdManager.loadBanner(this, (LinearLayout)findViewById(
            R.id.contentAdLayout));

        // Save the window rotation
        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Apply default colors
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Let the parent class do its thing
        super.onDelayedAdLoad();

        // Display a banner
        AdManager.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key here must match what onCreate reads back, including the "LastBad7Html" spelling.
     * The dialog scroll offset is read from the live view only while the track info dialog is
     * showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the item that is getting track info, if any
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        // Save the last bad URL string
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        // Save the track info dialog state and its scroll position
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // Track the current scroll position
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Metadata fields
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save indeterminate progress bar state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Only expandable lists are refreshed. EXPANDED status triggers a new expansion, and SAVED
     * status reloads the file if it is less than a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Refresh an expandable playlist
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio437327_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binding uses the START action and asks for no autoplay. Each receiver is registered only
     * when its field is null, and onStop unregisters and nulls them, so repeated starts never
     * register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the playback source the user most recently set
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // Start the player service, but don't autoplay any track
            serviceBinding = true;
            Intent playIntent = new Intent(
                "com.bralara.lagu.malaysia.lengkap.audio.action.START",
                null, this, AudioService.class);
            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the local broadcast receivers
        if (audioReceiver == null)
        {
            // Register for audio service events
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register for the SetRingtoneService events
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register for the playlist manager events
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437327.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the UI
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * configChanging is set in onRetainCustomNonConfigurationInstance and cleared here.
     */
    @Override
    protected void onPause()
    {
        // Save the list index and player state
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    /**
     * The steps run in a fixed order: save the list, cancel the cache sync, unbind, unregister the
     * receivers, drop the cached views, and stop the spinner. Nothing here stops playback, because
     * the service outlives the binding.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless it is already being saved
        if (playlistExpandable && !Audio437327_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stop the CacheSyncTask, if it is running
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the player service
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind from the cache service
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Get rid of the local broadcast receivers
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop the title and seek bar views
        titleView = null;
        seekBar = null;

        // Stop progress display if it is spinning
        hideRefreshProgress();
    }

    /**
     * Cancels any running metadata fetch so its callback finds no pending item.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        // Drop the reference to the player service
        player = null;

        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * The refresh item is kept only for expandable lists. A spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate appropriate menu resource for the activity
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item, or get rid of it if sharing is not enabled
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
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

        // Keep the refresh item only if it is needed
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The check marks follow the stored modes, not the playlist object, matching what the
     * indicators show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set checks in the shuffle mode and repeat mode submenus
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subshuffle = shuffleItem.getSubMenu();
            if (subshuffle != null)
            {
                int itemID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subshuffle.findItem(itemID);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                int itemID = 0;
                switch (getRepeatMode())
                {
                    case OFF:
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = submenu.findItem(itemID);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle choices leave action false, so those items are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean action = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Show the current track
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                action = true;
                break;

            case R.id.stop:
                // Stop playback
                if (player != null)
                {
                    Intent stopIntent = new Intent(
                        player.getStopAction(),
                        null, this, player.getClass());
                    startService(stopIntent);
                }
                action = true;
                break;

            // The scroll position is saved first, so refreshList restores it once the expanded
            // list arrives.
            case R.id.refresh:
                // Refresh the playlist
                savePreferences();
                expandPlaylist();
                getEventTag();
                getActivityTitleForAnalytics();
                action = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    action = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    action = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    action = true;
                }
                break;

            case R.id.share:
            {
                // Sources are tried in order: the loaded service's now-playing text plus the URL,
                // then this list's current item, then the app name.
                String nowPlaying = "";
                if (player != null && player.hasTrack())
                {
                    // Get what is playing now
                    String playItem = player.getNowPlayingText();
                    if (playItem != null && playItem.length() > 0 &&
                        !playItem.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, playItem);
                    }

                    // Append the URL of the current track, if any
                    AudioItem audioItem = player.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }

                // Determine what is selected
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Generate the now playing text from the selected item
                    nowPlaying = buildNowPlayingText(
                        playlist.getCurrentItem());
                }

                // No selected track
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to,
                        AppNameResolver.getAppName(this, accentColor));

                // Share the track info
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                action = true;
                break;
            }

            default:
                break;
        }
        if (!action)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Dialog 3 is the busy indicator during a metadata fetch. Dialog 2 shows the result.
     * Cancelling dialog 3 stops the task only if one is running.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3:     // Getting track info
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancel the async task
                            if (currentTask != null)
                            {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;

                                // Dismiss the busy dialog
                                removeDialog(3);
                            }
                        }
                    });
                return dialog;
            }

            case 2:     // Track info dialog
            {
                // Inflate the custom layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Set up the alert builder
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);

                // Add the title text
                builder.setTitle(R.string.track_info_dialog_title);

                // Add the custom view
                builder.setView(trackInfoView);

                // The OK button closes the dialog
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    });

                // Add a listener for cancel events
                builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                // Set up the dialog
                AlertDialog dialog = builder.create();
                return dialog;
            }

            default: return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the cached trackInfo fields, so it can be rebuilt after recreation
     * without fetching again. Each section is hidden when its text is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:         // Track metadata
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Populate the track title
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText((trackInfoTitle != null &&
                                           trackInfoTitle.length() > 0 ?
                                           trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // Populate artist string if there is one
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        // Show the section for the artist, if any
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Populate album string
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        // Show the section for the album, if any
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // Populate year string
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        // Show the section for the year, if any
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // Populate Shoutcast string if there is one
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.
                        findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        // Show the section for the Shoutcast info, if any
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // Populate description string
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.
                        findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        // Show the section for the description, if any
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position after layout
                            final ScrollView scrollview =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                // Posted so the scroll runs after the restored text has been laid
                                // out. Scrolling before layout has no content to move over.
                                scrollview.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:         // Progress dialog
            {
                // Live streams are fetched only when their URL differs from lastBadUrl, and the
                // rest take the asset or URI path. Every path ends in dialog 2 or removes dialog
                // 3. This case returns instead of breaking, so the busy dialog stays up until a
                // callback replaces it.
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Launch a task that fetches the Shoutcast metadata
                        if (isNewHtml(item.uri))
                        {
                            this.pendingItem = item;
                            // The listener also records a failing stream in lastBadUrl.
                            MetadataFetchTask task =
                                new MetadataFetchTask(new MetadataResultListener(this, item));
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }

                        // Nothing new to fetch from this stream
                        showTrackInfoDelayed(item, TrackMetadata.empty());
                        return;
                    }

                    // Create the item info fetch callback
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoResultListener(this, item);

                    if (item.isAsset())
                    {
                        // Stash the task so we can cancel it if the user is impatient
                        AssetInfoTask assetInfoTask =
                            new AssetInfoTask(callback);
                        currentTask = assetInfoTask;

                        // Open an asset file descriptor for the item
                        try
                        {
                            // The asset path is prefixed with the playlist's audio folder when one
                            // is set. For example, folder "music" and uri "a.mp3" give
                            // "music/a.mp3".
                            String filename = item.uri;

                            // Prefix the playlist's audio folder, if any
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String assetPath = filename;
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetPath = audioFolder + "/" + filename;

                            // Retrieve the metadata in a background thread
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        }

                        // Bad asset filename in playlist
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfoDelayed(item,
                                                TrackMetadata.empty());
                                        }
                                    });
                            }
                            return;
                        }
                    }

                    // Retrieve the metadata of a non-asset item in a background thread
                    StreamInfoTask uriInfoTask = new StreamInfoTask(callback);
                    currentTask = uriInfoTask;
                    uriInfoTask.execute(new String[] { item.uri });
                    return;
                }

                // No item to fetch, so the busy dialog is removed from a posted runnable once
                // preparation is over.
                if (handler != null)
                {
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // No item to show, so drop the busy dialog
                                removeDialog(3);
                            }
                        });
                }
                break;
            }

            default:
                return;
        }
    }

    /**
     * Request codes 1..3 come from checkStoragePermissionAndSet and are mapped to the setRingtone
     * types 1, 2 and 4. Those are the only values getRingtoneTypeName accepts; any other type
     * throws. An empty grantResults array counts as a denial. The pending fields are cleared on
     * every path, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Finish setting the ringtone if storage permission was granted
        switch (requestCode)
        {
            case 1:         // Ringtone
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingTrackIndex, 1);
                break;

            case 2:         // Notification
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingTrackIndex, 2);
                break;

            case 3:         // Alarm
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play hands this list to the service and starts at its current index, or 0 with no list.
     * Previous and next drive the service only when it holds this list; otherwise they only move
     * the local selection.
     */
    @Override
    public void onClick(View v)
    {
        // Single listener to handle UI clicks defined in XML layout
        if (v != null)
        {
            Intent intent = null;
            switch (v.getId())
            {
                case R.id.play:     // The "Start playback" button was clicked
                    if (player != null)
                    {
                        // Set the player's playlist to this activity's playlist
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                        intent = new Intent(
                            player.getPlayAction(),
                            null, this, player.getClass());
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
                            0);
                        startService(intent);
                        getEventTag();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:    // The "Pause playback" button was clicked
                    if (player != null)
                    {
                        intent = new Intent(
                            player.getPauseAction(),
                            null, this, player.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:     // The "Stop playback" button was clicked
                    if (player != null)
                    {
                        // Tell the player to stop
                        intent = new Intent(
                            player.getStopAction(),
                            null, this, player.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:     // The "Previous track" button was clicked
                    if (isPlayingThisPlaylist())
                    {
                        // Tell the player to go to the previous track
                        intent = new Intent(
                            player.getPrevAction(),
                            null, this, player.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Move to the previous track
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:     // The "Next track" button was clicked
                    if (isPlayingThisPlaylist())
                    {
                        // Tell the player to advance to the next track
                        intent = new Intent(
                            player.getNextAction(),
                            null, this, player.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Advance to the next track
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle: // The "Shuffle" indicator was clicked
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Each tap moves to the next mode: OFF, then ONE_TRACK, then ALL_TRACKS, then
                    // back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Runs only when the activity is kept for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when a toolbar swatch color is ready.
     *
     * @param primaryColor is the base color.
     * @param textColor is the complementary accent color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means that no swatch color was found
        if (primaryColor != -1)
        {
            // The music controls are tinted only when a swatch was found. The control colors are
            // updated either way.
            toolbarColor = primaryColor;

            // If the music controls are visible, set their background color too
            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // Recolor the media controls
        applyThemeColors(textColor);
    }

    /**
     * Recolor the media controls.
     */
    private void applyThemeColors(int textColor)
    {
        // Without a given color, take the control color from the toolbar theme
        if (textColor == -1)
        {
            // With no given color and no toolbar theme, controlColor keeps its previous value.
            int toolbarTheme =
                ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme));
                controlColor = textColor;
            }
        }
        else controlColor = textColor;

        // The shuffle and repeat icons take their color from the toolbar theme, if any
        iconColor = controlColor;
        int overrideToolbar =
            ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (overrideToolbar != 0)
        {
            iconColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemeStyle(this, overrideToolbar),
                controlColor);
        }

        ImageView playIcon =
            (ImageView)this.findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon =
            (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView headerText =
            (TextView)this.findViewById(R.id.track_title);
        if (headerText != null)
            headerText.setTextColor(controlColor);
        TextView elapsedText =
            (TextView)this.findViewById(R.id.time_current);
        if (elapsedText != null)
            elapsedText.setTextColor(controlColor);
        ImageView prevIcon =
            (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon =
            (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon =
            (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon =
            (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView durationText =
            (TextView)this.findViewById(R.id.time_total);
        if (durationText != null)
            durationText.setTextColor(controlColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

}
