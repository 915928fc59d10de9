/*
 * Presents a playlist of audio tracks with now-playing controls, a seek bar and a per-track
 * context menu, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, requested from the Audio437291_PlaylistManager service, which
 * answers through local broadcasts that replace the playlist field and hand it to the player.
 * onStart binds both services and registers three broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so most service-dependent work waits for
 * AudioServiceConnection. Shuffle and repeat modes persist in a shared preferences file, while
 * list position and playback state persist in the activity's own preferences. Setting a track as
 * ringtone, notification or alarm sound passes through a write-settings check and a storage
 * permission check before SetRingtoneService is started.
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
import android.support.v4.view.MenuItemCompat;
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

import com.bralara.lagu.malaysia.lengkap.Playlist.AdvanceReason;
import com.bralara.lagu.malaysia.lengkap.Playlist.RepeatMode;
import com.bralara.lagu.malaysia.lengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The three listener interfaces route control-button clicks, playlist row taps and row
 * context-menu creation back into this activity, so the adapter and the buttons hold no playback
 * logic of their own.
 */
public class Audio437291 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //region Audio437291 Member Variables
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view; onSaveInstanceState reads it
     * from the live view and onPrepareDialog reapplies it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog fields; showTrackInfo fills them and onPrepareDialog shows each section
     * only when its value is non-null and non-empty, so an empty string hides that heading, line
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; set before the fetch starts, cleared when the
     * result arrives, when the fetch fails or on cancel, and saved as a parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info-fetch task; cancelled by the progress dialog's cancel listener and by onDestroy
     * so it does not report into a closed dialog.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by hasNewHtml against a live stream's uri to decide whether to fetch fresh
     * metadata; saved and restored under the key "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * True to expand playlist in background, false to load from file
     */
    private boolean playlistExpandable;

    /**
     * True if requires playing an item, after playlist is loaded/expanded
     */
    private boolean pendingAutoPlay;

    /**
     * Row list for the playlist; its adapter is created lazily by refreshPlaylistView and later
     * only has its playlist swapped.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to read the first fully visible row in savePlaybackState and to scroll back to it
     * in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so a null field means "not registered" and guards against double registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    //endregion

    //region Menu Items
    private MenuItem refreshItem;

    /**
     * True if progress indicator should be showing
     */
    private boolean refreshShowing;

    /**
     * True to enable refresh/progress in action bar
     */
    private boolean refreshEnabled;
    //endregion

    //region Dialog Support
    /**
     * True to show track info dialog on start
     */
    boolean showingTrackInfo;
    //endregion

    //region Themes
    int themeColor = -1;

    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar so it
     * matches the action bar.
     */
    int toolbarColor;
    //endregion

    //region Permissions
    /**
     * Permission response ID
     */
    private int permissionRequestCode = -1; // invalid

    /**
     * Track index the pending permission request applies to
     */
    private int permissionRequestType = -1; // invalid
    //endregion

    //region Playlist Support
    /**
     * Current stream type <strong>preference</strong>.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private static boolean resumable = true;
    //endregion

    //region Messages
    /**
     * Helper that makes Toast single-instance
     */
    private Toast toast = null;

    /**
     * Normal, Non-Accent tint
     */
    private int colorNormal = -536870913;

    /**
     * Tint color for accent, e.g., shuffle indicator
     */
    private int colorAccent = -536870913;
    //endregion

    //region Audio Service Support Member Variables
    /**
     * Reference to currently-running AudioService object (if any)
     */
    private AudioService audioService;

    /**
     * Connection to AudioService and its player
     */
    private ServiceConnection playerConnection = new AudioServiceConnection();

    /**
     * True if bound to service
     */
    private boolean serviceBound = false; // TRUE = bound

    /**
     * True if pending bind
     */
    private boolean serviceStarting = false; // TRUE = service is starting, not yet bound
    //endregion

    //region AudioCacheService Support
    private AudioCacheService audioCacheService;   // Reference to currently-running AudioCacheService object
    private CacheServiceHolder pendingRequest;     // Pending file access request
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(); // Connection to AudioCacheService
    /**
     * True only between AudioCacheServiceConnection.onServiceConnected and either onStop or a
     * disconnect; onStop unbinds only while it is true.
     */
    private boolean cacheBound;                   // True = bound to and we have a handle to the service
    //endregion

    //region Localization
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches; each is checked both when onCreateItemContextMenu adds its entry and again
     * when onContextItemSelected handles the choice.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    //endregion

    //region Now Playing Views
    /**
     * Reference to "current position" view (if any) so that it can be refreshed during playback
     */
    private TextView currentTimeView;
    /**
     * Views are looked up lazily on first use; onStop sets trackTitleView and seekBar back to null
     * so the next use finds the current view again.
     */
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true the share action is pinned to the action bar with its own icon, otherwise
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareInActionBar = true;
    //endregion

    //region Now Playing State
    /**
     * Status text on layout (if any)
     */
    private String statusText;

    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the bound cache
     * service.
     */
    private CacheSyncTask syncTask;
    /**
     * The playlist this activity shows; it is replaced by the manager's loaded or expanded
     * playlist, or by the service's own instance when isSamePlaylist matches on connect.
     */
    private Playlist playlist;
    //endregion

    private boolean blinkVisible = false;

    //region Internal Support
    private boolean retainingConfig;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none; consumed and reset to -1
     * either when the player connects or when refreshPlaylistView runs with a service present.
     */
    private int autoPlayTrack = -1; // no tracks

    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    /**
     * Shared settings of the audio activities
     */
    private SharedPreferences getPrefs() {
        // A named preferences file opened in private mode (0), separate from getPreferences(0),
        // holding the REPEAT_MODE and PLAYLIST_MODE settings.
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", 0);
    }

    /**
     * Returns saved repeat mode setting
     *
     * @see Audio437291#setRepeatMode(Playlist.RepeatMode, String)
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a
        // stored name that is not a RepeatMode constant, so the fallbacks to playlist, service and
        // OFF are only reached when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            // Preference not available - try to get from playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns saved shuffle mode setting
     *
     * @see #setShuffleMode(Playlist.ShuffleMode, String)
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; an
        // unknown stored name makes valueOf throw rather than fall back.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            // Preference not available - try to get from playlist
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Created while the activity is constructed, so posted runnables run on that thread; dialog
     * updates from fetch results are posted here.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Shared across instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Save list position and current playback state (paused, playing, stopped).
     */
    private void savePlaybackState() {
        // Does nothing until the layout manager exists. The first fully visible row is stored as
        // listIndex, with -1 (no row fully visible) saved as 0, and refreshPlaylistView scrolls
        // back to it; when a playlist exists its playback state name and current index are saved
        // too.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            final int INDEX = listIndex;
            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();

                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", INDEX);

                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;

                        prefsEdit.putString("playerState", playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEdit.commit();
                }
            }
        }
    }

    // endregion

    /**
     * Returns true if current playlist is active playlist
     *
     * @return true if current playlist is the playlist of the AudioService.
     */
    private boolean isCurrentPlaylistActive() {
        // Returns false while either side is missing. isSamePlaylist decides the match, so the service may
        // hold an equal playlist rather than this exact instance.
        if (( audioService != null ) && ( playlist != null )) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    // region Android Marshmallow
    private boolean canWriteSettings() {
        // Before Android M (API 23) changing system settings needs no runtime grant, so the answer
        // is true there.
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony-capable; only PHONE_TYPE_NONE reports a
        // device without a phone radio, which hides and refuses the ringtone option.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return ( manager == null ) || ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }
    // endregion

    private String getRingtoneTypeName(int requestType) {
        // Maps the ringtone type codes used by setAsRingtone (1 ringtone, 2 notification, 4 alarm)
        // to user-facing labels; any other value, including the menu request code 3, throws.
        int typeResId;

        switch (requestType) {
            case 1:
                typeResId = R.string.ringtone; break;
            case 2:
                typeResId = R.string.notification_sound; break;
            case 4:
                typeResId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + requestType);
        }
        return getString(typeResId);
    }

    /**
     * requestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and requestType carries
     * the track index; both are kept in fields because the dialog click and
     * onRequestPermissionsResult arrive later. Example: alarm on track 5 arrives as (3, 5) and,
     * once storage access is granted, becomes setAsRingtone(5, 4).
     */
    private void checkPermissionThenSetAs(final int requestCode, final int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;

        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the fields, not the parameters, because this listener runs
                                // after the user answers the rationale dialog.
                                ActivityCompat.requestPermissions(Audio437291.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later permission
                                // result cannot act on it.
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // Request code 3 maps to ringtone type 4, so request codes and type codes differ
                // only for alarms.
                case 1:
                    setAsRingtone(permissionRequestType, 1); break;
                case 2:
                    setAsRingtone(permissionRequestType, 2); break;
                case 3:
                    setAsRingtone(permissionRequestType, 4); break;
            }
            // The request is complete, so the fields return to -1 (no pending request).
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    // region Ringtone Support
    /**
     * Starts the service that sets a track as ringtone, notification or alarm sound
     * @param trackIndex Index of the track in the playlist
     * @param ringtoneType 1 = ringtone, 2 = notification sound, 4 = alarm sound
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and telephony present for type 1; each failure shows a long toast and returns
        // without starting the service.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;

                // The index may be stale after a permission round trip, so an out-of-range value
                // yields the "could not get selected item" toast instead of an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the type code;
                    // its RINGTONE_SET and ERROR broadcasts are what SetRingtoneReceiver
                    // subscribes to.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Saves the pending request, asks for confirmation and on OK opens the system write-settings
     * screen for this package with request code 50; onActivityResult then resumes through
     * checkPermissionThenSetAs if writing became allowed.
     */
    private void requestWriteSettingsThenSetAs(final int requestCode, final int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        startActivityForResult(intent, 50);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }
    // endregion

    // region Message Support
    private void showToast(String message) {
        // Null or empty messages are ignored; one Toast is reused so rapid taps on the mode
        // buttons replace the text instead of queuing several toasts.
        if (( message != null ) && ( message.length() > 0 )) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // We'll recycle the same Toast object
                toast.setText(message);
                toast.show();
            }
        }
    }
    // endregion

    // region Event Log Support
    private static String getEventName() {
        // Returns "audio_event": "Audio" lower-cased plus the "_event" suffix.
        return "Audio".toLowerCase() + "_event";
    }
    // endregion

    // region AndromoActivity Overrides
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437291_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the superclass handles the delayed load, the banner is placed into
        // contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // request code used in requestWriteSettingsThenSetAs()
            // The pending request resumes only if both fields are still set; returning from the
            // settings screen without the grant clears them.
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                    checkPermissionThenSetAs(permissionRequestCode, permissionRequestType);
                }
            }
            else {
                // User said no - clear pending operation
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id carries the action, as added in
        // onCreateItemContextMenu. An id of -1 means no track and goes straight to the superclass.
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            // The group id chooses the action, and the item id, already known not to be -1, is the
            // track index.
            int selectMode = item.getGroupId();

            switch (selectMode) {
                // Groups 1 to 3 go straight to the storage permission check when system settings
                // are writable, otherwise ask for write-settings access first; the group number
                // doubles as the request code.
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAs(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSetAs(1, trackIndex);
                        }
                    }
                    break;
                case 2: // set as notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAs(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSetAs(2, trackIndex);
                        }
                    }
                    break;
                case 3: // set as alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAs(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSetAs(3, trackIndex);
                        }
                    }
                    break;
                case 4: { // share
                    if (shareEnabled) {
                        // Builds a plain-text send intent from describeItem, falling back to a
                        // message naming the app when the description is empty; a missing playlist
                        // or item shows an error toast and starts nothing.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String sharedMessage = describeItem(audioItem);

                                if (sharedMessage.length() == 0) {
                                    sharedMessage = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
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
                        }
                    }
                    break;
                }
                // Only stores the item and shows progress dialog 3; onPrepareDialog for dialog 3
                // starts the actual fetch.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it when done: the play request
                // and a playlist reload request are wrapped in PendingIntents that the cache
                // service fires after the download, so the player can rebuild the playlist even if
                // this activity is gone.
                case 11: // cache file, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (( audioItem.isCacheable()) && ( !audioItem.type.isLiveStream() )) {
                                // Each PendingIntent gets a fresh request code from IdGenerator so
                                // separate requests are not merged into one PendingIntent by the
                                // system.
                                int token = IdGenerator.next(); // request code of the play request
                                Playlist currentPlaylist = playlist;
                                String itemTitle = audioItem.title;
                                Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437291_PlaylistManager.getActionPrefix());

                                if (( itemTitle != null ) && ( !itemTitle.isEmpty() )) {
                                    playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", itemTitle);
                                }

                                Intent loadIntent = Audio437291_PlaylistManager.createLoadIntent(this, "Audio437291_playlist.json");

                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingResult = PendingIntent.getService(this, token, playIntent, 0);

                                if (pendingResult != null) {
                                    // When bound the cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the same URI and autoplay PendingIntent
                                    // starts it.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingResult);
                                    }
                                    else {
                                        // Start cache service to download, then play
                                        Intent requestIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        requestIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                        requestIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                        requestIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingResult);
                                        startService(requestIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, through the bound service or a DOWNLOAD start
                // intent with AUTOPLAY false.
                case 12: // downloadFile
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (( audioItem.isCacheable()) && ( !audioItem.type.isLiveStream() )) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else {
                                    Intent requestIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    requestIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                    requestIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                                    startService(requestIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13: // cancelDownload
                    if (( playlist != null ) && ( audioCacheService != null )) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // playFile
                case 15: // playTrack
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this playlist is the service's and the row is its
                // current track, so a command from another row cannot interrupt playback;
                // auto-play is turned off first.
                case 16: // pauseFile
                    if (( audioService != null ) && ( playlist != null ) && (( playlist.isSamePlaylist(audioService.getPlaylist())) && ( playlist.isCurrentIndex(trackIndex) ))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case 17: // stopFile
                    if (( audioService != null ) && ( playlist != null ) && (( playlist.isSamePlaylist(audioService.getPlaylist())) && ( playlist.isCurrentIndex(trackIndex) ))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                // Rewinds a track to 0: the playing track is also seeked in the service, while any
                // other track only has its stored cache progress reset; the list redraws only if
                // something changed.
                case 18: { // seekStart
                    boolean positionChanged = false;

                    if (( audioService != null ) && ( playlist != null )) {
                        if (( playlist.isSamePlaylist(audioService.getPlaylist())) && ( playlist.isCurrentIndex(trackIndex) )) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            positionChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            positionChanged = true;
                        }

                        if (positionChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE start
                // intent when not bound.
                case 19: // deleteFile
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent requestIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                requestIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                startService(requestIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every handled group returns true even when
                // its guard did nothing.
                default: // Unknown menu item
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio437291_activity_title);

        // The music controls are inflated from a stub; an inflated id of -1 leaves the inflated
        // view with the id declared in its layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons route to onClick, which dispatches on the view id.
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
        ImageButton skipButton = (ImageButton)findViewById(R.id.prev);

        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        skipButton = (ImageButton)findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        skipButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        skipButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        // Playlist setup
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));

        // Resolved once per instance; the share fallback uses it to look up the app name.
        if (themeColor == -1) {
            themeColor = AppNameResolver.resolveId(this);
        }

        if (savedInstanceState != null) {
            // A restored track-info state counts when the dialog was showing or a fetch was
            // pending; this later forces a fresh playlist load instead of accepting a saved one.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title text so the controls show the same status after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //region Get Intent Data
        Intent intent = this.getIntent();

        // The auto-play extra is read only on first creation, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); // -1 to disable
            intent.getBooleanExtra("fromNotification", false);
        }
        //endregion

        pendingAutoPlay = false;

        // If the manager is idle, an expandable playlist is loaded from the saved file with a
        // refresh action enabled, otherwise the playlist is built here from resource arrays. If
        // the manager is busy, its broadcast will deliver the playlist, so only the flags are set
        // and a spinner shown while expanding.
        if (!Audio437291_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437291_track_types, R.array.Audio437291_track_files);
            if (playlistExpandable) {
                this.refreshEnabled = true;

                // Accept a saved playlist up to one day old, unless track info is being restored
                long maxAge = ( !showingTrackInfo && !restoringTrackInfo ) ? 86400000L : 0L;

                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.storageKey = "Audio437291/playlist_862328_245788_437291";

                // The builder reads files, titles, descriptions and types from parallel resource
                // arrays; the playlist id is the class name, the same id expandPlaylist sets.
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio437291_track_files, R.array.Audio437291_track_titles, R.array.Audio437291_track_descriptions, R.array.Audio437291_track_types);

                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio437291_track_types, R.array.Audio437291_track_files);
                refreshEnabled = playlistExpandable;
            }
            // Update progress view if appropriate
            if (Audio437291_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the tint from the toolbar theme.
        applyToolbarTheme(-1); // use default
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while
        // info is fetched; any other id goes to the superclass.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing the dialog by button or cancel clears the flag so it is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog downloadProgress = new ProgressDialog(this);

                downloadProgress.setMessage(getString(R.string.getting_track_info));
                downloadProgress.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog(3)
                // builds it again and onPrepareDialog starts a fresh fetch; nothing happens if no
                // task is running.
                downloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = downloadProgress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (refreshEnabled) {
            // The refresh item is kept for the spinner; a spinner requested before the menu
            // existed, via refreshShowing, starts now.
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshShowing) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument menu overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so it does not report into a finished activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        // Stops the blink timer and drops service and fetch references so nothing posts into the
        // destroyed activity.
        pendingItem = null;
        audioService = null;
        blinkRunner.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave selected false, such as the shuffle options, also pass the item to the
        // superclass.
        boolean selected = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the visible list position before re-expanding, so refreshPlaylistView can
                // scroll back after the new playlist arrives.
                savePlaybackState();

                expandPlaylist();
                selected = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(startIntent);
                }
                selected = true;
                break;
            case R.id.share: {
                // Prefers the service's now-playing text when it has a track, appending the item
                // URI when shareable, e.g. "Listening to X" plus " " plus the URI; otherwise
                // describes the playlist's current item, with the app-name message as final
                // fallback.
                String title = "";

                if (( audioService != null ) && ( audioService.hasTrack() )) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (( trackTitle != null ) && ( trackTitle.length() > 0 ) && ( !trackTitle.equals(getString(R.string.no_track)) )) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (( audioItem != null ) && ( audioItem.isShareable() )) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
                else if (( playlist != null ) && ( playlist.getCurrentIndex() != -1 )) {
                    title = describeItem(playlist.getCurrentItem());
                }

                String sharedMessage = title;

                if (sharedMessage.length() == 0) {
                    sharedMessage = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
                startActivity(intent);
                selected = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat options take effect only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
            }
        }

        if (!selected) {
            if (super.onOptionsItemSelected(item)) {
                selected = true;
            }
        }

        return selected;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, so it refills the track-info view from the
        // fields and, for dialog 3, starts a new fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // show loaded text
                if (( this.showingTrackInfo ) && ( this.trackInfoView != null )) {
                    // Reload the current track info
                    TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (trackTitle != null) {
                        // An empty or null title shows the "track has no title" text instead of a
                        // blank line.
                        trackTitle.setText(( ( this.trackInfoTitle != null ) && ( this.trackInfoTitle.length() > 0 ) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title) ));
                    }

                    View headerText = trackInfoView.findViewById(R.id.artist_heading);
                    View headerLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider and text are shown together when the value
                    // is non-empty and hidden together otherwise.
                    if (( this.trackInfoArtist != null ) && ( this.trackInfoArtist.length() > 0 )) {
                        if (headerText != null) {
                            headerText.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerText != null) {
                            headerText.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    headerText = trackInfoView.findViewById(R.id.album_heading);
                    headerLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (( this.trackInfoAlbum != null ) && ( this.trackInfoAlbum.length() > 0 )) {
                        if (headerText != null) {
                            headerText.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerText != null) {
                            headerText.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    headerText = trackInfoView.findViewById(R.id.year_heading);
                    headerLine = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (( this.trackInfoYear != null ) && ( this.trackInfoYear.length() > 0 )) {
                        if (headerText != null) {
                            headerText.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerText != null) {
                            headerText.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    headerText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView statusText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (( this.trackInfoShoutcast != null ) && ( this.trackInfoShoutcast.length() > 0 )) {
                        if (headerText != null) {
                            headerText.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            statusText.setText(this.trackInfoShoutcast);
                            statusText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerText != null) {
                            headerText.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (statusText != null) {
                            statusText.setVisibility(View.GONE);
                        }
                    }

                    headerText = trackInfoView.findViewById(R.id.description_heading);
                    headerLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (( this.trackInfoDescription != null ) && ( this.trackInfoDescription.length() > 0 )) {
                        if (headerText != null) {
                            headerText.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling before layout would not move the
                                // view.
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
                        if (headerText != null) {
                            headerText.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // track info retrieval starting
                // Dialog 3 starts one of three fetches: stream metadata for live streams, asset
                // info for packaged files, or stream info for any other path or URL.
                AudioItem trackItem = this.pendingItem;

                // pendingItem can be null when dialog 3 is shown again after recreation with no
                // fetch pending. Audio437291ToastRunnable then closes the dialog with a toast.
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live stream is fetched only when its URI differs from lastHtml;
                        // otherwise the dialog is filled at once with empty metadata.
                        if (hasNewHtml(trackItem.uri)) {
                            this.pendingItem = trackItem;

                            Audio437291MetadataListener callback = new Audio437291MetadataListener(this, trackItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);

                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{ trackItem.uri });
                        }
                        else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        this.pendingItem = trackItem;

                        TrackInfoCallback trackCallback = new Audio437291TrackInfoCallback(this, trackItem);

                        // Asset paths are prefixed with the playlist folder, e.g. folder "music"
                        // and URI "a.mp3" open "music/a.mp3"; if opening fails the task is dropped
                        // and a fallback runnable is posted to the main handler.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackCallback);

                            currentTask = assetTask;
                            try {
                                String dataSource = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (( folder != null ) && ( !"".equals(folder) )) {
                                    dataSource = folder + "/" + dataSource;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(dataSource);

                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                e.printStackTrace();

                                this.currentTask = null;
                                this.pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio437291FallbackInfoRunnable(this, trackItem));
                                }
                            }
                        }
                        else {
                            // Sources that are neither live nor assets go to StreamInfoTask as
                            // a path or URL.
                            StreamInfoTask metadataTask = new StreamInfoTask(trackCallback);

                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{ trackItem.uri });
                        }
                    }
                }
                else {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio437291ToastRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is shown.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);

        if (shuffleGroup != null) {
            SubMenu shuffleSubMenu = shuffleGroup.getSubMenu(); // submenu for menu item

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem shuffleItem = shuffleSubMenu.findItem(( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on ));

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);

        if (repeatGroup != null) {
            SubMenu repeatSubMenu = repeatGroup.getSubMenu(); // submenu for menu item

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted, so length is checked
                // before reading the first result.
                if (( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                    setAsRingtone(permissionRequestType, 1);
                }
                break;
            }
            case 2: {
                if (( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                    setAsRingtone(permissionRequestType, 2);
                }
                break;
            }
            case 3: {
                if (( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                    setAsRingtone(permissionRequestType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes handed to the superclass.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity, an expandable playlist is reconciled with the manager: an
        // EXPANDED status triggers a new expansion, and a SAVED status reloads the file if it is
        // at most 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) old.
        if (playlistExpandable) {
            AdManager.refresh();

            // Get playlist from file
            PlaylistStatus status = Audio437291_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 60L * 60L * 24L;

                loadPlaylist(maxAge);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Track-info state is saved even when the dialog is closed; the scroll offset is read from
        // the live view only while it is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save scroller position
        if (( this.showingTrackInfo ) && ( this.trackInfoView != null )) {
            View scrollViewBase = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollViewBase != null) {
                this.trackInfoScrollY = scrollViewBase.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Save progress bar
        outState.putBoolean("StartProgressWhenActionReady", this.refreshShowing);
        outState.putBoolean("NeedRefreshAction", this.refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Both services are bound only when the player is neither bound nor pending;
        // serviceStarting stays true until onStop sees the binding, which keeps a second onStart
        // from binding twice.
        if( (!this.serviceBound) && ( !this.serviceStarting ) ) {
            this.serviceStarting = true;

            Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to Intent notifications
        if (this.audioReceiver == null) {
            // Receivers use LocalBroadcastManager, so only broadcasts sent inside this process
            // reach them.
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Fills the controls right away; service-dependent parts fill in again when
        // AudioServiceConnection connects.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio437291_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind service if bound
        if (this.serviceBound) {
            // Unbinding clears the bound and starting flags; audioService keeps its reference
            // until onDestroy.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        // Cancel subscription to Intent notifications
        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears refreshShowing so it does not restart when the
        // menu is next created.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color; the controls' background is then left as it is, but the text
        // tint is still applied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor); // Make audio controls same color as action bar
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // endregion

    //region Now Playing Background Task
    /**
     * Synchronizes the cache states of the playlist items with the cache service
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * owner must be set before execute, since doInBackground reads its playlist and services
         * on a background thread. The pass reconciles each cache entry with the disk and the
         * player: downloaded flags against file existence, DOWNLOADED states without flags, queued
         * items when auto-download is on, and stale playing states; it returns whether anything
         * changed.
         */
        Audio437291 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean updated = false;

            if (( currentPlaylist != null ) && ( owner.audioCacheService != null )) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playlistIsActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When this playlist is not the service's, an empty item stands in as
                    // "current" so isSameAs marks no row as playing.
                    AudioItem current = ( playlistIsActive ? owner.audioService.getCurrentItem() : AudioItem.empty() );

                    int size = owner.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;
                            boolean sameItem = track.isSameAs(current);

                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(url);

                                if( item.downloaded ) {
                                    // The downloaded flag is cleared when caching is off or the
                                    // cached file no longer exists on disk.
                                    if (!( cacheEnabled && hasCachedFile(owner, item.fileName) )) {
                                        // File not in cache - reset flag
                                        owner.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is repaired: the flag is
                                    // set if the file exists, otherwise the state drops to NONE.
                                    if (cacheEnabled && hasCachedFile(owner, item.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = item.state;

                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.download(track.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playlistIsActive) || (!sameItem))) {
                                    // No longer playing
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Mark the track the service is playing
                            if (( playlistIsActive ) && ( sameItem )) {
                                // State for the playing row: playing and streaming gives
                                // STREAMING, playing alone PLAYING, paused PAUSED, anything else
                                // NONE, which writes nothing.
                                CacheItem.CacheState state = (owner.audioService.isPlaying() ?
                                    (owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) :
                                    ( owner.audioService.isPaused() ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.NONE));

                                if ( state != CacheItem.CacheState.NONE ) {
                                    owner.audioCacheService.setItemStatus(url, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Audio Service not connected
                    int size = owner.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;

                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(url);

                                if( item.downloaded ) {
                                    if (cacheEnabled && hasCachedFile(owner, item.fileName)) {
                                        continue;
                                    }
                                    // File not in cache - reset flag
                                    owner.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && hasCachedFile(owner, item.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            // The list redraws only for an uncancelled pass that changed something.
            if (( !isCancelled() ) && updated && ( owner.recyclerView != null )) {
                // Something changed - redraw list
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    private void startRefreshAnimation() {
        // If the menu item exists the spinner starts now; otherwise refreshShowing records the
        // request so onCreateOptionsMenu starts it later.
        if ( refreshItem != null ) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshShowing = false;
        }
        else {
            refreshShowing = true;
        }
    }

    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshShowing = false;
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls, resumes blinking
     * for a paused active playlist, reconciles playlists, runs any pending auto-play and redraws
     * the mode icons.
     */
    private final class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may yield null; the following checks on audioService cover that
            // case.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (( audioService != null ) && ( isCurrentPlaylistActive() )) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }

            // AudioService may still be running, so synchronize with it
            if (( playlist != null ) && ( audioService != null )) {
                Playlist newPlaylist = audioService.getPlaylist();

                // An empty service receives this playlist; a service holding the same playlist
                // lends its instance so both share the current index and state; a service playing
                // another playlist is left alone.
                if (( newPlaylist == null ) || ( newPlaylist.size() == 0 )) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } // else don't steal anyone else's playlist
                else if (playlist.isSamePlaylist(newPlaylist)) {
                    // This is OUR playlist
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // An explicit auto-play track wins over pendingAutoPlay, which plays track 0; both
                // are reset after firing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // reset auto-play track

                    pendingAutoPlay = false;
                }
                else if ( pendingAutoPlay ) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update media controls
            ShuffleMode shuffle = getShuffleMode();

            updateShuffleIcon(shuffle);

            RepeatMode repeat = getRepeatMode();

            updateRepeatIcon(repeat);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    }

    private final class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers the shared cache file name and then merges this activity's own cache file
            // into it through mergeAndDelete.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio437291_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the bound flag and the pending request; the service reference is
            // left for onStop.
            cacheBound = false;
            pendingRequest = null;
        }
    }

    /**
     * Blinks the time display while playback is paused
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        // Each run flips the current-time view between visible and invisible; stopBlinking stops
        // the timer and forces it visible.
        @Override
        public void run() {
            // Toggle visibility of time display
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the controls from player broadcasts; all of them are ignored while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent messageIntent) {
            // Get message type
            final String MESSAGE_TYPE = messageIntent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(MESSAGE_TYPE)) {
                String stateName = messageIntent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                messageIntent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                final AudioService.PlaybackState STATE = AudioService.PlaybackState.valueOf(stateName);

                // Preparing shows the new title, the pause button and a slider reset to 0:00.
                if (STATE == AudioService.PlaybackState.Preparing) {
                    // Update title in main window
                    if( audioService != null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    // Reset slider on main window
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                }
                else if (STATE == AudioService.PlaybackState.Stopped) {
                    // When stopped - reset track slider and clear the track title
                    resetSeekBar(Audio437291.this);
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Stopping clears the title unless it already reads "no track".
                    if (( statusText != null ) && ( !statusText.equals(getString(R.string.no_track)) )) {
                        setTrackTitle("");
                    }
                }
                else if( STATE == AudioService.PlaybackState.Playing ) {
                    updateNowPlayingUi();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                }
                else if (STATE == AudioService.PlaybackState.Paused) {
                    // When paused - change button, but don't change track text
                    updatePlayPauseButtons(false);
                    // Start blinking...
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }

                // Every state change redraws the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(MESSAGE_TYPE)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateNowPlayingUi sets from the service duration.
                    int position = messageIntent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(MESSAGE_TYPE)) {
                String nowPlayingText = messageIntent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track"; when the player is stopped and the title shows
                // anything other than "no track", the new text is blanked instead.
                if( (nowPlayingText == null) || (nowPlayingText.length() == 0) ) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if( "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(MESSAGE_TYPE) ) {
                String error = messageIntent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent messageIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( !"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies load, expand and error results from the playlist manager to this activity and, where
     * it matched, to the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the player counts as matching
                // when it has no playlist or holds the same playlist as the old one.
                boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio437291_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded playlist gets the saved modes and the player's current track, is
                    // redrawn and saved, and goes to the player only when it matched.
                    mergePlaylist(Audio437291.this, playlist); // Apply service state to loaded playlist
                    refreshPlaylistView(); // Update display
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist(); // Save loaded playlist

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlayingUi();
                    if (( audioService != null ) && ( isCurrentPlaylistActive() )) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist falls back to a full expansion.
                expandPlaylist();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load except no save here, since the expand request already
                // asks the manager to save after expanding; the spinner stops either way.
                boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio437291_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(Audio437291.this, playlist); // Apply service state to expanded playlist
                    refreshPlaylistView(); // Update display
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
                    // spinner.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

                    if (statusValue == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }
    //endregion

    //region Now Playing UI Support
    /**
     * Resets time on seekbar
     */
    private static void resetSeekBar(Audio437291 instance) {
        // Finds the seek bar if not cached yet, sets it to 0 and resets the current time to 0:00.
        if (instance.seekBar == null) {
            instance.seekBar = (SeekBar)instance.findViewById(R.id.seekbar);
        }
        if (instance.seekBar != null) {
            instance.seekBar.setProgress(0);
        }
        instance.setCurrentTime("0:00");
    }

    /**
     * Updates "now playing" UX
     */
    private void updateNowPlayingUi() {
        // The seek bar is looked up on every call; without it no controls are drawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (( audioService != null ) && ( isCurrentPlaylistActive() )) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar maximum is the service duration, so positions from getPosition map
                // straight to progress; -1 from either means unknown and shows 0:00.
                seekBar.setMax(audioService.getDuration());

                if (( trackTitleView == null ) || ( statusText == null ) || ( statusText.equals(getString(R.string.no_track)) )) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Draw current track position
                int position = audioService.getPosition();
                String curTime = "0:00";

                if (position != -1) {
                    seekBar.setProgress(position);
                    curTime = TimeFormatter.format(position);
                }
                else {
                    // No track position (probably no track)
                    seekBar.setProgress(0);
                }
                setCurrentTime(curTime);

                // Draw track length
                int duration = audioService.getDuration();
                String length = "0:00";

                if( duration != -1 ) {
                    length = TimeFormatter.format(duration);
                }
                setTotalTime(length);

                // Begin updating the position
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is scheduled after 1000 ms and keeps
                    // rescheduling itself each second until playback stops.
                    final int TABLET_UPDATE_INTERVAL = 1000;

                    seekBar.postDelayed(progressUpdater, TABLET_UPDATE_INTERVAL);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Only user drags act: the service seeks when this playlist is active, and the shown
            // time follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) { // ignore programmatic updates
                        if (audioService != null) {
                            if( isCurrentPlaylistActive() ) {
                                audioService.seekTo(progress); // seek to new position in current track
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // Setup play and pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // With no active playlist the controls are reset: slider disabled at 0, both times
            // 0:00, title "no track", blinking stopped and list redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Setup play and pause buttons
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

    /**
     * Update code for seek bar progress
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The update chain ends when the service or seek bar is gone; onStop sets seekBar to
            // null, which stops it.
            if ( audioService != null ) {
                if ( seekBar == null ) {
                    return; // abort, UI not loaded
                }

                // Draw current track position
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    // A -1 position is clamped to 0 by the SeekBar while the time shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Continue updating while playing
                if ( audioService.isPlaying() ) {
                    final int TABLET_UPDATE_INTERVAL = 1000;

                    seekBar.postDelayed(progressUpdater, TABLET_UPDATE_INTERVAL);
                }
            }
        }
    };

    private void setCurrentTime(final String text) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // The text is also kept in statusText, which is saved across recreation and compared with
        // "no track" elsewhere.
        statusText = text;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Updates play and pause buttons
     * @param isPlaying True if music is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this activity's playlist; in every other case play shows,
        // so exactly one of the two is visible.
        boolean activePlaylist = (isPlaying && isCurrentPlaylistActive());

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setVisibility(activePlaylist ? View.GONE : View.VISIBLE);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility(activePlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops blinking of the time display and leaves it visible
     */
    private void stopBlinking() {
        // Does nothing until the time view exists; otherwise the timer stops and the view is left
        // visible.
        if (( blinkRunner != null ) && ( currentTimeView != null )) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region Playback Controls
    private void playTrack(int itemIndex) {
        // Moves the playlist cursor, then looks the item up through the adapter; nothing plays
        // without an item or a connected service. The service gets this playlist and a play intent
        // with the index, and a binding is made when not yet bound.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null);

        if (( item != null ) && ( audioService != null )) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Disable auto-play, otherwise it would play the track we try to reset.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", itemIndex);

            startService(playIntent);

            // Cleared so the next setTrackTitle finds the title view again.
            trackTitleView = null; // Force refresh of track title view

            if( !serviceBound ) {
                serviceStarting = true;

                // Bind to the Audio Service
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }

        } // else nothing to play
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands the service this playlist and resumes at the playlist's current
                    // index, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        int index = 0;

                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }

                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    } // else player not active
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case R.id.prev: {
                    // Previous and next go through the service for the active playlist; otherwise
                    // they only move the playlist cursor and redraw, without starting playback.
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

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
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                case R.id.indicator_shuffle: {
                    ShuffleMode mode = getShuffleMode();
                    String modeText = null;

                    if (mode == ShuffleMode.SEQUENTIAL) {
                        mode = ShuffleMode.SHUFFLE;
                        modeText = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        mode = ShuffleMode.SEQUENTIAL;
                        modeText = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(mode, modeText);

                    break;
                }
                case R.id.indicator_repeat: {
                    RepeatMode mode = getRepeatMode();

                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Update the appearance of the shuffle indicator
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        // SEQUENTIAL, and any other mode, uses the inactive tint colorAccent; SHUFFLE uses the
        // normal tint.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    Drawable recolorDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);

                    imageButton.setImageDrawable(recolorDrawable);
                    imageButton.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable recolorDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);

                    imageButton.setImageDrawable(recolorDrawable);
                    imageButton.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets shuffle mode
     * @param mode Preferred shuffle mode
     * @param message Optional message (if !empty, enables UI feedback)
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
        // shuffled only when its order differs from the local one, so both stay in the same order
        // when they already match. The mode is then saved as PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // shuffle unless it has the same tracks as the already shuffled playlist
            if ((mode == ShuffleMode.SHUFFLE) &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        // Display status to user, if requested
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Update the appearance of the repeat icon
     */
    private void updateRepeatIcon(RepeatMode mode) {
        // OFF uses the inactive tint; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to
        // the plain repeat icon, both ending with the normal tint.
        ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            switch (mode) {
                case OFF: {
                    Drawable recolorDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

                    imageButton.setImageDrawable(recolorDrawable);
                    imageButton.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable recolorDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);

                    imageButton.setImageDrawable(recolorDrawable);
                    imageButton.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Drawable recolorDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

                    imageButton.setImageDrawable(recolorDrawable);
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable recolorDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

                    imageButton.setImageDrawable(recolorDrawable);
                    imageButton.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets repeat mode
     * @param mode Preferred repeat mode
     * @param message Optional message (if !empty, enables UI feedback)
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist and the icon, then is saved as
        // REPEAT_MODE so getRepeatMode returns it later.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        // Display status to user, if requested
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    //endregion

    //region PlaylistAdapter listeners
    /**
     * Play selected item
     * @param position Position in list to play
     */
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu for a list item
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry's item id is the row position and its group id the action that
        // onContextItemSelected dispatches on; the info entry needs a non-null item and the
        // ringtone entry a device with telephony.
        if (( playlist != null ) && (playlist.isValidIndex(position) )) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6/*group*/, position/*id*/, 0/*order*/, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1/*group*/, position/*id*/, 0/*order*/, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2/*group*/, position/*id*/, 0/*order*/, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3/*group*/, position/*id*/, 0/*order*/, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4/*group*/, position/*id*/, 0/*order*/, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    private void savePlaylist() {
        // The playlist is handed over through the manager's static current-playlist slot before
        // the SAVE request, and the manager answers with PLAYLIST_SAVED.
        Intent saveIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.action.SAVE", null, this, Audio437291_PlaylistManager.class);

        saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437291_playlist.json");
        Audio437291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Carries the current track and playback state of the AudioService over to a newly loaded playlist
     */
    private static void mergePlaylist(Audio437291 activity, Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist first, so the equality test compares
        // the service's playlist with the new one. When they differ and the service plays another
        // playlist, the method returns without touching the service; otherwise the current index
        // is carried over or found by identity, then by URI.
        if (( activity.audioService != null ) && ( newPlaylist != null )) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when its item is the service's
                    // current item; otherwise the current item is searched in the new playlist.
                    if (( index == -1 ) || ( !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()) )) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case where the service has a playlist, and
                // the new playlist is then handed to the service.
                newPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    //region Dialog helpers
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by its which argument; back
        // or outside touch goes to the cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }
    // endregion

    /**
     * Update the RecyclerView for the current Playlist
     */
    private void refreshPlaylistView() {
        // Creates the adapter on first call and afterwards only swaps its playlist, then scrolls
        // to the saved listIndex.
        if (recyclerView == null) {
            return; // abort
        }

        if (recyclerView.getAdapter() == null) {
            final Context context = this;
            recyclerView.setAdapter(new PlaylistAdapter(context, this, this, playlist, R.layout.audio_list_row_audio437291));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved list position
        SharedPreferences prefs = getPreferences(0);

        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (( playlist != null ) && ( audioService != null )) {
            // Auto-play fires only when the service is stopped, or paused on a different
            // playlist. autoPlayTrack is reset even when it does not fire.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

                if( ( audioService.isStopped() ) ||
                    ( (audioService.isPaused()) && (!matches) ) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // reset auto-play track
            }
            else if ( pendingAutoPlay ) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

                if( ( audioService.isStopped() ) ||
                    ( (audioService.isPaused()) && (!matches) ) ) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMs; a maxAge of 0 is
     * passed when track info is being restored. The reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.action.LOAD", null, this, Audio437291_PlaylistManager.class);

        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437291_playlist.json");
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        // Start service to load playlist file
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Builds a playlist with the storage key, saved modes and class-name id, parks it in the
        // manager, then requests expansion from the resource arrays with save-after-expanding set
        // and starts the spinner.
        Intent expandIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437291_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.storageKey = "Audio437291/playlist_862328_245788_437291";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Playlist currentPlaylist = builder.build();

        Audio437291_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437291_track_files);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437291_track_titles);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437291_track_descriptions);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437291_track_types);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437291_playlist.json");
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Save after expanding playlist
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Example: a text color other than -1 becomes colorNormal directly; -1 with no toolbar theme
     * leaves colorNormal unchanged. colorAccent is the theme's inactive variant of colorNormal, or
     * colorNormal itself without a theme.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        // Normal tint: the given color, or the content color of the toolbar theme
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                colorNormal = toolbarTextColor;
            }
        }
        else {
            colorNormal = toolbarTextColor;
        }
        // Accent tint derived from the toolbar theme
        colorAccent = colorNormal;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            colorAccent = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), colorNormal);
        }

        // Playback buttons, title and times take the normal tint; the shuffle and repeat
        // indicators take the inactive tint until their update methods recolor them.
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        // Audio title and time index
        TextView trackDisplay = (TextView)findViewById(R.id.track_title);
        if (trackDisplay != null) {
            trackDisplay.setTextColor(colorNormal);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(colorNormal);
        }
        // Previous and Next
        imageButton = (ImageView)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators
        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        }
        currentTime = (TextView)findViewById(R.id.time_total);
        if (currentTime != null) {
            currentTime.setTextColor(colorNormal);
        }
    }

    /**
     * Describe what we are listening to
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", artist "A", album "B" gives "Song (A, B)"; a shareable item adds
        // a space and its URI. Without a title the URI alone is used, and the result is always
        // wrapped in the listening_to string.
        String description = "";

        if (item != null) {
            String title = item.title;

            if (( title != null ) && ( title.length() > 0 )) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasAlbum = ( (album != null) && (album.length() > 0) );
                boolean hasYear = ( (year != null) && (year.length() > 0) );

                if ( hasArtist || hasAlbum || hasYear ) {
                    title += " (";

                    if ( hasArtist ) {
                        title += artist;
                        if ( hasAlbum ) {
                            title += ", " + album; // (artist, album)
                        }
                        if ( hasYear ) {
                            title += ", " + year; // (artist, album, year)
                        }
                    }
                    else {
                        if ( hasAlbum ) {
                            title += album; // (album)
                            if ( hasYear ) {
                                title += ", " + year; // (album, year)
                            }
                        }
                        else {
                            if ( hasYear ) {
                                title += year; // (year)
                            }
                        }
                    }
                    title += ")";
                }

                if( item.isShareable() ) {
                    if( title.length() > 0 ) {
                        title +=" ";
                    }
                    title += item.uri;
                }
                description = title;
            }
            else {
                String filename = item.uri;

                if ( ( filename != null ) && ( filename.length() > 0 ) ) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    // region Track Info Support
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch state at once, then posts the dialog work to mainHandler so UI changes
        // run on the main thread whichever thread calls this.
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackTitle = "", trackShoutcast = "";

                    // Metadata is compared by identity with TrackMetadata.empty(); only real
                    // stream metadata adds the song title and the listener and bitrate lines.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String breakText = System.getProperty("line.separator");

                        // The song title is added after two line separators, e.g. the item title,
                        // a blank line, then the song title.
                        trackTitle = (metadata.getSongTitle().length() > 0 ? item.title + breakText + breakText + metadata.getSongTitle() : item.title);
                        trackShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + breakText + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + breakText + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + breakText + getString(R.string.metadata_max_listeners, metadata.maxListeners) + breakText + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private static boolean hasCachedFile(Audio437291 activity, String filePath) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // that the file exists at the service's cache path.
        return ( ( activity.audioCacheService != null ) && ( filePath != null ) && ( filePath.length() > 0 ) && ( new File(activity.audioCacheService.getCachePath(filePath)).exists() ) );
    }

    private boolean hasNewHtml(String html) {
        // True for a non-null string that differs from lastHtml; null always gives false.
        return (html != null && !html.equals(lastHtml));
    }

    // endregion

    @Override
    protected void onUserLeaveHint() {
    }
}
