/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by sending play, pause,
 * stop, previous and next intents to a bound AudioService. The playlist is either built at once
 * from resource arrays or, when the tracks are expandable, loaded, expanded and saved by a
 * separate playlist manager service. That service answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist instance. onStart binds the playback and cache
 * services and registers three local receivers, and onStop saves an expandable playlist, unbinds
 * and unregisters them. cacheService is cleared in onStop and audioService only in onDestroy.
 * Shuffle and repeat modes live in shared preferences and are pushed to both this screen's
 * playlist and the service's copy, while context-menu actions cover track info dialogs, ringtone
 * setting behind a permission chain, sharing and cache downloads.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click, row-click and context-menu listener, so setupPlaylistAdapter
 * passes this same instance to the PlaylistAdapter for all three listener roles as well as for the
 * context.
 */
public class Audio437293 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * True while the track info dialog (id 2) is meant to be open. showTrackInfo sets it and the
     * dialog's OK and cancel handlers clear it. It is saved across recreation so that
     * onPrepareDialog binds the fields only when it is set and onCreate forces a fresh playlist
     * load.
     */
    boolean showingTrackInfo;
    /**
     * Refresh menu item whose action view is expanded to show progress while the playlist is
     * expanding; null before onCreateOptionsMenu runs or when the menu drops the refresh item.
     */
    private MenuItem refreshItem;

    private static boolean enabled = true;

    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist. It is replaced wholesale when the manager broadcasts a loaded or
     * expanded list, may be swapped for the service's own instance in onServiceConnected, and
     * stays null until the manager answers when the tracks are expandable.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even while no title view exists. It is saved in the
     * instance bundle, and comparisons against the no_track string use it to decide whether a real
     * title is showing.
     */
    private String statusText;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner once the item is found; also saved across
     * recreation.
     */
    private boolean refreshSpinning;

    /**
     * Set when the activity hands over retained non-configuration state and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * When set, the next play opportunity (service connection or adapter setup) starts track 0;
     * onCreate clears it, and both consumers clear it after use.
     */
    private boolean resumePending;
    /**
     * True when the track resource arrays need the playlist manager to build the list; such a list
     * is then loaded from, expanded into and saved to a JSON file instead of being built directly
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate makes it follow
     * playlistExpandable on a fresh start and restores it from the bundle otherwise.
     */
    private boolean needRefreshAction;

    /**
     * Controls that the setters look up lazily and cache; any of them may be null if the inflated
     * layout lacks the view.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;

    /**
     * Track info dialog fields: fillTrackInfo sets them, onPrepareDialog shows each section only
     * when its text is non-empty, and all of them round-trip through the instance bundle.
     */
    String trackInfoTitle;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 marks the value as not yet resolved. onCreate fills it from AppNameResolver.resolveId,
     * and the share actions pass it back to AppNameResolver.getAppName when building fallback
     * share text.
     */
    int accentColor = -1;

    /**
     * Running metadata task behind the progress dialog (id 3), kept so that the dialog's cancel
     * handler and onDestroy can cancel it; showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity knows
     * a fetch was in progress, and it is cleared when results arrive, the asset cannot be opened
     * or the fetch is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The permission request in flight: the menu action (1 ringtone, 2 notification, 3 alarm) and
     * the track row, with -1 in both meaning none. They survive the trip through the system
     * settings screen and the permission prompt, and every outcome, granted or not, resets them to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Vertical scroll of the info dialog's ScrollView, read from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo
     * resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;

    /**
     * Background colour reported by onToolbarSwatchReady and applied to the music control bar.
     */
    private int toolbarColor;
    /**
     * One checker shared by all instances; isParentReachable delegates to it with a fixed mode
     * name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast created on first use and reused, so each new shuffle or repeat message replaces
     * the text of the same toast object.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for the shuffle and repeat indicators. Both start at the same
     * fixed value and are replaced by applyThemeColors, after which updateShuffleIcon and
     * updateRepeatIcon choose between them by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * A live-stream URL that isNewUrl rejects, so an info request for that URL shows empty
     * metadata at once instead of starting a fetch. It is written to and read from the instance
     * bundle under its own key.
     */
    volatile String lastFailedUrl;

    /**
     * Process-local broadcast manager obtained in onCreate; all three receivers register and
     * unregister through it, so they see only broadcasts sent through LocalBroadcastManager inside
     * this app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the info dialog, kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Playback service reference set on connection. Only onDestroy clears it, so it stays non-null
     * between onStop and the next connection even though the binding is gone, and code that uses
     * it tests for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect.
     * serviceBindRequested stops onStart from issuing a second bindService while a bind is still
     * pending, and onStop clears both only if the bind had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context and options menus; all start enabled and nothing in this
     * class turns them off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Phase of the blinking elapsed-time text; each blinker tick uses it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Re-found by refreshPlayerUi and nulled in onStop; a null bar ends the progress poller,
     * because the poller then neither updates nor reposts.
     */
    private SeekBar seekBar;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, which the dialog calls in showTrackInfo need.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared in playTrack and onStop; a null view lets refreshPlayerUi replace the title with the
     * service's now-playing text.
     */
    private TextView trackTitleView;

    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh start, with
     * -1 meaning none. Whichever of onServiceConnected or setupPlaylistAdapter handles it first
     * resets it to -1, so the track is not started twice.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service binding. Once connected, it syncs the UI, reconciles the
     * playlists and starts any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is taken from the binder's serviceRef; the null checks that follow cover
            // a null result.
            Audio437293.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio437293.this.serviceBound = true;
            // The controls are refreshed before any playlist exchange, so they show whatever the
            // service is currently doing.
            Audio437293.this.refreshPlayerUi();

            // A service paused on this playlist gets the same blinking elapsed time as a Paused
            // broadcast would give, so returning to the screen shows the paused cue at once.
            if (Audio437293.this.audioService != null && Audio437293.this.isPlaylistActive()
                    && Audio437293.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio437293.this.blinker != null)
                {
                    Audio437293.this.blinker.start();
                }
            }

            // Reconciles playlists. A non-empty service list that isSamePlaylist accepts replaces
            // this screen's instance, so both share one object with its index and state, while an
            // empty or missing service list is replaced by ours. A non-empty service list for some
            // other playlist is left in place.
            if (Audio437293.this.playlist != null && Audio437293.this.audioService != null)
            {
                Playlist playlist = Audio437293.this.audioService.getPlaylist();

                if (playlist != null && playlist.size() != 0)
                {
                    if (Audio437293.this.playlist.isSamePlaylist(playlist))
                    {
                        Audio437293.this.playlist = playlist;
                        // Each handover resets the service's start index to 0 and turns its
                        // auto-play off, matching what playTrack does before it sends an explicit
                        // play intent.
                        Audio437293.this.audioService.startIndex = 0;
                        Audio437293.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio437293.this.recyclerView.getAdapter();

                        // The adapter may not exist yet if setupPlaylistAdapter has not run; it
                        // then picks up this.playlist when it is created.
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else
                {
                    Audio437293.this.audioService.setPlaylist(Audio437293.this.playlist);
                    Audio437293.this.audioService.startIndex = 0;
                    Audio437293.this.audioService.setAutoPlay(false);
                }

                // A pending auto-play track takes priority over resumePending, and both are
                // cleared so a later reconnect does not start them again. For example, a launch
                // with AutoPlayTrack 3 calls playTrack(3) here and resets autoPlayTrack to -1.
                if (Audio437293.this.autoPlayTrack >= 0)
                {
                    Audio437293.this.playTrack(Audio437293.this.autoPlayTrack);
                    Audio437293.this.autoPlayTrack = -1;
                    Audio437293.this.resumePending = false;
                } else if (Audio437293.this.resumePending)
                {
                    Audio437293.this.playTrack(0);
                    Audio437293.this.resumePending = false;
                }
            }

            // The mode icons are reapplied from saved preferences after every connection, whatever
            // happened to the playlist above.
            Playlist.ShuffleMode shuffle = Audio437293.this.getSavedShuffleMode();
            Audio437293.this.updateShuffleIcon(shuffle);
            Playlist.RepeatMode repeat = Audio437293.this.getSavedRepeatMode();
            Audio437293.this.updateRepeatIcon(repeat);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio437293.this.serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding; cacheBound decides whether onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio437293.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio437293.this.cacheBound = true;
            // The service is pointed at the shared cache file before mergeAndDelete is called with
            // this screen's own cache file name, so the merge works against the file just
            // selected.
            Audio437293.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio437293.this.cacheService.mergeAndDelete("Audio437293_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio437293.this.cacheBound = false;
            // pendingTask is dropped together with the binding.
            Audio437293.this.pendingTask = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips currentTimeView between visible (0) and invisible (4, which keeps its
        // layout space), so the text blinks without shifting other views; stopBlinking stops the
        // timer and forces it visible.
        @Override
        public final void run()
        {
            if (Audio437293.this.currentTimeView != null)
            {
                int visibility = Audio437293.this.blinkVisible ? 0 : 4;

                Audio437293.this.currentTimeView.setVisibility(visibility);
                Audio437293.this.blinkVisible = !Audio437293.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service about once a second while it plays: it copies the position to the seek bar
     * and the elapsed text, then reposts itself only if the service is still playing, so the loop
     * ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio437293.this.audioService != null)
            {
                if (Audio437293.this.seekBar != null)
                {
                    int position = Audio437293.this.audioService.getPosition();
                    // -1 means the service reports no position; the bar still receives -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1)
                    {
                        Audio437293.this.seekBar.setProgress(position);
                        Audio437293.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        Audio437293.this.seekBar.setProgress(position);
                        Audio437293.this.setCurrentTimeText("0:00");
                    }

                    if (Audio437293.this.audioService.isPlaying())
                    {
                        // Reposting through the seek bar means the loop ends once onStop nulls
                        // seekBar, because the next run skips both the update and the repost.
                        Audio437293.this.seekBar.postDelayed(Audio437293.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Each receiver is null while unregistered. onStart registers one only when its field is null
     * and onStop unregisters it and nulls the field, keeping registrations paired.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheServiceHolder pendingTask;
    /**
     * Set by cacheConnection and cleared in onStop; while it is null, the cache menu actions start
     * AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;


    /**
     * Looks up time_current once and caches it; a layout without that view makes this a no-op
     * rather than an error.
     */
    private void setCurrentTimeText(String time)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches
     * onSaveInstanceState and the no_track comparisons.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup and silent no-op as the elapsed-time setter, for time_total.
     */
    private void setTotalTimeText(String time)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Both the timer and the view must exist; visibility 0 restores text that the last tick may
     * have left hidden.
     */
    private void stopBlinking()
    {
        if ((this.blinker != null) && (this.currentTimeView != null))
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Asks the playlist manager to expand the resource-defined tracks and save the result to
     * Audio437293_playlist.json. A playlist built with the saved shuffle and repeat modes and this
     * class name as id is published through setLoadedPlaylist before the service is started. The
     * answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437293_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio437293/playlist_862328_245788_437293";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Audio437293_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        // The service receives the resource ids of four parallel arrays (files, titles,
        // descriptions, types) rather than their contents.
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437293_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437293_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437293_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437293_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437293_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Reads PLAYLIST_MODE from the shared mode preferences, defaulting to SEQUENTIAL. valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant, and it
     * never returns null, so the fallback to the playlist's or the service's mode runs only when
     * getModePreferences returns null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null)
        {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Mirrors the shuffle lookup for REPEAT_MODE with default OFF: an unknown stored name throws,
     * and the playlist or service fallback runs only without preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null)
        {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.repeatMode;
            }

            if (this.audioService != null)
            {
                return this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Writes the first fully visible row, plus, when a playlist exists, its playback state name
     * and current index, to this activity's private preferences. commit writes synchronously, so
     * the values are stored before onPause returns.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // For example, with row 4 partly scrolled off the top and row 5 the first complete
            // row, 5 is stored. When no row is completely visible the layout manager returns -1,
            // which is stored as 0.
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == -1)
            {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);

                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        int trackIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * When the screen comes back from stopped, an expandable playlist is refreshed according to
     * the status the manager recorded: EXPANDED runs a new expansion, SAVED reloads the file with
     * a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus manager = Audio437293_PlaylistManager.readStatus(this);

            if (manager == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (manager == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Starts the manager's LOAD action for the playlist JSON file with maxAge in milliseconds. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.action.LOAD", null, this, Audio437293_PlaylistManager.class);
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437293_playlist.json");
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Attaches or refreshes the adapter with the current playlist, scrolls to the row saved by
     * savePlaybackState, then starts any pending auto-play or resume. It returns early without a
     * recycler view, and the play step needs both a playlist and a connected service; otherwise
     * autoPlayTrack stays set for onServiceConnected.
     */
    private void setupPlaylistAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            // A new adapter is created only once; later calls swap the playlist into the existing
            // one so the list keeps its position.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio437293);
            this.recyclerView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                // listIndex comes from savePlaybackState; the default 0 scrolls to the top on
                // first run.
                this.layoutManager.scrollToPosition(position);
            }
        }

        if (this.playlist != null)
        {
            if (this.audioService != null)
            {
                int track = -1;
                boolean updateTrackIndex;

                // While the service is stopped, the track is played unconditionally. When
                // the service is paused, the track is played only if the service holds a different
                // playlist, so a paused track from this list is not restarted. A playing or
                // preparing service is left alone.
                if ((this.autoPlayTrack >= 0))
                {
                    // True when the service already holds a list that isSamePlaylist accepts,
                    // which decides whether a paused service is left alone.
                    updateTrackIndex = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    track = this.autoPlayTrack;

                    if (this.audioService.isStopped())
                    {
                        playTrack(track);
                    } else if (this.audioService.isPaused())
                    {
                        if (!updateTrackIndex)
                        {
                            playTrack(track);
                        }
                    }

                    this.autoPlayTrack = -1;
                } else if (this.resumePending)
                {
                    updateTrackIndex = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    track = 0;

                    if (this.audioService.isStopped())
                    {
                        playTrack(track);
                    } else if (this.audioService.isPaused())
                    {
                        if (!updateTrackIndex)
                        {
                            playTrack(track);
                        }
                    }
                }

                // resumePending is cleared whenever a service is present, even if nothing was
                // played, while autoPlayTrack is cleared only inside its own branch.
                this.resumePending = false;
            }
        }
    }

    /**
     * True only when a service is present, this screen has a playlist, and isSamePlaylist accepts
     * the service's list. The seek bar, the play/pause buttons, prev/next routing and
     * AudioServiceReceiver all depend on it, so events about another screen's playlist do not
     * change this screen.
     */
    private boolean isPlaylistActive()
    {
        boolean active;
        active = false;

        if (this.audioService != null)
        {
            if (this.playlist != null)
            {
                Playlist serviceList = this.audioService.getPlaylist();

                if (this.playlist.isSamePlaylist(serviceList))
                {
                    active = true;
                }
            }
        }

        return active;
    }

    /**
     * Re-finds the seek bar and syncs the transport controls with the service. With an active
     * playlist and a loaded track it sets max to the duration, fills the title if none is shown,
     * sets both times and starts the poller while playing. With no active playlist it resets to
     * 0:00, no_track and a visible play button. Without a seek bar it does nothing.
     */
    private void refreshPlayerUi()
    {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));

        if (this.seekBar != null)
        {
            if ((this.audioService != null) && isPlaylistActive())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The service's now-playing text replaces the title only when no view is
                    // cached, no text was set, or the no_track placeholder is showing, so a status
                    // such as an error message set earlier is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                    {
                        String trackTitle = this.audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = this.audioService.getPosition();
                    String currentTimeText;

                    // -1 again means no position is known; the bar is set to 0 and the text to
                    // 0:00.
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else
                    {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);
                    int duration = this.audioService.getDuration();
                    String totalTimeText = "0:00";

                    // A duration of -1 leaves the total at 0:00; any other value is formatted by
                    // TimeFormatter.
                    if (duration != -1)
                    {
                        totalTimeText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(totalTimeText);

                    if (this.audioService.isPlaying())
                    {
                        // Starts the progressUpdater loop, which then keeps reposting itself while
                        // the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }

                } else
                {
                    this.seekBar.setProgress(0);
                }

                // Each refresh installs a fresh listener that replaces the previous one.
                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. The poller's own setProgress calls arrive with
                        // fromUser false, so they do not feed back into the service. The seek goes
                        // to the service only when it plays this playlist, but the time text
                        // follows the thumb either way.
                        if (fromUser && ((Audio437293.this.audioService != null)))
                        {
                            if (Audio437293.this.isPlaylistActive())
                            {
                                Audio437293.this.audioService.seekTo(progress);
                            }

                            String times = TimeFormatter.format(progress);
                            Audio437293.this.setCurrentTimeText(times);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };

                this.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                // Button state follows the service; updatePlayButtons applies the active-playlist
                // check again.
                boolean isPlaying = this.audioService.isPlaying();
                updatePlayButtons(isPlaying);
            } else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The adapter rebinds every row after this screen stops being the active playlist.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A named preferences file separate from getPreferences(0); it holds PLAYLIST_MODE and
     * REPEAT_MODE, and the three shuffle and repeat setters and getters go through it.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", 0);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint. Without the indicator view nothing
     * changes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Publishes the current playlist through setLoadedPlaylist, then starts the manager's SAVE
     * action for the same JSON file. The publish must come first because only the file name
     * travels in the intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.action.SAVE", null, this, Audio437293_PlaylistManager.class);
        saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437293_playlist.json");
        Audio437293_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is set. SEQUENTIAL and any other
     * value also reset the drawable to the shuffle icon in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's copy, shuffling each when
     * the mode is SHUFFLE, then updates the icon, stores PLAYLIST_MODE and shows the message if it
     * is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // shuffle runs on every call with SHUFFLE, so choosing shuffle again reorders the
                // list again.
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (this.audioService != null)
        {
            serviceList = this.audioService.getPlaylist();
        }

        // After onServiceConnected adopts the service's list, serviceList and this.playlist can be
        // the same object.
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            // Avoid shuffling the same list twice
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameOrder(this.playlist)))
            {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getModePreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu callers pass null to change the mode silently; the shuffle indicator button passes
        // a message.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through setRepeatMode rather than
     * through a field on its playlist; the same icon, preference and toast steps then follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getModePreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The argument means 'playing'. It is ANDed with isPlaylistActive so that playback of another
     * screen's playlist never shows a pause button here. Exactly one button is visible: playing
     * shows pause, otherwise play.
     */
    private void updatePlayButtons(boolean visible)
    {
        visible = visible && this.isPlaylistActive();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (visible)
            {
                this.playButton.setVisibility(View.GONE);
            } else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (visible)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays a row through the service. It sets the playlist's current index, gets the item through
     * the adapter, hands the whole playlist to the service and sends its play action with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that row or no service is
     * connected, though the index is still stored on the playlist.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;

        if (adapter != null)
        {
            track = (AudioItem) adapter.getItem(index);
        }

        if (track != null)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);

                // The intent is built from the service's own play action and class, so it reaches
                // the running service and carries the row index as its only extra.
                String playAction = this.audioService.getPlayAction();
                Class serviceClass = this.audioService.getClass();
                Intent audioIntent = new Intent(playAction, null, this, serviceClass);
                audioIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                startService(audioIntent);
                // Clearing the cached title view makes the next refreshPlayerUi replace the title
                // with the service's now-playing text for the new track.
                this.trackTitleView = null;

                // Without a binding, the same intent is used to bind and onServiceConnected
                // refreshes the UI later; otherwise the controls are refreshed now.
                if (!this.serviceBound)
                {
                    this.serviceBindRequested = true;
                    bindService(audioIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    refreshPlayerUi();
                }
            }
        }

    }

    /**
     * Collapses the refresh item's action view, if the item exists, and clears any deferred
     * spinner request.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * With the menu item present the spinner starts now and refreshSpinning stays false; without
     * it refreshSpinning is set so that onCreateOptionsMenu starts the spinner once the item is
     * created.
     */
    private void startRefreshSpinner()
    {
        boolean refreshing = true;

        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            refreshing = false;
        }

        this.refreshSpinning = refreshing;
    }

    /**
     * Lowercases the fixed model name and appends _event, so the result is audio_event.
     */
    private static String getAnalyticsEventName()
    {
        String model = "Audio";
        return model.toLowerCase() + "_event";
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl; a null URL is never new.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * False when the cache service is gone or the name is null or empty; otherwise it asks the
     * service for the cache path and checks the file on disk. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean hasCachedFile(String path)
    {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Fills the info dialog fields from an item and optional stream metadata. Artist, album and
     * year are cleared and the description comes from the item. With real metadata the song title
     * is appended to the item title after a blank line and a five-line stats text is built;
     * otherwise the title is the item title alone and the empty stats text hides that section.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String statsText;

        // TrackMetadata.empty() is compared by reference, so only that exact instance counts as no
        // metadata.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // A non-zero online field reads as online. The five stats lines are joined with the
            // platform line separator.
            statsText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else
        {
            this.trackInfoTitle = item.title;
            statsText = "";
        }

        this.trackInfoShoutcast = statsText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Receives fetch results, possibly from a task callback. It clears the task fields at once,
     * then on the UI thread removes progress dialog 3, fills the fields, resets the scroll and
     * shows dialog 2, whose onPrepareDialog binds them. Removing dialog 3 instead of dismissing it
     * makes the next info request create it again.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        this.infoTask = null;
        this.pendingInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio437293.this.removeDialog(3);
                    Audio437293.this.fillTrackInfo(item, metadata);
                    Audio437293.this.trackInfoScrollY = 0;
                    Audio437293.this.showingTrackInfo = true;
                    Audio437293.this.showDialog(2);
                    Audio437293.this.isNewUrl(item.uri);
                }
            });
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list nothing happens, not even setPlaylist.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When isEqualTo reports that the service uses this screen's current list, no
                // index is transferred and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    // A service list that isSamePlaylist does not accept as the new one is left
                    // untouched, and this method returns before calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service list has no index, or its item differs from what the service
                    // is actually playing, the playing item is looked up in the new list, first as
                    // an item and then by URI. For example, the service plays a track its list
                    // holds at 5 while the stored index says 2; the new list has that track at 7,
                    // so 7 becomes the new current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the playback state lets the new list report the same Playing or Paused
                // state as the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // The new list is handed over whether or not an index was transferred; startIndex is
            // reset to 0 as in the other handovers.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio437293_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean shouldChangeColor = false;
        return shouldChangeColor;
    }

    /**
     * Parent activity class names come from a resource array shared by the app's activities.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        boolean isDetail = false;
        return isDetail;
    }

    /**
     * Delegates to the shared static checker with the fixed mode name material.
     */
    @Override
    protected boolean isParentReachable()
    {
        String appMode = "material";
        return parentChecker.isReachable(this, appMode);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * True when the phone type is anything other than 0 (none), and also when no TelephonyManager
     * is returned. A false result hides the ringtone context item and makes startSetRingtone
     * refuse ringtone type 1.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return (manager == null) || (manager.getPhoneType() != 0);
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the method reports
     * true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Creates one short toast on first use and reuses it, replacing its text for each message;
     * null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null)
            {
                int duration = 0;
                this.toast = Toast.makeText(this, "", duration);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A tap plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Play hands the whole playlist to the service and resumes at the playlist's current
            // index, or 0 without a playlist. Unlike playTrack it neither binds nor refreshes; the
            // UI follows the STATE_CHANGED broadcasts.
            if (viewId == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    String playAction = this.audioService.getPlayAction();
                    Class serviceClass = this.audioService.getClass();
                    int trackIndex = 0;

                    if (this.playlist != null)
                    {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    Intent audioIntent = new Intent(playAction, null, this, serviceClass);
                    audioIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause)
            {
                if (this.audioService != null)
                {
                    String pauseAction = this.audioService.getPauseAction();
                    Class serviceClass = this.audioService.getClass();
                    Intent pauseIntent = new Intent(pauseAction, null, this, serviceClass);
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop)
            {
                if (this.audioService != null)
                {
                    String stopAction = this.audioService.getStopAction();
                    Class serviceClass = this.audioService.getClass();
                    Intent stopIntent = new Intent(stopAction, null, this, serviceClass);
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev)
            {
                // With the service on this playlist, prev and next go to the service. Otherwise
                // only the local current index moves and the list redraws without playing
                // anything, and with no playlist a toast explains why.
                if (isPlaylistActive())
                {
                    String prevAction = this.audioService.getPrevAction();
                    Class serviceClass = this.audioService.getClass();
                    Intent prevIntent = new Intent(prevAction, null, this, serviceClass);
                    startService(prevIntent);
                } else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    String nextAction = this.audioService.getNextAction();
                    Class serviceClass = this.audioService.getClass();
                    Intent nextIntent = new Intent(nextAction, null, this, serviceClass);
                    startService(nextIntent);
                } else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes starting from the saved one, so any mode
                // other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleOn = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, shuffleOn);
                } else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleOff = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, shuffleOff);
                }
            } else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
                // each with its own toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatingCurrent = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, repeatingCurrent);
                        return;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String repeatingAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, repeatingAll);
                        return;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        String repeatOff = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, repeatOff);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a valid row. Each item's group id selects the action in
     * onContextItemSelected and its item id carries the row position. Track info (group 6) is
     * added only when the item exists, the ringtone item (1) also needs telephony, and
     * notification (2), alarm (3) and share (4) depend only on their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(position))
            {
                AudioItem item = this.playlist.getItem(position);
                if (item != null)
                {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneMenuEnabled && hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationMenuEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmMenuEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareMenuEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. An item id of -1 and
     * unknown groups go to the base class, and every handled group returns true even if it did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the actual
            // fetch; the isLiveStream result is not used here.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        this.pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Ringtone, notification and alarm share one chain. Without permission to write
            // settings, the user is first sent to the system settings screen (request 50); then
            // storage permission is checked, and finally startSetRingtone runs.
            case 1:
                if (this.ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, position);
                    } else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                    } else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                    } else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // formatNowPlaying wraps its result in listening_to, so the app-name
                            // fallback applies only if that formatted string comes out empty.
                            String shareText = formatNowPlaying(audioItem);

                            if (shareText.length() == 0)
                            {
                                String appName = AppNameResolver.getAppName(this, this.accentColor);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-and-play for cacheable, non-live items. A PendingIntent for the service's
            // PLAY action carries the row, the playlist id, the manager action prefix, an optional
            // title and a second PendingIntent that reloads the playlist file. The cache service
            // gets it through download; if unbound, a DOWNLOAD intent with AUTOPLAY true carries
            // it.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Separate request codes from IdGenerator keep the two PendingIntents from
                        // matching each other or earlier ones, because PendingIntent matching
                        // ignores extras.
                        int requestCode = IdGenerator.next();
                        Playlist receiverPlayList = this.playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                        if (receiverPlayList != null)
                        {
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", receiverPlayList.id);
                        }

                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437293_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio437293_PlaylistManager.createLoadIntent(this, "Audio437293_playlist.json");
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // Without a PendingIntent nothing is downloaded; the toast is shown and
                        // the item still counts as handled.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (this.cacheService != null)
                        {
                            this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else
                        {
                            Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download without playing, for cacheable, non-live items only, through the bound
            // cache service or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.download(audioItem.uri);
                        } else
                        {
                            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null)
                    {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row exactly as a tap does.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the service is on this playlist and isCurrentIndex accepts the
                // row; stop below follows the same rule.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets a row's progress to 0. If the row is the service's current track on this
            // playlist, the player also seeks to 0 and the cache record is reset when possible;
            // otherwise only the cache record changes, which needs the cache service. The list
            // redraws only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null)
                {
                    boolean updated = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null)
                        {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }

                        updated = true;
                    } else if (this.cacheService != null)
                    {
                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else
                        {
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
     * Dialog 2 is the track info view, whose OK or cancel clears showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog. The info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                Audio437293.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio437293.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog;
                // with no task running the dialog simply closes and the pending item stays.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio437293.this.infoTask != null)
                        {
                            Audio437293.this.infoTask.cancel(true);
                            Audio437293.this.infoTask = null;
                            Audio437293.this.pendingInfoItem = null;
                            Audio437293.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins the share item to the bar with its icon or removes it, and
     * keeps the refresh item only when needRefreshAction holds, starting a spinner requested
     * earlier. The result comes from the base class's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareIconEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the action bar instead of the
                // overflow menu.
                shareItem.setShowAsAction(2);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.refreshSpinning)
            {
                startRefreshSpinner();
            }
        } else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blinker so it no
     * longer toggles this activity's view.
     */
    @Override
    protected void onDestroy()
    {
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles menu items locally and passes any item left unhandled to the base class. The shuffle
     * items change the mode but leave handled false, so the base class is asked about them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, then re-expands the playlist from resources; the
            // list is replaced when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    Playlist.RepeatMode allRepeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(allRepeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    Playlist.RepeatMode offRepeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(offRepeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    Playlist.RepeatMode singleRepeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(singleRepeat, null);
                    handled = true;
                }
                break;
            // Share text prefers the service: listening_to with its now-playing text (unless empty
            // or no_track), followed by the item URI when shareable. Without a loaded track it
            // formats this playlist's current item, and if nothing results, listening_to with the
            // app name is used. For example, now playing X with a shareable item at u gives the
            // listening_to text for X, a space, then u.
            case R.id.share:
                String text = "";

                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String nowPlayingText = this.audioService.getNowPlayingText();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareable())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    text = formatNowPlaying(this.playlist.getCurrentItem());
                }

                String shareText = text;

                if (text.length() == 0)
                {
                    String appName = AppNameResolver.getAppName(this, this.accentColor);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode offShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(offShuffle, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode onShuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(onShuffle, null);
                break;
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            } else
            {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * List position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Checks the submenu item matching the saved mode each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int menuId = R.id.shuffle_mode_on;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuId = R.id.shuffle_mode_off;
                }

                MenuItem menuItem = shuffleMenu.findItem(menuId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(menuId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs on every showDialog. For dialog 2 it binds the title, or track_has_no_title, and shows
     * or hides the artist, album, year, stats and description sections by whether their text is
     * non-empty. For dialog 3 it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Binding is skipped unless the info dialog was requested and its view has been
                // created.
                if ((this.showingTrackInfo) && (this.trackInfoView != null))
                {
                    TextView titleTV = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (titleTV != null)
                    {
                        String titleStr;
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        {
                            titleStr = this.trackInfoTitle;
                        } else
                        {
                            titleStr = getString(R.string.track_has_no_title);
                        }

                        titleTV.setText(titleStr);
                    }

                    View artistHeadingRow = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextInflatale = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    // Empty or null text hides the heading row, divider line and text together, so
                    // no blank section is left in the dialog.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingRow != null)
                        {
                            artistHeadingRow.setVisibility(View.VISIBLE);
                        }

                        if (artistHeadingLine != null)
                        {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextInflatale != null)
                        {
                            artistTextInflatale.setText(this.trackInfoArtist);
                            artistTextInflatale.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistHeadingRow != null)
                        {
                            artistHeadingRow.setVisibility(View.GONE);
                        }

                        if (artistHeadingLine != null)
                        {
                            artistHeadingLine.setVisibility(View.GONE);
                        }

                        if (artistTextInflatale != null)
                        {
                            artistTextInflatale.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingRow = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextInflatale = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingRow != null)
                        {
                            albumHeadingRow.setVisibility(View.VISIBLE);
                        }

                        if (albumHeadingLine != null)
                        {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextInflatale != null)
                        {
                            albumTextInflatale.setText(this.trackInfoAlbum);
                            albumTextInflatale.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumHeadingRow != null)
                        {
                            albumHeadingRow.setVisibility(View.GONE);
                        }

                        if (albumHeadingLine != null)
                        {
                            albumHeadingLine.setVisibility(View.GONE);
                        }

                        if (albumTextInflatale != null)
                        {
                            albumTextInflatale.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingRow = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextInflatale = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                    {
                        if (yearHeadingRow != null)
                        {
                            yearHeadingRow.setVisibility(View.VISIBLE);
                        }

                        if (yearHeadingLine != null)
                        {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextInflatale != null)
                        {
                            yearTextInflatale.setText(this.trackInfoYear);
                            yearTextInflatale.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearHeadingRow != null)
                        {
                            yearHeadingRow.setVisibility(View.GONE);
                        }

                        if (yearHeadingLine != null)
                        {
                            yearHeadingLine.setVisibility(View.GONE);
                        }

                        if (yearTextInflatale != null)
                        {
                            yearTextInflatale.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingRow = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextInflatale = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeadingRow != null)
                        {
                            shoutcastHeadingRow.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastHeadingLine != null)
                        {
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextInflatale != null)
                        {
                            shoutcastTextInflatale.setText(this.trackInfoShoutcast);
                            shoutcastTextInflatale.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeadingRow != null)
                        {
                            shoutcastHeadingRow.setVisibility(View.GONE);
                        }

                        if (shoutcastHeadingLine != null)
                        {
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextInflatale != null)
                        {
                            shoutcastTextInflatale.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingRow = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextInflatale = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingRow != null)
                        {
                            descriptionHeadingRow.setVisibility(View.VISIBLE);
                        }

                        if (descriptionHeadingLine != null)
                        {
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextInflatale != null)
                        {
                            descriptionTextInflatale.setText(this.trackInfoDescription);
                            descriptionTextInflatale.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable so it runs after
                            // the dialog has laid out the description text.
                            ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                final ScrollView scroll = scrollView;

                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, Audio437293.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (descriptionHeadingRow != null)
                        {
                            descriptionHeadingRow.setVisibility(View.GONE);
                        }

                        if (descriptionHeadingLine != null)
                        {
                            descriptionHeadingLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextInflatale != null)
                        {
                            descriptionTextInflatale.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the metadata fetch for pendingInfoItem each time the progress dialog is
            // prepared. Without an item, the dialog is closed with a toast.
            case 3:
                final AudioItem item = this.pendingInfoItem;

                if (item != null)
                {
                    // Live streams fetch metadata from their URL unless isNewUrl rejects it, in
                    // which case empty metadata is shown at once.
                    if (item.type.isLiveStream())
                    {
                        if (isNewUrl(item.uri))
                        {
                            this.pendingInfoItem = item;

                            TrackMetadataListener callback = new TrackMetadataListener(this, item);

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            this.infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else
                    {
                        this.pendingInfoItem = item;

                        // Other items read their info from the bundled asset or from the URL;
                        // results come back through TrackInfoReadyCallback.
                        TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.infoTask = task;

                            try
                            {
                                String path = item.uri;
                                // Assets sit under the playlist's folder when one is set: folder
                                // music with uri a.mp3 opens music/a.mp3, and a null or empty
                                // folder opens the uri as given.
                                String folder = this.playlist != null ? this.playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }

                                task.execute(new AssetFileDescriptor[]
                                        {
                                                getAssets().openFd(path)
                                        });
                            } catch (IOException ioe)
                            {
                                // If the asset cannot be opened, the task never starts and the
                                // progress dialog gives way to the item's basic info.
                                ioe.printStackTrace();
                                this.infoTask = null;
                                this.pendingInfoItem = null;

                                if (this.handler != null)
                                {
                                    this.handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null)
                {
                    this.handler.post(new TrackInfoErrorRunnable(this));
                }

                break;
            default:
                break;
        }
    }

    /**
     * The request code is the menu permission type. A grant (first result 0, PERMISSION_GRANTED)
     * runs startSetRingtone with ringtone type 1, 2 or 4 for types 1, 2 and 3. The pending fields
     * are cleared for every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;

        switch (requestCode)
        {
            case 1:
                granted = (grantResults.length > 0) && (grantResults[0] == 0);

                if (granted)
                {
                    startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                granted = (grantResults.length > 0) && (grantResults[0] == 0);

                if (granted)
                {
                    startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                granted = (grantResults.length > 0) && (grantResults[0] == 0);

                if (granted)
                {
                    startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist and a valid item exist, the
     * item is not a live stream and, for ringtone type 1, that the device has telephony. Then it
     * passes the item, the playlist folder and the type to SetRingtoneService; each failed check
     * shows its own toast.
     */
    private void startSetRingtone(int trackIndex, int type)
    {
        String extState = Environment.getExternalStorageState();

        if ("mounted".equals(extState))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds share text: the title, then in parentheses whichever of album, artist and year are
     * present, comma-separated, then the URI when shareable; with no title, the URI alone. The
     * result is wrapped in listening_to. For example, title T, album A, no artist, year Y and a
     * shareable uri u give T (A, Y) u inside listening_to.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            title = item.title;

            if ((title != null) && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";

                    if (hasAlbum)
                    {
                        title = title + album;

                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }

                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    } else
                    {
                        if (hasArtist)
                        {
                            title = title + artist;

                            if (hasYear)
                            {
                                title = title + ", " + year;
                            }
                        } else
                        {
                            if (hasYear)
                            {
                                title = title + year;
                            }
                        }
                    }

                    title = title + ")";
                }

                if (item.isShareable())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }

                    String url = item.uri;
                    title = title + url;
                }
            } else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    title = item.uri;
                }
            }
        }

        String nowPlayingText = getString(R.string.listening_to, title);
        return nowPlayingText;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; any other value throws, so callers must
     * pass the converted ringtone type, not menu type 3.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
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
     * Records the pending request first. If storage permission is already granted,
     * startSetRingtone runs at once, with menu type 3 becoming ringtone type 4. If a rationale
     * should be shown, OK requests permission; otherwise the request goes out directly with the
     * menu type as request code, which onRequestPermissionsResult decodes.
     */
    private void requestStoragePermission(int permissionType, int trackIndex)
    {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // which is -1 for the positive OK button and -2 for the negative one;
                        // anything other than OK drops the pending request.
                        switch (which)
                        {
                            case -2:
                                Audio437293.this.pendingPermissionType = -1;
                                Audio437293.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(
                                        Audio437293.this,
                                        new String[]
                                                {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                        Audio437293.this.pendingPermissionType);
                                break;
                            default:
                                Audio437293.this.pendingPermissionType = -1;
                                Audio437293.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio437293.this.pendingPermissionType = -1;
                        Audio437293.this.pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(rationale, listener, cancelListener);
            } else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]
                                {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, permissionType);
            }
        } else
        {
            switch (permissionType)
            {
                case 1:
                    startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending request and explains the need. OK opens the system screen that lets this
     * package modify settings, with request code 50, and onActivityResult continues with the
     * storage check; cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case -2:
                        Audio437293.this.pendingPermissionType = -1;
                        Audio437293.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        Audio437293.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio437293.this.pendingPermissionType = -1;
                        Audio437293.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio437293.this.pendingPermissionType = -1;
                Audio437293.this.pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(msg, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();

        dialog.show();
    }

    /**
     * Only request 50 is handled here. Coming back with write access continues to
     * requestStoragePermission for the saved type and row, and without it the request is dropped.
     * Every result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingPermissionType != -1) && (this.pendingTrackIndex != -1))
                {
                    requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else
            {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that the activity is handing over retained state before recreation; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After the base class runs, the banner is loaded into contentAdLayout, as onCreate also does
     * at startup.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background other than -1 also paints the music control bar. The primary colour goes to
     * applyThemeColors, where -1 means take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor)
    {
        if (bgColor != -1)
        {
            this.toolbarColor = bgColor;
            LinearLayout musicControlBar = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlBar != null)
            {
                musicControlBar.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Sets activeColor from the given colour, or for -1 from the toolbar theme's text colour, and
     * inactiveColor from the theme or equal to activeColor without a theme. Transport icons and
     * the time and title text get the active tint, shuffle and repeat the inactive one. With -1
     * and no toolbar theme, activeColor keeps its previous value.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int customTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (customTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, customTheme));
                this.activeColor = primaryColor;
            }
        } else
        {
            this.activeColor = primaryColor;
        }

        this.inactiveColor = this.activeColor;
        int customTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (customTheme != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, customTheme), this.activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.pause);

        if (stopIcon != null)
        {
            stopIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleIcon = (TextView) findViewById(R.id.track_title);

        if (titleIcon != null)
        {
            titleIcon.setTextColor(this.activeColor);
        }

        TextView timeText1 = (TextView) findViewById(R.id.time_current);

        if (timeText1 != null)
        {
            timeText1.setTextColor(this.activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null)
        {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null)
        {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText2 = (TextView) findViewById(R.id.time_total);

        if (timeText2 != null)
        {
            timeText2.setTextColor(this.activeColor);
        }
    }

    /**
     * Wires the views, restores dialog and status state, then picks the playlist source. If the
     * manager is idle, an expandable playlist is loaded from its file and any other is built from
     * resource arrays at once; if the manager is busy, its broadcast delivers the list later.
     * Services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        int titleId = R.string.Audio437293_activity_title;
        setToolbarTitle(titleId);
        // The music controls are inflated from their stub before any of their buttons are looked
        // up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View ret = stub.inflate();

            if (ret == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1)
        {
            this.accentColor = AppNameResolver.resolveId(this);
        }

        boolean showingPendingDialog = false;

        if (savedInstanceState != null)
        {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState.
            String failedUrl = savedInstanceState.getString("LastBad7Html");
            this.lastFailedUrl = failedUrl;
            AudioItem info = savedInstanceState.getParcelable("GettingTrackInfo");
            this.pendingInfoItem = info;

            if (info != null)
            {
                showingPendingDialog = true;
            }

            String trackField = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoTitle = trackField;
            trackField = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoAlbum = trackField;
            trackField = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoArtist = trackField;
            trackField = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoYear = trackField;
            trackField = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoShoutcast = trackField;
            trackField = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoDescription = trackField;
            int scrollValue = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.trackInfoScrollY = scrollValue;
            String titleValue = savedInstanceState.getString("StatusText");
            this.statusText = titleValue;

            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            boolean spinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshSpinning = spinning;
            spinning = savedInstanceState.getBoolean("NeedRefreshAction");
            this.needRefreshAction = spinning;
            spinning = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.playlistExpandable = spinning;
        }

        Intent intent = getIntent();

        // AutoPlayTrack is read only on first creation, so a recreated activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.resumePending = false;

        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        if (!Audio437293_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437293_track_types, R.array.Audio437293_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // The file is accepted if at most one day old (86,400,000 ms); with an info dialog
                // being restored, maxAge 0 is passed instead.
                long maxAge = 86400000L;

                if (this.showingTrackInfo)
                {
                    maxAge = 0L;
                } else if (showingPendingDialog)
                {
                    maxAge = 0L;
                }

                loadPlaylistFile(maxAge);
            } else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio437293/playlist_862328_245788_437293";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio437293_track_files, R.array.Audio437293_track_titles, R.array.Audio437293_track_descriptions, R.array.Audio437293_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                playlistExpander.shuffleMode = shuffle;
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                playlistExpander.repeatMode = repeat;
                String playlistId = getClass().getName();
                playlistExpander.playlistId = playlistId;
                this.playlist = playlistExpander.build();
                setupPlaylistAdapter();
            }
        } else
        {
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437293_track_types, R.array.Audio437293_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio437293_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Stream 3 is the music stream, so the hardware volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            int rotation = display.getRotation();
            this.displayRotation = rotation;
        }

        // -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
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

    /**
     * Saves the info fields, dialog flags, rejected URL, status text and menu flags under the keys
     * onCreate reads. The scroll offset is taken from the live view only while the info dialog is
     * showing, and otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                int scrollY = view.getScrollY();
                this.trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services once per start cycle, registers the three local
     * receivers that are not already registered, and syncs the controls; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBindRequested)
        {
            this.serviceBindRequested = true;
            // The START action binds with player type 0, the same value the play button sends.
            Intent audioIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            int playerType = 0;
            audioIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", playerType);
            bindService(audioIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null)
        {
            IntentFilter receiverFilter;
            String filterAction;

            receiverFilter = new IntentFilter(
                    "com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            filterAction = "com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
            receiverFilter.addAction(filterAction);
            receiverFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, receiverFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter receiverFilter;
            String filterAction;

            receiverFilter = new IntentFilter(
                    "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            filterAction = "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR";
            receiverFilter.addAction(filterAction);
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, receiverFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter receiverFilter;
            String filterAction;

            receiverFilter = new IntentFilter(
                    "com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterAction = "com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            receiverFilter.addAction(filterAction);

            filterAction = "com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.PLAYLIST_SAVED";
            receiverFilter.addAction(filterAction);

            filterAction = "com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            receiverFilter.addAction(filterAction);

            filterAction = "com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.ERROR";
            receiverFilter.addAction(filterAction);
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, receiverFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if ((this.playlistExpandable) && !Audio437293_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Only completed bindings are unbound; a bind still pending keeps serviceBindRequested
        // set.
        if (this.serviceBound)
        {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next refreshPlayerUi and setTrackTitle look them up
        // again; the spinner stops and its deferred request is cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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

    /**
     * Mirrors service events into the UI, but only while the service plays this screen's playlist.
     * STATE_CHANGED switches on the state and then redraws the list, POSITION_CHANGED moves the
     * seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String stateName;
            AudioService.PlaybackState state;
            int position;
            String titleString;

            if (!Audio437293.this.isPlaylistActive())
            {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                stateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // throws otherwise.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the pause button, stops blinking and resets the elapsed
                    // time, so the new track starts from 0:00.
                    case Preparing:
                        if (Audio437293.this.audioService != null)
                        {
                            String title = Audio437293.this.audioService.getNowPlayingText();
                            Audio437293.this.setTrackTitle(title);
                        }

                        Audio437293.this.updatePlayButtons(true);
                        Audio437293.this.stopBlinking();

                        if (Audio437293.this.seekBar != null)
                        {
                            Audio437293.this.seekBar.setProgress(0);
                        }

                        Audio437293.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the time, shows play and blanks a real title, while the
                    // no_track placeholder stays as it is.
                    case Stopped:
                        if (Audio437293.this.seekBar == null)
                        {
                            Audio437293.this.seekBar = ((SeekBar) Audio437293.this.findViewById(R.id.seekbar));
                        }

                        if (Audio437293.this.seekBar != null)
                        {
                            Audio437293.this.seekBar.setProgress(0);
                        }

                        Audio437293.this.setCurrentTimeText("0:00");
                        Audio437293.this.updatePlayButtons(false);
                        Audio437293.this.stopBlinking();

                        if ((Audio437293.this.statusText != null) && !Audio437293.this.statusText.equals(Audio437293.this.getString(R.string.no_track)))
                        {
                            String statusStr = "";
                            Audio437293.this.setTrackTitle(statusStr);
                        }
                        break;
                    // refreshPlayerUi also resets the bar's maximum and restarts the progress
                    // poller for the new track.
                    case Playing:
                        Audio437293.this.refreshPlayerUi();
                        Audio437293.this.updatePlayButtons(true);
                        Audio437293.this.stopBlinking();
                        break;
                    case Paused:
                        Audio437293.this.updatePlayButtons(false);
                        if (Audio437293.this.blinker != null)
                        {
                            Audio437293.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio437293.this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio437293.this.seekBar != null)
                {
                    position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    Audio437293.this.seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    Audio437293.this.setCurrentTimeText(timeString);
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                titleString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

                // A non-empty text is blanked while the service is stopped and a real title is
                // showing, so no stale title appears; an empty or null text falls back to
                // no_track.
                if ((titleString != null) && titleString.length() != 0)
                {
                    if ((Audio437293.this.audioService != null)
                            && (Audio437293.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (Audio437293.this.statusText != null)
                            && !Audio437293.this.statusText.equals(Audio437293.this.getString(R.string.no_track)))
                    {
                        titleString = "";
                    }
                } else
                {
                    titleString = Audio437293.this.getString(R.string.no_track);
                }

                Audio437293.this.setTrackTitle(titleString);
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    Audio437293.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace this.playlist with the
     * manager's list, reapply the saved modes, sync the service and rebuild the adapter; LOADED
     * also saves the list and refreshes the controls. NOT_LOADED falls back to expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced: true when a service exists and either
                // has no playlist or holds one that isSamePlaylist accepts as the old list. A
                // service with no playlist gives true, and a service playing another screen's list
                // gives false.
                boolean updateService = !((Audio437293.this.audioService == null)
                        || (Audio437293.this.audioService.getPlaylist() != null)
                        && !Audio437293.this.audioService.getPlaylist().isSamePlaylist(Audio437293.this.playlist));
                Playlist.RepeatMode repeat = Audio437293.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = Audio437293.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio437293_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    Audio437293.this.playlist = loadedPlaylist;
                    Audio437293.this.playlist.repeatMode = repeat;
                    Audio437293.this.playlist.shuffleMode = shuffle;
                    Audio437293.this.syncServicePlaylist(Audio437293.this.playlist);
                    Audio437293.this.setupPlaylistAdapter();
                    Audio437293.this.updateShuffleIcon(Audio437293.this.getSavedShuffleMode());
                    Audio437293.this.updateRepeatIcon(Audio437293.this.getSavedRepeatMode());
                    // Saves the freshly loaded list back to the file; the resulting PLAYLIST_SAVED
                    // broadcast is ignored by this receiver.
                    Audio437293.this.savePlaylist();

                    if (updateService)
                    {
                        // audioService is non-null here because updateService can only be true
                        // with a service present.
                        Audio437293.this.audioService.setPlaylist(Audio437293.this.playlist);
                        Audio437293.this.audioService.startIndex = 0;
                    }

                    Audio437293.this.refreshPlayerUi();

                    // As in onServiceConnected, a service paused on this playlist gets the
                    // blinking time cue.
                    if ((Audio437293.this.audioService != null)
                            && Audio437293.this.isPlaylistActive()
                            && (Audio437293.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (Audio437293.this.blinker != null)
                        {
                            Audio437293.this.blinker.start();
                        }
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Audio437293.this.expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = !((Audio437293.this.audioService == null)
                        || (Audio437293.this.audioService.getPlaylist() != null)
                        && !Audio437293.this.audioService.getPlaylist().isSamePlaylist(Audio437293.this.playlist));
                Playlist.RepeatMode repeat = Audio437293.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = Audio437293.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio437293_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    Audio437293.this.playlist = loadedPlaylist;
                    Audio437293.this.playlist.repeatMode = repeat;
                    Audio437293.this.playlist.shuffleMode = shuffle;
                    Audio437293.this.syncServicePlaylist(Audio437293.this.playlist);
                    Audio437293.this.setupPlaylistAdapter();
                    Audio437293.this.updateShuffleIcon(Audio437293.this.getSavedShuffleMode());
                    Audio437293.this.updateRepeatIcon(Audio437293.this.getSavedRepeatMode());

                    if (updateService)
                    {
                        Audio437293.this.audioService.setPlaylist(Audio437293.this.playlist);
                        Audio437293.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager supplied no playlist.
                Audio437293.this.stopRefreshSpinner();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437293.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");

                if (errorStatus != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio437293.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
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

    /**
     * Walks every playlist item in the background and brings cache records in line with the cache
     * settings, the files on disk and the service's current item. It returns whether any record
     * changed, so that onPostExecute can redraw the list. The activity field must be set before
     * execute, and the task reads activity fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio437293 activity;

        @Override
        protected final Object doInBackground(Object[] none)
        {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;

            if (playlist != null && this.activity.cacheService != null)
            {
                // Both cache preferences are read once per run.
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

                if (this.activity.audioService != null)
                {
                    boolean activePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), and the current-item branch below is skipped anyway
                    // because activePlaylist is false.
                    AudioItem currentItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();

                    // isCancelled is checked before each item, so cancelling in onStop stops the
                    // loop between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (this.activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);

                                // A record with downloaded set gets setItemFlag false unless keeping is
                                // on and its file exists. A DOWNLOADED record gets setItemFlag
                                // true in that case and is set to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(keepFiles && this.activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepFiles && this.activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads are restarted when auto-download is on. A
                                // PLAYING or STREAMING record that is not the service's current
                                // item on this playlist is marked STOPPED.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!activePlaylist || !isCurrent))
                                {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's record takes the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. In any other state
                            // continue skips it without marking a change.
                            if (activePlaylist && isCurrent)
                            {
                                AudioCacheService cacheService;
                                CacheItem.CacheState activityState;

                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        cacheService = this.activity.cacheService;
                                        activityState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        cacheService = this.activity.cacheService;
                                        activityState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!this.activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    cacheService = this.activity.cacheService;
                                    activityState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setItemStatus(url, activityState);
                                updated = true;
                            }
                        }
                    }
                } else
                {
                    // With no audio service bound, only the downloaded and DOWNLOADED rules are applied.
                    int trackCount = this.activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String url = audioItem.uri;

                            if (this.activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);

                                if (cacheItem.downloaded)
                                {
                                    if (keepFiles && this.activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        // continue bypasses updated = true, so a kept file counts
                                        // as no change.
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(url, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (keepFiles && this.activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Every record that reaches this point, whether its flag or its
                                // status was changed, marks the pass as updated.
                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws only when the task was not cancelled, something
         * changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean updated = (Boolean) obj;

            if (!isCancelled() && (updated) && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
