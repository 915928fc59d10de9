/*
 * Shows a list of audio tracks with transport controls and drives playback through a bound player
 * service and a bound cache service. The playlist is built in one of two ways: directly from
 * resource arrays, or, when it is expandable, by sending load, expand and save intents to a
 * playlist manager service and taking the result from its broadcasts. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves, unbinds and unregisters, so
 * cached views and service references are only current between those two calls. The activity and
 * the service each hold a playlist, and isPlayingThisPlaylist gates most control updates so that
 * the controls follow the service only while both refer to the same playlist. Shuffle and repeat
 * modes persist in shared preferences and are reapplied to every newly loaded playlist.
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
 * Row clicks and row context menus reach this activity through PlaylistAdapter, which
 * refreshTrackList constructs with this activity passed in. The transport and mode buttons reach
 * onClick because onCreate registers the activity as their click listener.
 */
public class Audio437308
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{
    private static boolean initialFlag = true;
    /**
     * One checker is shared by all instances of the activity; isParentReachable asks it whether
     * the parent screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the application name. It is -1 until onCreate resolves it once through
     * AppNameResolver, and both share paths use it for a fallback text when no track text is
     * available.
     */
    int appNameRes = -1;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * The activity's own track list. It is null until onCreate builds it from resources or a
     * PlaylistManagerReceiver broadcast supplies one, so every reader checks for null. When the
     * service already holds the same playlist, onServiceConnected swaps this for the service's
     * object, so both sides then share one index and one state.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is asked for before the options menu exists, so that
     * onCreateOptionsMenu can start the spinner later. It is kept in the saved bundle, so a
     * rotation during an expansion keeps the spinner running.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists. onCreateOptionsMenu keeps the refresh item only while
     * this is set; otherwise it removes the item and forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text put into the track title, recorded even when the view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * survives recreation through the bundle.
     */
    private String statusText;
    /**
     * The trackInfo fields hold the contents of the track-info dialog (id 2). showTrackInfo or the
     * restored bundle fills them, and onPrepareDialog copies them into the view, hiding each
     * section whose value is null or empty. trackInfoScrollY restores the scroll offset of the
     * description.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private boolean retainingInstance;
    /**
     * Whether the track list comes from the playlist manager service rather than straight from
     * resource arrays. It decides between loadPlaylist and a local build in onCreate, and it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a service and a playlist are present. onServiceConnected
     * and refreshTrackList each act on it and then clear it, so the start happens at most once;
     * onCreate resets it to false.
     */
    private boolean pendingAutoStart;
    private CacheServiceHolder playlistHelper;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     * playTrackAt and onStart check it so that they do not bind a second time.
     */
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track whose info is being looked up. It is non-null while the progress dialog (id 3) is up
     * and is written to the bundle as "GettingTrackInfo". onPrepareDialog reads it to start the
     * matching loader, so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrack;
    /**
     * The running info loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it. showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingLoader;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals this value skips the metadata
     * fetch and shows its title only. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastFetchedHtml;
    boolean showingTrackInfo;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track row of a sound-setting request
     * that is waiting on a permission dialog or the system settings screen; -1 means none. Every
     * exit path of the permission flow, granted or refused, sets both fields back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Active colour for the controls and for enabled mode indicators; accentTintColor is the
     * inactive colour for indicators whose mode is off. applyThemeColors recomputes both from the
     * toolbar theme or from the swatch text colour.
     */
    private int accentColor = -536870913;
    private int accentTintColor = -536870913;
    /**
     * Set once a bind to the player service has been issued and cleared in onStop after unbinding,
     * so onStart does not issue a second bind while one is already pending.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Switches for the row context menu entries and the share action. onCreateItemContextMenu adds
     * an entry only when its switch is on, and onContextItemSelected checks the same switch again
     * before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick. Each tick applies it and then flips it, so the
     * current-time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheTask;
    /**
     * Created on the main thread together with the activity, so runnables posted to it, such as
     * the track-info dialog updates, run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int initialRotation = -1;
    /**
     * Track row to start when the activity was launched with an "AutoPlayTrack" extra. It is read
     * only on a fresh launch, so a rotation does not replay it. Whichever of onServiceConnected or
     * refreshTrackList first has both a service and a playlist clears it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the player service. On connect it refreshes the controls, reconciles the
     * activity's playlist with the one the service holds, and then carries out any pending
     * auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the null checks below allow
            // for get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncWithService();
            // A paused track from this playlist is signalled by blinking the elapsed time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // There are three cases. If the service holds the same non-empty playlist, the
                // activity adopts the service's object and both share the current index and state.
                // If it holds a different non-empty playlist, nothing is handed over and the
                // service keeps playing that one. If it holds none or an empty one, the activity's
                // playlist is handed over.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        // startIndex is zeroed after every setPlaylist call this activity makes on
                        // the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An index from the launching intent takes priority over the generic start
                // request, and both are cleared so the start happens once. Example: launched with
                // AutoPlayTrack 3, the fourth row starts and autoPlayTrackIndex returns to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrackAt(0);
                    pendingAutoStart = false;
                }
            }

            // Runs last because the playlist may just have been swapped for the service's object.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, which supplies per-track download records and the paths of
     * cached files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio437308_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnecting clears the bound flag and playlistHelper but keeps cacheService;
            // onStop nulls cacheService after unbinding.
            cacheServiceBound = false;
            playlistHelper = null;
        }
    };

    /**
     * Tick action for the paused-state blink. blinkCurrentTime starts the timer, and
     * startTrackBlink stops it and forces the text visible, so the text does not stay hidden once
     * blinking ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once a second while a track plays. It re-posts itself
     * on the seek bar only while isPlaying() is true, and it stops as soon as the service or the
     * seek bar is null, which onStop brings about by nulling seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            // -1 is the service's value for an unknown position; the time text then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio437308.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then any of artist, album and year in
     * parentheses, then the uri for shareable items, all wrapped in the listening_to string.
     * Example: title "Song", no artist, album "Hits", no year gives "Song (Hits)"; adding artist
     * "Ann" gives "Song (Ann, Hits)". Without a title the uri alone is used, and with neither the
     * string receives an empty text.
     */
    private String formatNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            if (item.isShareable()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * If it is granted, request code 1, 2 or 3 becomes sound type 1, 2 or 4 at once and the
     * pending values are cleared. If it is not granted, the request code doubles as the permission
     * request code, so onRequestPermissionsResult can map the answer back; when the system advises
     * a rationale, a confirm dialog asks first.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (permission == 0) {
            switch (requestCode) {
                case 1: {
                    this.startSetRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
            return;
        }
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (!showRationale) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE. The cancel button shares this listener,
                // so any other value drops the pending request, while the positive path keeps the
                // pending values for onRequestPermissionsResult.
                switch (which) {
                    case -1: {
                        ActivityCompat.requestPermissions(Audio437308.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio437308.this.pendingRequestCode);
                        return;
                    }
                }
                Audio437308.this.pendingRequestCode = -1;
                Audio437308.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio437308.this.pendingRequestCode = -1;
                Audio437308.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the playlist from resources. onCreate passes 86400000 ms (24 hours), or 0 when a track-info
     * dialog is being restored, and onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.action.LOAD", null,
                this, Audio437308_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437308_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields and shows dialog 2 in place of the progress dialog 3. Clearing
     * pendingLoader and pendingTrack first marks the lookup as finished, so a later save of
     * instance state does not restart it. The work is posted to mainHandler, so it runs on the UI
     * thread whatever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        this.pendingLoader = null;
        this.pendingTrack = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    Audio437308.this.removeDialog(3);
                    String statusLines = "";
                    // Status lines are added only for metadata other than the shared empty
                    // instance. The title then gains the stream's song title after a blank line;
                    // for example, item title "Radio" and song "Tune" give "Radio", two line
                    // separators, then "Tune".
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Audio437308.this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle() : item.title;
                        String status = Audio437308.this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = Audio437308.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        String peakListeners = Audio437308.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                        String maxListeners = Audio437308.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
                        String bitrate = Audio437308.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                        statusLines = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    } else {
                        Audio437308.this.trackInfoTitle = item.title;
                    }
                    Audio437308.this.trackInfoShoutcast = statusLines;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of result.
                    Audio437308.this.trackInfoArtist = "";
                    Audio437308.this.trackInfoAlbum = "";
                    Audio437308.this.trackInfoYear = "";
                    Audio437308.this.trackInfoDescription = item.description;
                    Audio437308.this.trackInfoScrollY = 0;
                    Audio437308.this.showingTrackInfo = true;
                    Audio437308.this.showDialog(2);
                    Audio437308.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator, persists the mode and shows an optional toast. Menu callers pass a null
     * message, so only the indicator button produces a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when the activity has no playlist or the two
            // orders differ, so a service list already in the activity's new order is left
            // untouched.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum constant's name; getShuffleMode parses it back with valueOf,
                // so renaming a constant would make a stored value fail to parse.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and paints it in the accent colour; every other mode
     * resets the shuffle icon and paints it in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the accent colour and
     * OFF uses the inactive tint, so icon shape and colour together distinguish the three states.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the indicator,
     * and persists the enum name under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share onClickListener, so callers tell OK from Cancel by the which value;
     * dismissal by back press or an outside touch goes to onCancelListener instead. The permission
     * flows handle both paths so that their pending state is always cleared.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The pause button shows only while a track plays and the service holds this activity's
     * playlist; otherwise the play button shows. Both buttons are looked up once and cached. 8 is
     * View.GONE and 0 is View.VISIBLE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastFetchedHtml; a null uri is never new. While
     * lastFetchedHtml is still null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastFetchedHtml);
    }

    /**
     * After a confirm dialog, sends the user to the system screen that grants this package
     * permission to modify system settings. Request code 50 brings the result back to
     * onActivityResult, which resumes through setSoundWithPermission with the saved pending
     * values. Cancelling the confirm dialog clears those values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        Audio437308.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Audio437308.this.pendingRequestCode = -1;
                Audio437308.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio437308.this.pendingRequestCode = -1;
                Audio437308.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings the given playlist in line with the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a connected service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the activity's current playlist, the index matching
                // is skipped. Otherwise the new list must be the same playlist as the service's,
                // or it is not handed over at all.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item matches the service's
                    // current item; otherwise the current item is searched for in the new list,
                    // first as an item and then by uri. Example: the service plays uri U, and the
                    // new list has U at index 2, so index 2 becomes current. An index that is not
                    // found stays -1 and leaves the new list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Reached only when the service's playlist equals the activity's or is the same
                // playlist as the new one.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // When the service had no playlist, the new list is handed over with its own index and
            // state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast object is reused for every message and is given the new text before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Recolours the controls. A colour of -1 means take the text colour of the toolbar theme; if
     * that theme attribute is missing, accentColor keeps its previous value. accentTintColor
     * starts equal to accentColor and becomes the theme's inactive variant when the theme exists.
     * onCreate calls this with -1, and onToolbarSwatchReady with the swatch text colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.accentTintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.accentColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and, for ringtones (type 1), the device has telephony; each
     * failure shows a toast and stops. The request then goes to SetRingtoneService with the item,
     * the playlist folder and the sound type, and its result arrives as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        AudioItem audioItem;
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        boolean telephony = this.hasTelephony();
        if (!telephony && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    /**
     * Starts playback of one row. The activity's playlist index is set first, so the service sees
     * it when it is handed the playlist. Nothing else happens when the adapter has no item at that
     * position or no service is connected. The play intent carries the row as TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Forgetting the title view makes the next syncWithService look it up again and
            // refresh the title from the service.
            this.trackTitleView = null;
            // When the service is not yet bound, the same intent binds it and onServiceConnected
            // syncs the controls; otherwise they are synced now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.syncWithService();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio437308_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException. Callers only derive 1, 2 or 4 from menu groups 1 to 3.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * statusText is recorded even when the view is absent, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrackAt, which itself does
     * nothing for a row the adapter cannot supply.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio437308.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id is the row position, which is how onContextItemSelected finds the
     * track. The ringtone entry also requires telephony. Entries 1 to 4 are added for any valid
     * index, even when the item itself is null.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Settings file under a fixed name that holds PLAYLIST_MODE and REPEAT_MODE.
     * getPreferences(0), used for scroll position and playback state, is a separate per-activity
     * file. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf never returns null, so the fallbacks to
     * the playlist, the service and OFF apply only when getPrefs returns null; an unknown stored
     * name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, applied to PLAYLIST_MODE, with SEQUENTIAL as both the stored
     * default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row as listIndex, which refreshTrackList scrolls back to; -1,
     * meaning no row is fully visible, becomes 0. When a playlist exists, its state name and
     * current index are written too. Nothing is written when the layout manager is missing.
     */
    private void savePlaybackState() {
        if (this.trackLayoutManager != null) {
            int firstVisible = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected, the activity has a playlist, and the service's
     * playlist is the same playlist; most control updates depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 the user must explicitly grant permission to modify system settings; earlier
     * versions grant it through the manifest, so the answer there is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as a phone, so the
     * ringtone entry stays available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is pending, the flow continues with the storage permission
     * check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Expands the refresh item's action view as a busy indicator. When the menu does not exist
     * yet, startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view if the menu exists, and drops any deferred start either
     * way.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up every time because onStop nulls it. When the service is missing or on
     * another playlist, the controls show a disabled, zeroed "no track" state and the list is
     * redrawn.
     */
    private void syncWithService() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.startTrackBlink();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is refreshed from the service only when it has not been set, shows
                // no_track, or the view was forgotten, as playTrackAt does; in other cases, such
                // as an error message from the service, the current text is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                this.setCurrentTimeText(positionText);
                int duration = this.audioService.getDuration();
                this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second progress loop, which then keeps itself going while the
                // track plays.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only moves made by the user trigger a seek, and only while the service is on
                    // this playlist; the time text follows the thumb in either case.
                    if (fromUser && Audio437308.this.audioService != null) {
                        if (Audio437308.this.isPlayingThisPlaylist()) {
                            Audio437308.this.audioService.seekTo(progress);
                        }
                        Audio437308.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager service to write the playlist file. The playlist object is handed over
     * through the static setLoadedPlaylist before the service starts, so the service finds it
     * there; the file name matches the one loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.action.SAVE", null,
                this, Audio437308_PlaylistManager.class);

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437308_playlist.json");
        Audio437308_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts blinking the elapsed time, the sign of a paused track.
     */
    private void blinkCurrentTime() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stops the blink and leaves the elapsed time visible; nothing happens until the time view has
     * been looked up.
     */
    private void startTrackBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the activity's playlist to the service
     * and starts it at the playlist's current index, or 0 with no playlist. Play, pause and stop
     * do nothing without a connected service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio437308.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next are sent to the service;
            // otherwise only the activity's current index moves and the list is redrawn, so the
            // highlighted row changes without starting playback.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches row context menu choices by group id, with the row position as item id. Group 6
     * opens track info, groups 1 to 3 set a system sound, group 4 shares, and groups 11 to 19 are
     * handled in the inner switch; any other group goes to the superclass. Handled paths,
     * including rows that turn out unusable, end in return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                groups:
                switch (groupId) {
                    case 1: {
                        // Sound settings need two permissions in turn: write-settings access
                        // first, through the settings screen if it is missing, then storage write
                        // permission inside setSoundWithPermission.
                        if (this.ringtoneMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareMenuEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = this.formatNowPlayingText(audioItem);
                                    // Shares the formatted track text, or a listening_to text with
                                    // the application name when that is empty.
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameRes))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    // Group 11 downloads a cacheable, non-live track and plays it
                                    // afterwards. The play request is packed into a PendingIntent
                                    // for AudioService carrying the track index, playlist id,
                                    // manager prefix and title, plus a second PendingIntent that
                                    // reloads the playlist file. Fresh request codes from
                                    // IdGenerator keep these PendingIntents from matching earlier
                                    // ones, whose extras flag 0 would not replace.
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        int requestId = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437308_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio437308_PlaylistManager.createLoadIntent(this, "Audio437308_playlist.json");
                                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // With a bound cache service the download is requested
                                            // directly; otherwise a DOWNLOAD intent starts the
                                            // service with the uri and the autoplay intent. Both
                                            // breaks leave only the inner switch and end at return
                                            // true.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // break groups leaves the outer switch and reaches the final
                                // return true, so an unusable row is still reported as handled.
                                break groups;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    // Group 12 downloads without playing afterwards; it has the
                                    // same preconditions as group 11.
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Group 13 cancels a download and requires a bound cache service.
                            case 13: {
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Groups 14 and 15 both start the row.
                            case 14:
                            case 15: {
                                this.playTrackAt(itemId);
                                break;
                            }
                            // Groups 16 and 17 pause or stop only when the row is the current
                            // track of the playlist the service holds.
                            case 16: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            // Group 18 restarts a track. When the row is the service's current
                            // track, it seeks to 0 and also zeroes the stored progress; otherwise
                            // only the stored progress is zeroed, which needs a cache service. The
                            // list redraws when anything changed.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            // Group 19 deletes the cached file, either through the bound service
                            // or with a DELETE intent.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        Audio437308.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // For track info, recording the track and showing dialog 3 starts the lookup
                    // in onPrepareDialog.
                    this.pendingTrack = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: inflates the music controls into their stub, connects the buttons to
     * onClick, sets up the track list, restores saved dialog and title state, and then builds or
     * requests the playlist. Binding services and registering receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio437308_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id; if inflation returns
            // null, the stub is hidden with View.GONE.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when its rows change.
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppNameResolver.resolveId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFetchedHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A lookup that was running counts as restoring track info, in the same way as an open
            // dialog.
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            // Read only on a fresh launch, so a rotation does not start the track again; the start
            // itself waits until a service and a playlist both exist.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoStart = false;
        // When the manager service is idle, the playlist is either requested from it (for
        // expandable lists) or built here from the four resource arrays with the stored modes and
        // the class name as id. When it is busy, the flags are rebuilt only on a fresh launch and
        // the spinner resumes if it is expanding; the playlist then arrives through
        // PlaylistManagerReceiver.
        if (!Audio437308_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437308_track_types, R.array.Audio437308_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh launch passes 86400000 ms (24 hours); recreation with the info dialog
                // open or a lookup running passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio437308/playlist_862328_245788_437308";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio437308_track_files, R.array.Audio437308_track_titles, R.array.Audio437308_track_descriptions, R.array.Audio437308_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.playlistId = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshTrackList();
            }
        } else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437308_track_types, R.array.Audio437308_track_files);
            }
            if (Audio437308_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
        // Theme colours are used until onToolbarSwatchReady supplies swatch colours.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; closing it either way clears showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown during a lookup; cancelling it cancels the loader and removes
     * the dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio437308.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio437308.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio437308.this.pendingLoader != null) {
                            Audio437308.this.pendingLoader.cancel(true);
                            Audio437308.this.pendingLoader = null;
                            Audio437308.this.pendingTrack = null;
                            Audio437308.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is pinned to the action bar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) unless
     * sharing is disabled. The refresh item exists only for expandable playlists, and a spinner
     * requested earlier starts once the item has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, drops the service and pending-track references, and stops the
     * blink timer before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingLoader != null) {
            this.pendingLoader.cancel(true);
            this.pendingLoader = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Options menu actions. Items not marked as handled, including the shuffle entries and the
     * repeat entries when there is no playlist, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll state is saved first, so the list returns to the same rows after the
                // expanded playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio437308.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text, plus the item uri when
                // the item is shareable. Without a service track it formats the activity's current
                // item, and with nothing at all it falls back to the application name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameRes))
                        : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (handled) return true;
        if (super.onOptionsItemSelected(menuItem)) return true;
        return false;
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: each of artist, album, year, status lines and
     * description shows its heading, divider and text when non-empty and is hidden with View.GONE
     * otherwise. For dialog 3, the lookup starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout, when the
                            // description's height is known; this restores the offset saved across
                            // a rotation.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio437308.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // The track-info lookup starts here, when the progress dialog 3 is prepared, and picks
            // a loader by source. Live streams go to MetadataFetchTask, assets to AssetInfoTask, and
            // everything else to StreamInfoTask.
            final AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        // The listener also records a failing stream in lastFetchedHtml.
                        MetadataFetchTask htmlFetcher = new MetadataFetchTask(new Audio437308_MetadataListener(this, audioItem));
                        this.pendingLoader = htmlFetcher;
                        htmlFetcher.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrack = audioItem;
                TrackInfoCallback fileCallback = new Audio437308_TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                    this.pendingLoader = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins a non-empty playlist folder and the uri; for
                        // example, folder "music" and uri "a.mp3" give "music/a.mp3", while no
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd throws for an asset that is missing or stored compressed; the
                        // lookup is then dropped and only the basic info is shown.
                        e.printStackTrace();
                        this.pendingLoader = null;
                        this.pendingTrack = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Audio437308_BasicInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask infoTask = new StreamInfoTask(fileCallback);
                this.pendingLoader = infoTask;
                infoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // There is no pending track, which happens after a restore without one, so the
            // progress dialog is dismissed with a notice instead of spinning forever.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Audio437308_InfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, ticks the shuffle and repeat submenu entries that match the stored
     * modes, defaulting to repeat off for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4.
     * 0 is PERMISSION_GRANTED, and an empty result array, as when the request is interrupted,
     * starts nothing. The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only, the manager's stored status decides what happens on return:
     * EXPANDED asks for a new expansion, SAVED reloads the file with a 24-hour age limit, and
     * other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio437308_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup in progress, the track-info dialog contents, and the menu and title flags,
     * so onCreate can rebuild them. The dialog's scroll offset is read from the live view only
     * while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastFetchedHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services on the first start or after onStop, registers the three
     * local receivers (each only if not already registered), and syncs the controls. Until the
     * service connects, syncWithService shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            this.bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.syncWithService();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, forgets
     * cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio437308_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are looked up afresh after the next start, and nulling seekBar also ends the
        // progress loop.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no swatch is available, and the controls bar then keeps its background. Text
     * colours are applied either way, and a textColor of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays, passed as
     * resource ids, and to save it afterwards. A playlist built with the storage key, the stored
     * modes and the class-name id, without calling fromResources, is placed in the static slot
     * first. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437308_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.storageKey = "Audio437308/playlist_862328_245788_437308";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();

        playlistExpander.playlistId = this.getClass().getName();

        Audio437308_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437308_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437308_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437308_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437308_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437308_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and afterwards only given the new
     * playlist. The list then scrolls to the saved listIndex, and a pending auto-play runs if a
     * service is connected.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437308));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service or a playlist, the auto-play requests are kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play does not interrupt playback: it starts only when the service is
                // stopped, or paused on a different playlist. Example: the service is playing
                // another playlist, so neither condition holds, nothing starts, and the request is
                // still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                if (!pendingAutoStart) {
                    return;
                }
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
            }
            pendingAutoStart = false;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Receives the manager service's results. LOADED and EXPANDED replace the activity's playlist,
     * apply the stored modes, sync it with the service and show it; NOT_LOADED falls back to
     * expanding from resources; ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean playlistsMatch = true;

            if ("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the playlist is replaced: false without a service or when the
                // service holds a different playlist, true when it holds the same one or none.
                // True therefore implies a connected service, which the setPlaylist call below
                // relies on.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistsMatch = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio437308_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever modes came with the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    syncWithService();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistsMatch = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio437308_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist was supplied.
                stopRefreshAnimation();
                return;
            }
            if (!"com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.bralara.lagu.malaysia.lengkap.Audio437308.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives player service broadcasts and ignores all of them unless the service is playing
     * this activity's playlist. State changes update the buttons, blink, seek bar and title, then
     * redraw the list so the row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button and a zeroed position show before the
                        // track starts.
                        updatePlayPauseButtons(true);
                        startTrackBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTrackBlink();
                        // A stopped track blanks the title, unless the title already shows
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        syncWithService();
                        updatePlayPauseButtons(true);
                        startTrackBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text arriving while stopped blanks the
                // title instead, unless it already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            if (!"com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(intentAction)) {
                // An error message from the service replaces the title.
                String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's per-track states with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and player service the task reads.
         */
        Audio437308 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // isCacheEnabled decides whether a cached file counts as present, and
                // isAutoDownloadEnabled whether queued items are downloaded.
                boolean storageReadable = CachePreferences.isCacheEnabled();
                boolean storageWritable = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // The downloaded flag and the state are reconciled: a flag without
                                // a file, or with caching off, is cleared; a DOWNLOADED state
                                // without the flag gains the flag when the file exists and
                                // otherwise drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download when auto-download is on, while PLAYING or
                                // STREAMING records on any row other than the service's current
                                // track become STOPPED.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED when paused; when stopped, its record is left as
                            // it is.
                            if (playingThisPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
