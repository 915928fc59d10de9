/*
 * Shows a playlist of audio tracks with play, pause, previous and next controls, a seek bar,
 * shuffle and repeat toggles, and a per-track context menu for setting a ringtone, notification or
 * alarm sound, sharing, showing track info and managing cached downloads. The playlist comes from
 * one of two places. onCreate builds it directly from resource arrays, or it asks the
 * Audio437385_PlaylistManager service to load or expand it, and the result then comes back through
 * PlaylistManagerReceiver broadcasts. onStart binds AudioService and AudioCacheService and
 * registers three local receivers, and onStop undoes all of that, so the service fields are null
 * outside that window. Shuffle and repeat modes are kept in shared preferences and copied into
 * both this activity's playlist and the service's playlist. Track-info dialog fields and several
 * flags are saved in onSaveInstanceState and read back in onCreate.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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

public class Audio437385 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{
    private static boolean defaultFlag = true;
    /**
     * Obtained in onCreate; the same instance registers receivers in onStart and unregisters them
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether the title may be replaced or
     * cleared. It is saved under "StatusText".
     */
    private String statusText;
    /**
     * The three receiver fields are non-null only between onStart and onStop. onStart creates and
     * registers one only while its field is null, which keeps a receiver from being registered
     * twice.
     */
    private Audio437385.AudioServiceReceiver audioServiceReceiver;
    private Audio437385.SetRingtoneReceiver ringtoneReceiver;
    private Audio437385.PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled so it stops early.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, and onPrepareDialog posts a scroll back to it once the description is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track-info dialog, filled by showTrackInfo or the
     * TrackInfoCallback in onPrepareDialog. A null or empty value hides that section's heading,
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, and on recreation its presence makes onCreate load the playlist with a max age
     * of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's uri by isNewTrackUrl. A live stream whose uri equals it gets empty
     * metadata without a new fetch. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadUrl;
    /**
     * True while the track-info dialog should show content. The dialog's OK button and cancel
     * listener reset it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, onStop saves
     * the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false. refreshTrackList and onServiceConnected would start track 0
     * when it is true and then clear it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * -1 until onCreate fills it from AppNameResolver.resolveId. It is then passed to
     * AppNameResolver.getAppName for the fallback share text.
     */
    int defaultColor = -1;

    /**
     * Replaced by the manager's playlist on each LOADED or EXPANDED broadcast, or built directly
     * in onCreate. onServiceConnected swaps it for the service's own instance when both are the
     * same playlist.
     */
    private Playlist playlist;
    private CacheServiceHolder cacheListener;

    /**
     * Non-null from cacheConnection's onServiceConnected until onStop unbinds.
     */
    private AudioCacheService cacheService;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * -1 means no request is pending. Otherwise 1, 2 or 3 stand for ringtone, notification and
     * alarm, the same numbers the context menu uses as group ids. The pair is kept while a
     * permission prompt or the system settings screen is open and cleared once it is resolved.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is confirmed. If storage write
     * permission is already granted it maps the type to a RingtoneManager constant and starts the
     * service at once, for example type 2 becomes TYPE_NOTIFICATION. Otherwise it requests the
     * permission, showing a rationale first when the system asks for one. The request code equals
     * the type, so onRequestPermissionsResult can tell which sound to set.
     */
    private void setSoundWithPermission(int type, final int trackIndex) {
        // Stored before the check so the result callbacks can recover the track index after the
        // prompt.
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale dialog defers the real request until the user taps OK; any other
            // button or a cancel drops the pending pair.
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored type as the request code, the same value as
                                    // the type argument, so onRequestPermissionsResult routes it
                                    // to the same case.
                                    ActivityCompat.requestPermissions(Audio437385.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Types outside 1 to 3 start nothing but still clear the pending pair below.
            switch (type) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct start so a later onActivityResult does not run the same
            // request again.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false, which happens only on Android M and later. It stores
     * the pending pair and, after the user confirms, opens the system screen that grants this
     * package WRITE_SETTINGS. onActivityResult picks the work back up under request code 50.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The action string is the value of
                            // Settings.ACTION_MANAGE_WRITE_SETTINGS; the package: uri narrows the
                            // screen to this app.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                            // 50 is the request code onActivityResult checks for.
                            Audio437385.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and outside touches, where no button is reported.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order and each failure shows a toast and returns: external storage mounted,
     * playlist present, index valid with an item, item not a live stream, and telephony for the
     * ringtone type. If all pass, the item, the playlist folder and the type go to
     * SetRingtoneService as extras.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // The index is validated before getItem, so an out-of-range index leads to the
        // could-not-get-item toast instead of a lookup.
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds are still
        // allowed on devices without one.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Gives the localized name of a RingtoneManager type for toast messages. Any value other than
     * ALARM, RINGTONE or NOTIFICATION throws IllegalArgumentException, so callers pass only those
     * three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private AudioService audioService;
    private boolean cacheBound;

    private Toast toast = null;
    /**
     * Both colours start at the default, and applyToolbarTheme replaces them. The shuffle and
     * repeat icons use highlightColor when active and dimColor when off.
     */
    private int highlightColor = DEFAULT_HIGHLIGHT_COLOR;
    private int dimColor = DEFAULT_HIGHLIGHT_COLOR;
    private static final int DEFAULT_HIGHLIGHT_COLOR = 0xDFFFFFFF;
    /**
     * serviceBinding is set when a bind starts, and onStart skips binding while it is set, so two
     * binds cannot be in flight. onStop resets both flags together.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These enable flags decide which context menu entries are added and whether their handlers
     * act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    private int lastRotation = -1;

    /**
     * Created while the activity is constructed on the main thread. Background callbacks post
     * dialog work through it so that work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to LOAD the saved JSON playlist if it is no older than
     * maxAgeMilliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.action.LOAD", null, this, Audio437385_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437385_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.action.SAVE", null, this, Audio437385_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437385_playlist.json");
        Audio437385_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist skeleton with the storage key, the stored modes and the class name as its
     * id, and makes it the manager's current playlist. It then sends the ids of the four resource
     * arrays, and the service fills in the tracks, saves the file and broadcasts
     * PLAYLIST_EXPANDED. The refresh animation started here stops on that broadcast or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437385_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio437385/playlist_862328_245788_437385";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        // The same id as the direct build in onCreate, so both paths produce playlists with one
        // id.
        playlistExpander.playlistId = getClass().getName();
        Audio437385_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437385_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437385_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437385_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437385_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437385_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item there is nothing to animate, so the
     * request is recorded in progressPending and replayed when the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when no menu item exists, so a stop cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Defaults to true when no TelephonyManager is available; it is false only when the phone type
     * is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            telephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephony;
    }

    /**
     * Before Android M the WRITE_SETTINGS check does not apply, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then scrolls to the row saved as "listIndex" by savePlaybackState and handles pending
     * autoplay, which needs both a playlist and a bound service. An explicit autoPlayTrack wins
     * over autoPlayFirst.
     */
    private void refreshTrackList() {
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437385));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, separate from the shared file returned by
        // getAppPreferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));

                // && binds tighter than ||, so this means stopped, or paused on a different list.
                // Example: the service is playing another playlist, the condition is false, and
                // the service is left alone.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when nothing was started, so the intent's autoplay request runs at
                // most once.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));

                if (audioService.isStopped() ||
                    audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay request pending there is nothing to clear, so the method ends
                // here.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Holds "PLAYLIST_MODE" and "REPEAT_MODE", which setShuffleMode and setRepeatMode write and
     * the two getters below read.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL. Enum.valueOf never returns null and throws on an
     * unknown name, so the fallbacks below run only when getAppPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // First, try loading the shuffle mode from saved preferences.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // If that is unsuccessful, try loading it from this activity's playlist.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // If that is unsuccessful, try loading it from the audio service's playlist.
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // If the audio service has not been instantiated yet, fall back to default mode.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // First, try loading the repeat mode from saved preferences.
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // If that is unsuccessful, try loading it from this activity's playlist.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                // If that is unsuccessful, try loading it from the audio service's playlist.
                repeatMode = audioService.getRepeatMode();
            }
            else {
                // If the audio service has not been instantiated yet, fall back to default mode.
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Looks up the seek bar on each call because onStop clears it. If the service is missing or
     * holds another playlist, it resets the bar, times and buttons, shows no_track and starts the
     * blink. Otherwise it shows the duration, position and title, starts the one-second poll while
     * playing, and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it reads no_track, so text
                    // already set from a broadcast, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    // -1 from getPosition means no known position, so the bar and time fall back
                    // to zero.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(getTimeText(position));
                    }
                    else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(getTimeText(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the polling loop; progressRunnable posts itself again for as long
                        // as the service is playing.
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                // The listener is replaced on every refresh.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls also arrive here with fromUser false, so
                        // only user drags cause a seek.
                        if (!fromUser || audioService == null) return;

                        // Seeking happens only when this list is the service's list; otherwise
                        // just the time label follows the drag.
                        if (Audio437385.this.isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(getTimeText(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when a service is bound and holds a playlist that isSamePlaylist matches with
     * ours, whatever the playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Starts blinking the current-time view and makes sure it is visible. It does nothing until
     * that view has been looked up.
     */
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTitleBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * On connect it stores the service, refreshes the UI and stops the blink if our list is
     * paused. If the service has no tracks it receives our playlist. If it already has the same
     * playlist, we adopt its instance so both sides share one current index and state, and the
     * adapter is pointed at it. Pending autoplay runs after that, then the shuffle and repeat
     * icons are updated.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    stopTitleBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // From here on this activity and the service work on one Playlist object.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Autoplay runs only after the service holds a playlist, so playTrack's index
                // refers to the right list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(Audio437385.this.getShuffleMode());
            updateRepeatIcon(Audio437385.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at the shared "audio_cache.dat" and merges this
     * screen's own cache file into it. onServiceDisconnected clears the bound flag and
     * cacheListener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio437385_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible while the blinker runs.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows exactly one of the play and pause buttons. A playing state counts only when our
     * playlist is the service's, so another list playing still shows play here. The buttons are
     * looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadUrl. A null uri counts as not new.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Needs a bound cache service and a non-empty path, then checks whether the file exists at the
     * path the service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Fills the dialog for live streams and fallback cases. The task fields are cleared at once,
     * and the rest is posted to the main thread: the progress dialog is removed, the title and
     * stream status text are built from the metadata, artist, album and year are cleared, and the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String endl = System.getProperty("line.separator");
                    String shoutcastDesc = "";
                    // TrackMetadata.empty() is compared by reference, so only that exact object
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line breaks, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + endl + endl + metadata.getSongTitle() : item.title;
                        // A nonzero online value selects the online status text.
                        shoutcastDesc = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastDesc += endl;

                        shoutcastDesc += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastDesc += endl;

                        shoutcastDesc += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastDesc += endl;

                        shoutcastDesc += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastDesc += endl;

                        shoutcastDesc += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastDesc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain icon dimmed and SHUFFLE tints the current drawable with the
     * highlight colour. Any other mode gets the dimmed plain icon and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and the service's playlist, shuffling on SHUFFLE, then
     * updates the icon, stores the mode name and shows the toast if one is given. commit writes
     * the preference synchronously, so the getters see the new value right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // When the service holds our own instance, it was already shuffled above and
            // hasSameOrder is true, so it is not shuffled a second time. Without a local playlist
            // the service list is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain icon dimmed, ONE_TRACK the repeat-one icon highlighted, ALL_TRACKS the
     * plain icon highlighted. The filter set after the switch is SRC_IN with the chosen colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, our playlist, the icon and the stored mode name in that order, then
     * shows the toast if text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast instance is reused, so quick toggles replace the message instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row as "listIndex" for refreshTrackList. A result of -1,
     * meaning no row is fully visible, is stored as 0. With a playlist it also stores its playback
     * state name and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) firstVisible = 0;

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;

        prefsEditor.putInt("listIndex", firstVisible);
        if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        prefsEditor.commit();
    }

    // Hands the given playlist to the audio service, keeping its current track where both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Content that differs from ours on a playlist the service treats as different
                // means the service keeps its list untouched. For the same playlist, the new
                // list's current index is set to the service's current track.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // actually playing; otherwise the item is searched in the new list, first as
                    // an object and then by uri. Example: service index -1 with current track "b"
                    // at position 5 of the new list gives index 5.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows drawn from the new list match what
                // is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every setPlaylist call in this class is followed by startIndex = 0; keep the pair
            // together.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored modes, sync
     * it into the service and refresh the list. LOADED also saves and refreshes the playback UI,
     * and EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding, SAVED needs
     * nothing, and ERROR stops the animation only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares against the
                // previous playlist. It is true when the service has no list or holds that same
                // list, and false without a service.
                boolean sameList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Audio437385.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio437385.this.getShuffleMode();

                Playlist currentPlaylist = Audio437385_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(Audio437385.this.getShuffleMode());
                    updateRepeatIcon(Audio437385.this.getRepeatMode());
                    // Writes the loaded playlist back through the manager with the modes just
                    // applied.
                    savePlaylist();

                    // Hands the new instance over even where syncServicePlaylist returned early
                    // because the service's list counted as different.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            stopTitleBlink();
                        }
                    }
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved playlist, so it is rebuilt from the resource
                // arrays.
                Audio437385.this.expandPlaylist();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Audio437385.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio437385.this.getShuffleMode();

                Playlist currentPlaylist = Audio437385_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(Audio437385.this.getShuffleMode());
                    updateRepeatIcon(Audio437385.this.getRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio437385.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every action is ignored unless our playlist is the service's, so another screen's playback
     * never changes this one. It handles position updates, state changes, now-playing text and
     * error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(getTimeText(position));
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // No code.
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track loads, pause is shown and the time blinks from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // The title is cleared on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh restarts the one-second polling loop and reinstalls the
                        // seek listener.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows show per-track state, so the list is redrawn after any state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped blanks a title that shows something other than no_track.
                String nowPlaying = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone result actions; it takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No code.
            }
            else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
                // No code.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Runs in the background to reconcile the cache service's records with the playlist and the
     * cache preferences, and returns whether anything changed. The activity field must be set
     * before execute. With a bound audio service it also syncs the current track's status; without
     * one it only fixes download flags and states.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437385 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // keepDownloaded decides whether downloaded files stay pinned; resumeQueued
                // decides whether queued downloads restart.
                boolean keepDownloaded = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current track.
                    AudioItem currentTrack = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked on each item, so onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean currentItem = item.isSameAs(currentTrack);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Remove the permanent cache flag if downloaded files are not kept or the file is gone.
                            if (cacheItem.downloaded) {
                                // Example: keepDownloaded is true but the file has been deleted,
                                // so the flag is cleared and the row counts as changed.
                                if (!(keepDownloaded && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin downloaded items whose file is kept, otherwise reset their cache state.
                                if (keepDownloaded && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads restart only when auto download is enabled and the
                            // item is cacheable and not a live stream.
                            if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentItem)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's row mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other service state leaves it alone
                        // and does not count as a change.
                        if (samePlaylist && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Remove the permanent cache flag if downloaded files are not kept or the file is gone.
                            if (cacheItem.downloaded) {
                                // A pinned file that is kept and present needs no change, so the
                                // item is skipped.
                                if (keepDownloaded && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            }
                            else {
                                // Only items in the DOWNLOADED state are reconciled here; all
                                // others are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // Pin downloaded items whose file is kept, otherwise reset their cache state.
                                if (keepDownloaded && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a run that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Polls the service position once a second and stops posting itself again once the service is
     * not playing. A -1 position shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (progressBar != null) {
                int currentProgress = audioService.getPosition();
                if (currentProgress != -1) {
                    progressBar.setProgress(currentProgress);
                    setCurrentTimeText(getTimeText(currentProgress));
                }
                else {
                    progressBar.setProgress(currentProgress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private static String getTimeText(int duration) {
        return TimeFormatter.format(duration);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated before the view check, so comparisons elsewhere see the newest text
     * even before the view exists.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Taken from the "AutoPlayTrack" extra on a fresh launch only; -1 means no request.
     */
    private int autoPlayTrack = -1;


    /**
     * Sets the current index on our playlist, then looks the item up through the adapter and
     * returns if there is none, for example before refreshTrackList has run. With a bound service
     * it hands over the playlist and sends the play action with the index. It binds if not yet
     * bound, otherwise it refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropping the cached view makes setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // Binds with the play intent itself; onServiceConnected refreshes the UI once the
                // bind completes.
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 that RecyclerView reports for a row with no position,
        // are ignored.
        if (position < 0) return;

        playTrack(position);
        Audio437385.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track index and the group id carries the action: 1 to 3 sound
     * types, 4 share, 6 info, 11 download then play, 12 download, 13 cancel download, 14 and 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete the cached file. Every handled group returns
     * true, even when its enable flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS is settled first; setSoundWithPermission then handles storage
                    // permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = (AudioItem)playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = (AudioItem)playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored and the progress dialog shown; onPrepareDialog starts
                        // the actual fetch.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        // Create an intent for the action to perform when the item is downloaded.
                        int autoPlayRequest = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        // Asks AudioService to play this track once the download finishes. It
                        // carries the index, the player type, the playlist id, the manager's
                        // action prefix, the title when present, and a PendingIntent for the
                        // manager's load intent for the saved playlist file.
                        Intent autoPlayIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437385_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio437385_PlaylistManager.createLoadIntent(this, "Audio437385_playlist.json");
                        autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequest, autoPlayIntent, 0);
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same uri and autoplay data starts it.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            this.startService(cacheIntent);
                        }
                        Audio437385.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(trackIndex);
                Audio437385.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when this list is the one in the service and
                // the track is its current one.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the service's current track, rewinding means seeking to 0 and also
                    // resetting its saved progress. For other tracks only the saved progress is
                    // reset, and only when the cache service is bound.
                    boolean changed = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent is sent to start the service.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the menu only for a valid index. Each entry's group id names the action and its item
     * id the track index, as onContextItemSelected expects. The info entry needs a non-null item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        boolean validIndex = (playlist != null) ? playlist.isValidIndex(trackIndex) : false;

        if (validIndex) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent activities for the base class, read from a resource array.
        final Resources resources = getResources();
        String[] parentClasses = resources.getStringArray(R.array.activity_000_classes);
        return parentClasses;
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437385_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * When sharing is enabled the share item is always shown as an action with its icon; otherwise
     * it is removed. The refresh item is kept only when refreshNeeded, and a deferred animation
     * starts as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = Audio437385.this.getShuffleMode();
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(shuffleId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = Audio437385.this.getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(repeatId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * refresh saves the scroll position and then rebuilds the playlist. share builds text from the
     * service's now-playing track, or else from our playlist's current item, with the app name as
     * a last resort. The repeat items apply only with a playlist and otherwise go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                Audio437385.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        // A space separates the listening text from the uri when both are present.
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio437385.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                else result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else result = super.onOptionsItemSelected(item);
                break;
            default:
                if (!super.onOptionsItemSelected(item)) {
                    result = false;
                }
                break;
        }

        return result;
    }

    /**
     * Code 50 returns from the write-settings screen. If access is now granted and a request is
     * pending, it moves on to the storage permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types set by setSoundWithPermission, and the track index
     * comes from the pending field. The pending pair is cleared for every code, including those
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex = -1;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingPermissionIndex;
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingPermissionIndex;
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingPermissionIndex;
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a
     * space and the uri if the item is shareable. An item without a title uses its uri alone,
     * without the shareable check. The result is always wrapped in the listening_to string, which
     * gets an empty argument for a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String nowPlayingTitle = audioItem.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                String nowPlayingArtist = audioItem.artist;
                String nowPlayingAlbum = audioItem.album;
                String nowPlayingYear = audioItem.year;
                boolean hasArtist = (nowPlayingArtist != null && nowPlayingArtist.length() > 0);
                boolean hasAlbum = (nowPlayingAlbum != null && nowPlayingAlbum.length() > 0);
                boolean hasYear = (nowPlayingYear != null && nowPlayingYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingTitle += " (";
                    if (hasArtist) {
                        nowPlayingTitle += nowPlayingArtist;
                        nowPlayingTitle += (hasAlbum) ? ", " + nowPlayingAlbum : "";
                        nowPlayingTitle += (hasYear) ? ", " + nowPlayingYear : "";
                    }
                    else if (hasAlbum) {
                        nowPlayingTitle += nowPlayingAlbum;
                        nowPlayingTitle += (hasYear) ? ", " + nowPlayingYear : "";
                    }
                    else if (hasYear) {
                        nowPlayingTitle += nowPlayingYear;
                    }
                    nowPlayingTitle += ")";
                }

                text = nowPlayingTitle;
                if (audioItem.isShareable()) {
                    text = ((text.length() > 0) ? text + " " : text) + audioItem.uri;
                }
            }
            else {
                String nowPlayingUrl = audioItem.uri;
                if (nowPlayingUrl != null && nowPlayingUrl.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * -1 means no toolbar colour, so the controls' background is left unchanged; the text colour
     * is applied in any case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * A textColor of -1 means the colour comes from the toolbar_theme attribute; if that attribute
     * is missing, highlightColor keeps its previous value. dimColor is the theme's inactive
     * variant of the highlight colour. Play, pause, prev, next, title and times get the highlight
     * colour, and the shuffle and repeat icons get the dim one.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                highlightColor = textColor;
            }
        }
        else {
            highlightColor = textColor;
        }

        dimColor = highlightColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), highlightColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(highlightColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(highlightColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(highlightColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Steps in order: inflate the controls stub, wire the buttons, set up the list, restore saved
     * fields, read the autoplay request, then either build the playlist or ask the manager for it.
     * It ends with the volume stream, the ad banner, the display rotation and the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio437385_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the playlist shuffle icon and add a listener to it.
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the playlist repeat icon and add a listener to it.
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = AppNameResolver.resolveId(this);
        }

        boolean startedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            startedShowingTrackInfo = (gettingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so recreating the activity does not start the track
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built directly from the resource arrays and shown at once. If the
        // manager is busy, its result will arrive as a broadcast, so only the flags and the
        // animation are set.
        if (!Audio437385_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437385_track_types, R.array.Audio437385_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Example: recreation while the track-info dialog is open or a fetch is running
                // gives a max age of 0; otherwise a saved file up to one day old is used.
                long maxAge = (this.showingTrackInfo || startedShowingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio437385/playlist_862328_245788_437385";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio437385_track_files, R.array.Audio437385_track_titles, R.array.Audio437385_track_descriptions, R.array.Audio437385_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        }
        else {
            // On recreation these flags were already restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437385_track_types, R.array.Audio437385_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio437385_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take colours from the theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, but only when a task
                // exists.
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = dialog1;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }


        return dialog;
    }

    /**
     * For the progress dialog it starts a fetch that depends on the item. Live streams use
     * MetadataFetchTask unless the uri last failed, assets read a file descriptor through
     * AssetInfoTask, and anything else uses StreamInfoTask. For the info dialog it fills each
     * section, hides empty ones and restores the scroll position.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS:
                final AudioItem gettingInfoItem = gettingTrackInfoItem;
                if (gettingInfoItem != null) {
                    if (gettingInfoItem.type.isLiveStream()) {
                        if (isNewTrackUrl(gettingInfoItem.uri)) {
                            gettingTrackInfoItem = gettingInfoItem;
                            // The listener also records a failing stream in lastBadUrl.
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio437385MetadataListener(this, gettingInfoItem));
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(gettingInfoItem.uri);
                        }
                        else {
                            showTrackInfo(gettingInfoItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        gettingTrackInfoItem = gettingInfoItem;
                        TrackInfoCallback taskListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // An empty or null title from the file falls back to
                                            // the playlist item's title; a file without tags shows
                                            // no artist, album or year.
                                            trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : gettingInfoItem.title;
                                            trackInfoArtist = (info != null) ? info.artist : "";
                                            trackInfoAlbum = (info != null) ? info.album : "";
                                            trackInfoYear = (info != null) ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = gettingInfoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (gettingInfoItem.isAsset()) {
                            AssetInfoTask fileInfoTask = new AssetInfoTask(taskListener);
                            trackInfoTask = fileInfoTask;
                            try {
                                String url = gettingInfoItem.uri;
                                String assetFolder = this.playlist != null ? this.playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                String assetPath = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + url : url;
                                AssetFileDescriptor descriptor = Audio437385.this.getAssets().openFd(assetPath);
                                fileInfoTask.execute(descriptor);
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(gettingInfoItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(gettingInfoItem.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed on the next pass of
                    // the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // Sections are filled only while showingTrackInfo is set; otherwise the dialog
                // keeps what it shows.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView;
                    View lineView;
                    TextView textView;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }


                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }


                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the view has been laid out
                                // with its new text.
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
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blinker.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the three receivers,
     * forgets the cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio437385_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the lookups run again after a restart.
        trackTitleView = null;
        progressBar = null;

        this.stopRefreshAnimation();
    }


    /**
     * Binds both services once, guarded by both flags. It registers the three receivers only when
     * their fields are null, then refreshes the controls. The service is usually not connected
     * yet, so the no-track state shows until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to Service if necessary.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            // Player type 0, the same value the play intents in this class send.
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");

            broadcastFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio437385.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");

            broadcastFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio437385.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.PLAYLIST_LOADED");

            broadcastFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio437385.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is taken from the live dialog view only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position so refreshTrackList can restore it.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only for an expandable playlist, it refreshes ads and repeats the manager step that matches
     * its last status: EXPANDED expands again and SAVED loads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio437385_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends our playlist's current index, which may be -1, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    Audio437385.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When our list is the service's, prev and next go to the service; otherwise only
                // the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new state.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                }
                break;
        }
    }
}
