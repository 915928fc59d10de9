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

import com.bralara.lagu.malaysia.lengkap.Playlist.RepeatMode;
import com.bralara.lagu.malaysia.lengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so all user input on this screen ends up in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio437413 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These three values serve both as the stored pendingRequestCode and as the runtime-permission
     * request code, which lets onRequestPermissionsResult map a result straight back to the
     * RingtoneManager sound type it was asked for.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST_TYPE_RINGTONE = 1;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_TYPE_NOTIFICATION_SOUND = 2;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_TYPE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound-setting request.
     */
    private static final int SDCARD_MODIFICATION_REQUEST = 50;

    /**
     * Per-screen cache file that the cache service merges into its shared file and then deletes as
     * soon as the cache connection comes up.
     */
    private static final String cacheFileName = "Audio437413_cache.dat";
    /**
     * File name given to the playlist manager for LOAD, EXPAND and SAVE, and to the load intent
     * that the service may fire later, so all of them read and write the same stored playlist.
     */
    private static final String playlistFileName = "Audio437413_playlist.json";
    /**
     * Named preferences file that holds only the shuffle and repeat modes; list position and
     * player state go to getPreferences, the activity's own file, instead.
     */
    private static final String preferencesName = "com.bralara.lagu.malaysia.lengkap.AudioActivity";
    /**
     * Keys in the named file read by getShuffleMode and getRepeatMode; the stored value is an enum
     * name, so renaming an enum constant makes valueOf throw on old data.
     */
    private static final String playlistModePrefsName = "PLAYLIST_MODE";
    private static final String repeatModePrefsName = "REPEAT_MODE";
    /**
     * Keys in the activity's private preferences written by savePlaybackState; refreshList reads
     * listIndex back to restore the scroll position.
     */
    private static final String listIndexPrefsName = "listIndex";
    private static final String playerStatePrefsName = "playerState";
    private static final String currentTrackPrefsName = "currentTrack";

    /**
     * Managed-dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    private static boolean enabledFlag = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Filled in by playerConnection once binding completes and cleared in onDestroy; binding is
     * asynchronous, so code that runs earlier sees null and must skip service work.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own object
     * when both describe the same playlist, and PlaylistManagerReceiver replaces it with each
     * newly loaded or expanded one.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheServiceHolder pendingTask;

    /**
     * Bound state and reference for the cache service; onStop unbinds and clears both, so download
     * actions fall back to start intents while it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Starts at -1 and is resolved once in onCreate through AppNameResolver; used when building
     * the fallback share text from the app name.
     */
    int defaultAccent = -1;

    /**
     * Inflated body of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for the track-info dialog sections; showTrackInfo and the info callbacks fill them,
     * onPrepareDialog shows each non-empty one, and they are saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; saved under "GettingTrackInfo" so a recreated activity
     * knows a fetch was running and loads the playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isNewHtml and saved across recreation; volatile, so a value written on any
     * thread is visible to the check made on the UI thread.
     */
    volatile String lastHtml;

    /**
     * Last text passed to setTitleText, kept even when the view is missing; several checks compare
     * it with the no_track string before overwriting the title.
     */
    private String statusText;
    /**
     * needRefresh decides whether the refresh menu item is kept; playlistExpandable makes onStop
     * save the playlist and onRestart reload or re-expand it.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected and refreshList start track 0 and then clear it.
     */
    private boolean refreshPending;
    /**
     * Track index and request type remembered while a permission dialog or the settings screen is
     * open; -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when the refresh progress must be started later because the refresh menu item did not
     * exist yet; onCreateOptionsMenu acts on it and it survives recreation.
     */
    private boolean progressRunning;
    private boolean paused;
    private int pendingRequestCode = -1;
    private MenuItem refreshMenuItem;
    /**
     * Refreshed from podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starting colors for the control tint; applyThemeColors overwrites them, but the value stays
     * when no explicit color is given and no toolbar theme attribute resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * serviceBinding marks a bind request in flight so onStart does not bind twice before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Gate both the context menu entries built in onCreateItemContextMenu and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True while the track-info dialog is open; OK and cancel clear it, and it is saved so a
     * recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the paused-time blink; the blink runnable shows the label when true, hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables such as
     * showTrackInfo's run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int startRotationIndex = -1;
    /**
     * Track to start automatically, read from the "AutoPlayTrack" extra on a fresh start; played
     * by onServiceConnected or refreshList, whichever can act first, and reset to -1 afterwards.
     */
    private int pendingStartIndex = -1;

    /**
     * Connection for AudioService; onStart and playTrack bind with it, onStop unbinds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            // The binder carries a reference to the service; the result of get() is null-checked
            // before use below.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Seekbar, title text, player state
            bindPlaybackControls();

            // A paused track from this playlist makes the current-time label blink, as the Paused
            // broadcast would.
            if (null != audioService) {
                if (isPlayingOurPlaylist() && (AudioService.PlaybackState.Paused == audioService.getPlaybackState())) {
                    if (null != blinkController) {
                        blinkController.start();
                    }
                }
            }

            // Start playback
            if (null != playlist) {
                if (null != audioService) {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    // When the service already holds a non-empty playlist, it is adopted only if
                    // it is the same playlist; a different one is left alone so playback started
                    // elsewhere is not replaced. An empty or missing service playlist gets ours
                    // instead.
                    if ((null != svcPlaylist) && (0 != svcPlaylist.size())) {
                        // Make sure they're playing the same playlist
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            // Same playlist: reference the service's copy
                            playlist = svcPlaylist;
                            // Resetting startIndex and turning autoplay off makes the handover
                            // itself start nothing; playback only starts through the explicit
                            // playTrack calls below.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (null != adapter) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending autoplay index takes priority over refreshPending; both are
                    // cleared once handled so a later reconnect does not replay.
                    if (0 <= pendingStartIndex) {
                        playTrack(pendingStartIndex);
                        pendingStartIndex = -1;
                        refreshPending = false;
                    } else {
                        if (refreshPending) {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }
                }
            }

            // Indicators are redrawn from stored preferences after every connection, because
            // applyThemeColors tints both with the inactive color.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName service) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy, so
            // calls after an unexpected disconnect still reach the old object.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, bound together with the player in onStart and unbound in
     * onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheBound = true;

            // The current file is set first so the merge of this screen's cache file lands in the
            // shared cache file, after which the per-screen file is deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(cacheFileName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName service) {
            cacheBound = false;
            // A task waiting on the cache service cannot run after disconnect, so it is dropped.
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; started when our track
     * is paused and stopped through stopBlinking, which also leaves the label visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reposts itself only while isPlaying is
     * true, so pausing or stopping ends the loop without an explicit cancel. A position of -1
     * means no position is known: the label shows 0:00, and the progress bar clamps -1 into its
     * range.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();

                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event": "Audio" lower-cased is "audio", then the suffix is appended.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the text shared for a track. With a title, it gives the title followed by the
     * non-empty parts among artist, album and year in parentheses, for example title "Song", no
     * artist, album "Hits", year "1999" gives "Song (Hits, 1999)", plus a space and the uri when
     * the item is shareable. Without a title only the uri is used, and the result is wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackDetails = "";

        if (null != trackItem) {
            String title = trackItem.title;

            if ((null != title) && (0 < title.length())) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = ((null != artist) && (0 < artist.length()));
                boolean hasAlbum = ((null != album) && (0 < album.length()));
                boolean hasYear = ((null != year) && (0 < year.length()));

                trackDetails = title;

                // Parentheses are added only when at least one of artist, album or year exists, so
                // a bare title stays "Song" rather than "Song ()".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDetails = title + " (";

                    if (hasArtist) {
                        trackDetails += artist;

                        if (hasAlbum) {
                            trackDetails += ", " + album;
                        }

                        if (hasYear) {
                            trackDetails += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackDetails += album;

                            if (hasYear) {
                                trackDetails += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackDetails += year;
                            }
                        }
                    }

                    trackDetails += ")";
                }

                // Shareable items get their uri appended after a space, so the receiving app can
                // open the track.
                if (trackItem.isShareable()) {
                    if (0 < trackDetails.length()) {
                        trackDetails += " ";
                    }

                    trackDetails += trackItem.uri;
                }
            } else {
                // Untitled items fall back to the uri alone; the shareable check is not applied on
                // this path.
                String uri = trackItem.uri;

                if ((null != uri) && (0 < uri.length())) {
                    trackDetails = trackItem.uri;
                }
            }
        }

        String msg = getString(R.string.listening_to, trackDetails);

        return msg;
    }

    /**
     * Stores the request type and track first because the dialog or permission result arrives
     * later and reads them back. With the storage permission already granted, the sound is set at
     * once and the pending values are cleared. Otherwise a rationale dialog or a direct permission
     * request follows, and the request type doubles as the request code so
     * onRequestPermissionsResult can tell the three sound types apart.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case READ_EXTERNAL_STORAGE_REQUEST_TYPE_RINGTONE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case READ_EXTERNAL_STORAGE_REQUEST_TYPE_NOTIFICATION_SOUND:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case READ_EXTERNAL_STORAGE_REQUEST_TYPE_ALARM_SOUND:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the same request type here, since the
                                // click arrives after this method has returned.
                                ActivityCompat.requestPermissions(Audio437413.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request, so a later
                                // settings or permission result has nothing to act on.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file if it is no older than
     * maxAgeMilliSecs. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand it from resources instead. A
     * max age of 0 is used when track info was showing or being fetched at recreation.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent playlistIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.action.LOAD", null, Audio437413.this, Audio437413_PlaylistManager.class);

        playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", playlistFileName);
        playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        // Playlist loaded- or triggers expanding if playlist not loaded
        startService(playlistIntent);
    }

    /**
     * Ends an info fetch and shows the result: the pending item and task are cleared at once, and
     * the dialog work is posted to the UI-thread handler because callers may run elsewhere.
     * Artist, album and year are blanked, so only the title, stream status and description
     * sections can appear.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        pendingTrackItem = null;
        metadataTask = null;

        if (null != handler) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String stationName;
                    String shoutcast;

                    // The empty metadata sentinel is compared by identity; it and null both give a
                    // title-only dialog with no status section.
                    if ((null != metadata) && (TrackMetadata.empty() != metadata)) {
                        String NL = System.getProperty("line.separator");

                        // With a song title from the stream, the station title, a blank line and
                        // the song are stacked, for example "Radio", blank line, "Tune"; otherwise
                        // only the item title is shown.
                        stationName = (0 < metadata.getSongTitle().length()) ? trackItem.title + NL + NL + metadata.getSongTitle() : trackItem.title;
                        // Any nonzero online value counts as online; the listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        shoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NL;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NL;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        stationName = trackItem.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = stationName;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // Scroll is reset so a new dialog opens at the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button; only SHUFFLE uses the active color, and every other mode resets
     * the drawable and uses the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != imageButton) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist and stored preferences,
     * then refreshes the indicator. Turning shuffle on reorders the local list, and the service
     * list is reshuffled only when its order differs from the local one, as it does when both
     * names refer to one object after onServiceConnected. The menu paths pass a null message, so
     * no toast appears for them.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        // Now set the playlist's shuffle mode
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;

            if (ShuffleMode.SHUFFLE == shuffleMode) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (null != audioService) ? audioService.getPlaylist() : null;

        if (null != svcPlaylist) {
            svcPlaylist.shuffleMode = shuffleMode;

            if (ShuffleMode.SHUFFLE == shuffleMode) {
                // We might have a different playlist- if so, it needs to be shuffled
                boolean shuffle = (null != playlist) ? !svcPlaylist.hasSameOrder(playlist) : true;

                if (shuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Now save it to prefs
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                // Store the shuffle mode
                String value = shuffleMode.name();
                editor.putString(playlistModePrefsName, value);
                // commit writes synchronously, so the mode is on disk before getShuffleMode reads
                // it back in the same pass.
                editor.commit();
            }
        }

        if ((null != toastMsg) && (0 < toastMsg.length())) {
            showToast(toastMsg);
        }
    }

    /**
     * Tints and swaps the repeat icon: OFF uses the plain icon and inactive color, ONE_TRACK uses
     * the repeat-one icon and active color, and ALL_TRACKS uses the plain icon with the active
     * color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != imageView) {
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service through its setter and to the local playlist field,
     * redraws the indicator and stores the mode name; the toast is shown only for a non-empty
     * message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        // Set the audio service's repeat mode
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        // Now set the local playlist's repeat mode
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Now save it to prefs
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                // Store the repeat mode
                String value = repeatMode.name();
                editor.putString(repeatModePrefsName, value);
                editor.commit();
            }
        }

        if ((null != toastMsg) && (0 < toastMsg.length())) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows an OK and Cancel dialog that routes both buttons to one listener, which tells them
     * apart by button id; dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The pause button shows only when the service plays and its playlist is this one; playback
     * started from another screen leaves the play button here. Both buttons are looked up lazily
     * because onStop does not clear them but the layout may not have them.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean isPlaying = playing && isPlayingOurPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastHtml. When a stream's uri was
     * recorded there, the same uri yields false and onPrepareDialog shows empty metadata instead
     * of fetching again.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = ((null == html) || html.equals(lastHtml)) ? false : true;

        return isNew;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service maps the name to a path that is checked on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return (null != audioCacheService) && (null != filePath) && (0 < filePath.length()) && new File(audioCacheService.getCachePath(filePath)).exists();
    }

    /**
     * Explains the need and, on OK, opens the system screen where this package can be allowed to
     * modify system settings. The return lands in onActivityResult with
     * SDCARD_MODIFICATION_REQUEST, which re-checks the permission and continues with
     * setSoundWithPermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.bralara.lagu.malaysia.lengkap");

                        intent.setData(uri);
                        startActivityForResult(intent, SDCARD_MODIFICATION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; otherwise the single toast is created once and its text
     * replaced on later calls.
     */
    private void showToast(String message) {
        if ((null != message) && (0 < message.length())) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks up the total-time label on first use; nothing happens if the layout has none.
     */
    private void setTotalTimeText(String timeText) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * An activeColor of -1 means no explicit color: the text color of the toolbar theme is used,
     * or the current value is kept when there is no toolbar theme. The inactive color is derived
     * from the active one through the same theme, and both are then applied to the control
     * buttons, labels and indicators. onCreate calls it with -1 and onToolbarSwatchReady with the
     * swatch color.
     */
    private void applyThemeColors(int activeColor) {
        if (-1 != activeColor) {
            this.activeColor = activeColor;
        } else {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (0 != toolbarTheme) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }

        // Without a toolbar theme the inactive color equals the active one, so shuffle and repeat
        // indicators look the same in both states.
        this.inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (0 != toolbarTheme) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (null != imageView) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (null != imageView) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (null != textView) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (null != textView) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (null != imageView) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (null != imageView) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator give them the active color when their stored mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (null != imageView) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != imageView) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (null != textView) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for TYPE_RINGTONE a device that can place calls. Each failure shows its own long
     * toast, and success hands the item, playlist folder and type to SetRingtoneService.
     * getSoundTypeName throws for any type outside the three RingtoneManager constants used by
     * callers.
     */
    private void setRingtone(int which, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem audioItem = (playlist.isValidIndex(which)) ? playlist.getItem(which) : null;

                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device that can't make calls (i.e. a WiFi device) can't take a ringtone
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the current-time label on first use, which also gives stopBlinking a view to
     * restore.
     */
    private void setCurrentTimeText(String timeText) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes trackIndex current in the local playlist, then, if the adapter has an item there and
     * the service is known, gives the service this playlist with autoplay off and sends a PLAY
     * intent carrying the index. The item is taken from the adapter, so an index beyond the list
     * shown does nothing beyond the local index change. Before the service connects, only the
     * local index changes.
     */
    private void playTrack(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (null != adapter) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (null != trackItem) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing the cached title view forces a fresh lookup, and because
                // bindPlaybackControls treats a null title view as a reason to copy the service's
                // now-playing text, the new track's title appears.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    // When not yet bound, binding with the same play intent brings the connection
                    // callback, which then syncs the controls.
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Always rebind
                    bindPlaybackControls();
                }
            }
        }
    }

    /**
     * statusText is recorded before the view lookup so the text is saved and compared even if the
     * view is absent.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;

        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != titleView) {
            titleView.setText(titleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    /**
     * Requests a fresh build of the playlist from the track resource arrays. A playlist shell
     * built from the current shuffle and repeat modes, with the class name as its id, is placed in
     * the manager's static slot before the EXPAND intent is sent. The manager is also told to save
     * after expanding. The refresh progress starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Playlist.PlaylistExpander expander;
        final Intent intent;

        intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio437413_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        // Same storage key as the resource expander in onCreate, so both paths build the same
        // stored playlist.
        expander.storageKey = "Audio437413/playlist_862328_245788_437413";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio437413_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437413_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437413_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437413_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437413_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Perform the expansion
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, scrolls to the row saved
     * by savePlaybackState, and then may start playback. A pending autoplay index is played only
     * when the service is stopped, or paused on another playlist, and is dropped either way. For
     * example, with another screen's playlist playing, nothing starts and the index is lost. With
     * neither pending nor refreshPending the method returns early, and without a service both stay
     * pending for onServiceConnected.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            // The activity is passed as the click and context-menu listener along with the row
            // layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437413));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (null != prefs) {
            // Row 0 when nothing was saved.
            int listIndex = prefs.getInt(listIndexPrefsName, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((null != playlist) && (null != audioService)) {
            if (0 <= pendingStartIndex) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback is started only when the service is stopped, or is paused on another
                // playlist. The pending index is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingStartIndex);
                }

                pendingStartIndex = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Named file for the mode preferences, shared by every instance of this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException if
     * the stored name matches no constant. The fallbacks to the playlist, the service and OFF
     * apply only when getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            String prefsValue = prefs.getString(repeatModePrefsName, RepeatMode.OFF.name());

            repeatMode = RepeatMode.valueOf(prefsValue);
        }

        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else {
                if (null != audioService) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            String prefsValue = prefs.getString(playlistModePrefsName, ShuffleMode.SEQUENTIAL.name());

            shuffleMode = ShuffleMode.valueOf(prefsValue);
        }

        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (null != audioService) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * playlist's state name and current index; nothing is written before the layout manager
     * exists. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (-1 == listIndex) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor) {
                    editor.putInt(listIndexPrefsName, listIndex);

                    if (null != playlist) {
                        editor.putString(playerStatePrefsName, playlist.playbackState.name());
                        editor.putInt(currentTrackPrefsName, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known, a local playlist exists and the service's playlist is
     * the same playlist; most UI updates and broadcasts are filtered through this.
     */
    private boolean isPlayingOurPlaylist() {
        boolean isOurs = (null != audioService) && (null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist()));

        return isOurs;
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install, so only newer systems
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device with no phone radio reports PHONE_TYPE_NONE and gets false; a missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (null != telephonyManager) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressRunning so onCreateOptionsMenu starts the progress once the item is created, and a
     * successful expand clears that flag.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;

        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // No menu item yet: start once the action is available
            startWhenReady = true;
        }

        progressRunning = startWhenReady;
    }

    /**
     * Collapses the refresh action view if present and clears the deferred start.
     */
    private void stopRefreshProgress() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Finds the seek bar anew on each call and splits on whether the service plays our playlist.
     * If it does, the bar is enabled and sized to the track duration, the title is taken from the
     * service when none is shown or it reads no_track, position and duration fill the labels,
     * polling starts if playing, and user seeks are wired. If not, everything resets to 0:00 and
     * no_track, blinking stops and the list is redrawn.
     */
    private void bindPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar) {
            if ((null != audioService) && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if ((null == titleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTime = "0:00";

                    if (-1 != position) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTime);

                    String durationTime = "0:00";
                    int duration = audioService.getDuration();

                    // A duration of -1 means unknown and leaves the total at 0:00.
                    if (-1 != duration) {
                        durationTime = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(durationTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (null != audioService) {
                            // Only user drags act; progress set by the poller or broadcasts also
                            // fires this listener with fromUser false and must not seek back.
                            if (fromUser) {
                                if (isPlayingOurPlaylist()) {
                                    // A drag seeks at once and moves the label to the new
                                    // position; for another playlist only the label follows the
                                    // thumb.
                                    audioService.seekTo(progress);

                                    String timeText = TimeFormatter.format(progress);

                                    setCurrentTimeText(timeText);
                                } else {
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    // Redrawing drops any playing or paused marking from the rows.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot, then sends SAVE with the shared
     * file name, the same handover expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent listPlaylistIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.action.SAVE", null, Audio437413.this, Audio437413_PlaylistManager.class);

        listPlaylistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio437413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(listPlaylistIntent);
    }

    /**
     * Stops the blink and forces the label visible, since the blink may have stopped on its hidden
     * phase; nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if ((null != blinkController) && (null != currentTimeView)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the newly loaded playlist to the audio service, carrying over its current track and state
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist. When the service has no
        // playlist, the loaded one is handed over directly.
        if ((null != audioService) && (null != loadedPlaylist)) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (null != svcPlaylist) {
                Playlist.prepare();

                // Callers assign the loaded playlist to the field before calling, so this compares
                // the service playlist with the loaded one. When they differ and belong to
                // different playlists, the method returns and the service keeps its own.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int audioServiceTrackIndex = svcPlaylist.getCurrentIndex();

                    // The service's current index is trusted only if the item there is the one the
                    // service reports playing; otherwise the item is looked up in the loaded list,
                    // first as an item and then by uri. For example, a service on index 3 whose
                    // item matches keeps index 3 in the loaded list if that index is valid there.
                    if ((-1 == audioServiceTrackIndex) || !AudioItem.areSame(svcPlaylist.getItem(audioServiceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (null != currentItem) {
                            audioServiceTrackIndex = loadedPlaylist.indexOf(currentItem);

                            if (-1 == audioServiceTrackIndex) {
                                audioServiceTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            audioServiceTrackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(audioServiceTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(audioServiceTrackIndex);
                    }
                }

                // The service's playback state is copied so the list shows playing or paused marks
                // for the loaded playlist.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            // startIndex is reset with every handover, as at every other setPlaylist call.
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Checked through the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
            return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437413_activity_title);
    }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only the write-settings return is handled here; the result code is ignored and the
     * permission is re-checked directly. If granted with a request pending, the flow continues to
     * the storage-permission step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case SDCARD_MODIFICATION_REQUEST:
                if (canWriteSettings()) {
                    if ((-1 != pendingRequestCode) && (-1 != pendingTrackIndex)) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-button clicks by view id; ids with no case are ignored.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            switch (v.getId()) {
                // Play gives the service this playlist and plays its current index, or 0 without a
                // playlist, even if the service was on another screen's list.
                case R.id.play:
                    if (null != audioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;

                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (null != audioService) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (null != audioService) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                // When the service plays our playlist, previous and next go through the service.
                // Otherwise only the local cursor moves and the list redraws, with no playback
                // started.
                case R.id.prev:
                    if (isPlayingOurPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                        startService(prevIntent);
                    } else {
                        if (null != playlist) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingOurPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(nextIntent);
                    } else {
                        if (null != playlist) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between the two shuffle modes from the stored value, not the playlist
                // field.
                case R.id.indicator_shuffle: {
                    ShuffleMode mode = getShuffleMode();

                    if (ShuffleMode.SEQUENTIAL == mode) {
                        // Shuffle is off, turn it on
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        // Shuffle is on, turn it off
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                case R.id.indicator_repeat: {
                    RepeatMode mode = getRepeatMode();

                    switch (mode) {
                        case OFF:
                            // Set the next setting- just repeat the current track
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            // Set the next setting- repeat all tracks
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            // Set the next setting- repeat off
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The item id carries the list position and the group id selects the action. Groups 1, 2, 3, 4
     * and 6 match the menu.add calls in onCreateItemContextMenu, and those numbers must stay in step
     * with them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An id of -1 carries no position and goes straight to the base class.
        if (-1 != itemId) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // For each sound type the settings permission is checked first; without it the
                // settings screen is opened and the storage permission follows only after
                // returning.
                case 1: {
                    // Ringtone- check for permission
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(READ_EXTERNAL_STORAGE_REQUEST_TYPE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(READ_EXTERNAL_STORAGE_REQUEST_TYPE_RINGTONE, itemId);
                        }
                    }
                }
                break;

                case 2: {
                    // Notification Sound- check for permission
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(READ_EXTERNAL_STORAGE_REQUEST_TYPE_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(READ_EXTERNAL_STORAGE_REQUEST_TYPE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                }
                break;

                case 3: {
                    // Alarm Sound- check for permission
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(READ_EXTERNAL_STORAGE_REQUEST_TYPE_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(READ_EXTERNAL_STORAGE_REQUEST_TYPE_ALARM_SOUND, itemId);
                        }
                    }
                }
                break;

                // Shares the selected row's description as plain text, falling back to
                // listening_to with the app name; a missing playlist or item shows a toast
                // instead.
                case 4: {
                    Intent shareIntent = null;

                    if (shareAllowed) {
                        int toastMessageResId = 0;

                        if (null != playlist) {
                            AudioItem selectedObject = playlist.getItem(itemId);

                            if (null != selectedObject) {
                                String shareDetails = describeTrack(selectedObject);

                                if (0 == shareDetails.length()) {
                                    shareDetails = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultAccent));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareDetails);
                            } else {
                                toastMessageResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, toastMessageResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            toastMessageResId = R.string.error_no_playlist;
                            Toast.makeText(this, toastMessageResId, Toast.LENGTH_LONG).show();
                        }

                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                // Only remembers the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6: {
                    if (null != playlist) {
                        AudioItem trackItem = playlist.getItem(itemId);

                        if (null != trackItem) {
                            trackItem.type.isLiveStream();

                            // Remember the item
                            pendingTrackItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                }
                break;

                // Downloads the track into the cache and plays it once the download finishes. A
                // PLAY intent for AudioService, carrying the index, playlist id, manager action
                // prefix, optional title and a pending load intent, is wrapped in a PendingIntent
                // for the cache service to fire. Cacheable, non-live items only.
                case 11: {
                    if (null != playlist) {
                        AudioItem selectedObject = playlist.getItem(itemId);

                        if ((null != selectedObject) && selectedObject.isCacheable() && !selectedObject.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching an earlier one, since extras are not part of PendingIntent
                            // matching and flag 0 would return an existing one with its old
                            // extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedObject.title;
                            Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                            if (null != currentPlaylist) {
                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437413_PlaylistManager.getActionPrefix());

                            if ((null != title) && (!title.isEmpty())) {
                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                            }

                            // The service can load the playlist itself through this intent
                            Intent loadIntent = Audio437413_PlaylistManager.createLoadIntent(this, playlistFileName);

                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (null != pendingIntent) {
                                // The bound cache service is called directly; when unbound, a
                                // DOWNLOAD intent with the autoplay PendingIntent starts the
                                // service instead.
                                if (null != audioCacheService) {
                                    audioCacheService.download(selectedObject.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", selectedObject.uri);
                                    downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Same download path without autoplay; live streams and non-cacheable items are
                // skipped.
                case 12: {
                    if (null != playlist) {
                        AudioItem selectedObject = playlist.getItem(itemId);

                        if ((null != selectedObject) && selectedObject.isCacheable() && !selectedObject.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.download(selectedObject.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", selectedObject.uri);
                                downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; without it the selection is ignored.
                case 13: {
                    if ((null != playlist) && (null != audioCacheService)) {
                        AudioItem selectedObject = playlist.getItem(itemId);

                        if (null != selectedObject) {
                            audioCacheService.cancelDownload(selectedObject.uri);
                        }
                    }
                }
                break;

                // Both groups play the row's track.
                case 14:
                case 15:
                    playTrack(itemId);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service plays; other rows are ignored.
                case 16:
                    if (null != audioService) {
                        if (null != playlist) {
                            boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                            if (isPlayingThisTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                                startService(pauseIntent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (null != audioService) {
                        if (null != playlist) {
                            boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                            if (isPlayingThisTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                                startService(stopIntent);
                            }
                        }
                    }
                    break;

                // Resets listening progress for a row. The current track of our playlist is also
                // sought to 0; any other row only has its stored cache progress cleared, which
                // needs the cache service. The list redraws only when something changed.
                case 18:
                    if (null != audioService) {
                        if (null != playlist) {
                            boolean changed = false;
                            boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                            if (isPlayingThisTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (null != audioCacheService) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }

                                changed = true;
                            } else {
                                if (null != audioCacheService) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (null != adapter) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case 19:
                    if (null != playlist) {
                        AudioItem selectedObject = playlist.getItem(itemId);

                        if (null != selectedObject) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCachedFile(selectedObject.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", selectedObject.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the base class; handled groups return true below.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control bar, wires buttons and the list, restores saved
     * dialog and refresh state, reads the autoplay request, then obtains the playlist. It waits on
     * a running manager job, loads the saved file for an expandable playlist, or builds one from
     * resources on the spot. Last, it sets volume keys to music, loads the banner, records
     * rotation and derives theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean tracksUpdated = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio437413_activity_title);

        // Music controls
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);

        if (null != musicControlsView) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep the id it has in its own layout file.
            musicControlsView.setInflatedId(View.NO_ID);

            View inflatedMusicControlsView = musicControlsView.inflate();

            if (null == inflatedMusicControlsView) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);

        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler or the next line throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == defaultAccent) {
            defaultAccent = AppNameResolver.resolveId(this);
        }

        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress at recreation counts as tracksUpdated, which forces a zero max
            // age on the playlist load below.
            if (null != pendingTrackItem) {
                tracksUpdated = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (null != statusText) {
                setTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // play the track again.
        if ((null != intent) && (null == savedInstanceState)) {
            pendingStartIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // A load or expansion is already running, so no new request is sent; its broadcast will
        // install the playlist. The flags are computed only on a fresh start because a restored
        // state already holds them.
        if (Audio437413_PlaylistManager.isLoadingOrExpanding(this)) {
            if (null == savedInstanceState) {
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio437413_track_types, R.array.Audio437413_track_files);
            }

            if (Audio437413_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437413_track_types, R.array.Audio437413_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is used when track info was
                // showing or being fetched.
                long refreshMs = (!showingTrackInfo && !tracksUpdated) ? (24 * (60 * (60 * 1000))) : 0;

                loadPlaylist(refreshMs);
            } else {
                // Expand the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.storageKey = "Audio437413/playlist_862328_245788_437413";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio437413_track_files, R.array.Audio437413_track_titles, R.array.Audio437413_track_descriptions, R.array.Audio437413_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display) {
            startRotationIndex = display.getRotation();
        }

        // -1 asks for colors derived from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs once per id. The info dialog's inflated view is kept in
     * trackInfoView, and its OK and cancel both clear showingTrackInfo. The indeterminate progress
     * dialog, when cancelled during a fetch, cancels the task, forgets the item and removes itself
     * so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });

                dialog = builder.create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (null != metadataTask) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, shows share as a toolbar icon when enabled, and keeps the refresh
     * item only when needRefresh is set, starting its progress now if a start was deferred by
     * startRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The banner is loaded again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (null != metadataTask) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options items and returns true for those it marks handled, otherwise the base class
     * result. Refresh saves the scroll position before expanding. Share prefers the service's
     * now-playing text plus a shareable uri, then the local current item through describeTrack,
     * then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.refresh:
                // Save the user's position
                savePlaybackState();

                // Retrieve the latest playlist
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.share:
                // Share the current track if available, else the playlist's current item
                String shareDetails = "";

                if ((null != audioService) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if ((null != trackTitle) && (0 < trackTitle.length()) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareDetails = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if ((null != trackItem) && trackItem.isShareable()) {
                        if (0 < shareDetails.length()) {
                            shareDetails += " ";
                        }

                        shareDetails += trackItem.uri;
                    }
                } else {
                    if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
                        shareDetails = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (0 == shareDetails.length()) {
                    shareDetails = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultAccent));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareDetails);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {

            return true;
        }

        return false;
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        paused = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog, every section's
     * heading, divider and text are shown only for non-empty values, and an empty title shows
     * track_has_no_title. For the progress dialog, the fetch is chosen by item type: live streams
     * fetch stream metadata unless isNewHtml rejects the uri, assets have tags read from an asset
     * file descriptor, and other items are read from their uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (TRACK_INFO_DIALOG == id) {
            if (showingTrackInfo && (null != trackInfoView)) {
                View view;
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (null != textView) {
                    String title = ((null != trackInfoTitle) && (0 < trackInfoTitle.length())) ? trackInfoTitle : getString(R.string.track_has_no_title);

                    textView.setText(title);
                }

                view = trackInfoView.findViewById(R.id.artist_heading);

                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((null != trackInfoArtist) && (0 < trackInfoArtist.length())) {
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);

                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((null != trackInfoAlbum) && (0 < trackInfoAlbum.length())) {
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);

                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((null != trackInfoYear) && (0 < trackInfoYear.length())) {
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);

                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((null != trackInfoShoutcast) && (0 < trackInfoShoutcast.length())) {
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);

                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((null != trackInfoDescription) && (0 < trackInfoDescription.length())) {
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (null != scrollView) {
                            // Posting defers the scroll until the dialog's views are laid out, so
                            // the restored offset is not limited by an unmeasured content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (TRACK_INFO_PROGRESS_DIALOG == id) {
            final AudioItem trackItem = pendingTrackItem;

            if (null != trackItem) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose uri is recorded in lastHtml is not fetched again and gets the
                    // empty-metadata dialog at once.
                    if (isNewHtml(trackItem.uri)) {
                        // Save the item until we're done
                        pendingTrackItem = trackItem;

                        // The listener records a failing stream in lastHtml.
                        MetadataFetchTask.ResultListener listener = new Audio437413MetadataListener(this, trackItem);

                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);

                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] {trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // Save the item until we're done
                    pendingTrackItem = trackItem;

                    // The tags fill artist, album and year; without tags only title and
                    // description are shown.
                    TrackInfoCallback trackInfoListener = new TrackInfoDialogCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);

                        metadataTask = assetTask;

                        try {
                            final String uri = trackItem.uri;
                            final String folder = (null != playlist) ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path, for example
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or null
                            // folder leaves the uri as is.
                            final String assetUri = ((null != folder) && (!"".equals(folder))) ? folder + "/" + uri : uri;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetUri);

                            assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (null != handler) {
                                handler.post(new Audio437413FallbackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);

                        metadataTask = streamTask;
                        streamTask.execute(new String[] {trackItem.uri});
                    }
                }
            } else {
                // With no pending item, as when state was lost, an empty info dialog is posted so
                // the progress dialog is still replaced.
                if (null != handler) {
                    handler.post(new Runnable() {
                        public final void run() {
                            showTrackInfo(AudioItem.empty(), TrackMetadata.empty());
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (null != item) {
            SubMenu subMenu = item.getSubMenu();

            if (null != subMenu) {
                item = subMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (null != item) {
            SubMenu subMenu = item.getSubMenu();

            if (null != subMenu) {
                RepeatMode repeatMode = getRepeatMode();
                int modeResId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        modeResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(modeResId);

                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes equal the request types, so each one maps to its RingtoneManager type; a grant
     * sets the sound for the pending track. A cancelled request comes with empty arrays and does
     * nothing, and the pending values are cleared on every path, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_REQUEST_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case READ_EXTERNAL_STORAGE_REQUEST_TYPE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case READ_EXTERNAL_STORAGE_REQUEST_TYPE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers a
     * new expansion and SAVED a load with a one-day (86,400,000 ms) max age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio437413_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * (60 * (60 * 1000)));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)  {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state under the keys onCreate reads back. The scroll
     * offset is read live and saved only while the info dialog is showing, so otherwise onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (null != pendingTrackItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (null != trackInfoView)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (null != view) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player and cache services once per start (serviceBinding
     * guards against a second bind while the first is pending), and registers the three local
     * receivers. The final bindPlaybackControls shows the disabled no_track state until the
     * connection callback syncs the real one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter audioServiceFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        bindPlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers, the reverse of onStart.
     * Cached title and seek bar views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean stillSaving = Audio437413_PlaylistManager.isSavingOrExpanding(this);

        // Save an expandable playlist so it can be reloaded later
        if (playlistExpandable && !stillSaving) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    private int toolbarColor;

    /**
     * A color of -1 means no swatch: the control bar keeps its background, and the active color is
     * still passed on, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int activeColor) {
        if (-1 != color) {
            this.toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (null != layout) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(activeColor);
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist; anything from
     * another screen's playback returns early.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // The state extra holds an enum constant name; valueOf throws on a name it does
                // not know.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position;
                    // Playing rebinds the controls, which also restarts the one-second poll.
                    case Preparing:
                        if (null != audioService) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        bindPlaybackControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blink; Stopped zeroes the bar and blanks a
                    // real title but leaves a no_track title as it is.
                    case Paused:
                        updatePlayButtons(false);

                        if (null != blinkController) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their playing, paused or stopped marks
                // follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track, while a real text arriving after playback stopped
                // is blanked so a stale title does not reappear.
                if ((null != nowPlayingText) && (0 != nowPlayingText.length())) {
                    if ((null != audioService) && (AudioService.PlaybackState.Stopped == audioService.getPlaybackState()) && (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTitleText(nowPlayingText);
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");

                if (null != errorText) {
                    setTitleText(errorText);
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
                // No action taken here
            } else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
                // No action taken here
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the new playlist with the
     * stored modes, sync it into the service and refresh the list and indicators. LOADED also
     * saves it, rebinds the controls and restarts the blink for a paused track; EXPANDED stops the
     * refresh progress. NOT_LOADED falls back to expanding, and an ERROR with status
     * ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, while it still refers to the old
                // playlist; a service with no playlist counts as ours.
                boolean playingOurPlaylist = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio437413_PlaylistManager.getCurrentPlaylist();

                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindPlaybackControls();

                    if (null != audioService) {
                        if (isPlayingOurPlaylist() && (AudioService.PlaybackState.Paused == audioService.getPlaybackState())) {
                            if (null != blinkController) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, also taken before the field changes.
                boolean playingOurPlaylist = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio437413_PlaylistManager.getCurrentPlaylist();

                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437413.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name; valueOf throws on an unknown one, and
                // only ERROR_EXPANDING has a visible effect.
                String statusText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");

                if (null != statusText) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with current playback, off the UI thread.
     * For each row held by the cache service, the downloaded flag is cleared when caching is off
     * or the file is gone, and a DOWNLOADED record without the flag is either flagged or reset to
     * NONE. Queued items start downloading when auto-download is on. Stale PLAYING or STREAMING
     * marks become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. Without a
     * service only the file reconciliation runs. The result says whether anything changed, and the
     * loop checks isCancelled so a cancel from onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437413 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((null != activity.playlist) && (null != activity.audioCacheService)) {
                boolean keepDownloadedFiles = CachePreferences.isCacheEnabled();
                boolean downloadQueuedFiles = CachePreferences.isAutoDownloadEnabled();

                if (null != activity.audioService) {
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.playlist.size();

                    for (int i = 0; (i < items) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (null != audioItem) {
                            String uri = audioItem.uri;
                            // Without our playlist the current item is the empty sentinel, so no
                            // row counts as current and every playing mark is stopped.
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                CacheItem.CacheState state;

                                if (cacheItem.downloaded) {
                                    if (!(keepDownloadedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
                                        if (keepDownloadedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                state = cacheItem.state;

                                if (downloadQueuedFiles && (CacheItem.CacheState.QUEUED == state)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((CacheItem.CacheState.PLAYING == state) || (CacheItem.CacheState.STREAMING == state)) {
                                    if (!isOurPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isOurPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // stored status.
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int items = activity.playlist.size();

                    for (int i = 0; (i < items) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (null != audioItem) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(keepDownloadedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
                                        if (keepDownloadedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (null != activity.playlist) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            Boolean b = Boolean.valueOf(changed);

            return b;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The list redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;

            if (!isCancelled() && changed && (null != activity.recyclerView)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Positions below 0, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (0 <= position) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu with the row position as item id and the action as group id, as
     * onContextItemSelected expects. The info entry is added only when the row has an item, and
     * the ringtone entry only on devices with telephony. An invalid position leaves the menu
     * empty.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((null != playlist) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
