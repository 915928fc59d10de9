/*
 * Shows a fixed list of audio tracks and drives a bound playback service and a bound
 * cache/download service from it. On start it binds both services and registers local broadcast
 * receivers for player state, ringtone results and playlist-manager results; the seek bar, time
 * labels, play/pause buttons and title label are refreshed from the bound service and from those
 * broadcasts, but only while the service holds this screen's playlist. The playlist is either
 * built straight from resource arrays, or, when it is expandable, loaded, expanded and saved by a
 * separate playlist-manager service that hands the result back through a static holder plus a
 * broadcast. Shuffle and repeat modes live in shared preferences and are pushed to both the local
 * playlist and the service's playlist. Per-track context-menu actions set ringtones after
 * write-settings and storage permission steps, share text, show a track-info dialog fed by async
 * tasks, and manage cached downloads.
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
import android.net.Uri;
import android.os.AsyncTask;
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

import java.io.File;
import java.io.IOException;

public class Audio437315 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    // Members
    int themeColor;
    /**
     * Pending ringtone request kept across the confirmation dialog, the system permission prompt
     * and the write-settings screen: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles as
     * the permission request code, so onRequestPermissionsResult can map the answer back.
     */
    private int permissionRequestType;
    /**
     * Playlist index that the pending ringtone request applies to, or -1. Every outcome path
     * (granted, denied, cancelled, settings refused) resets it together with
     * permissionRequestType.
     */
    private int pendingTrackIndex;
    private PlayerType playerType;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused so a new message replaces the text on screen instead of queuing behind
     * the last one.
     */
    private Toast toast;
    /**
     * Mirrors the text put in the title label, even when the label is not found. It is compared
     * with the no_track string to decide whether to overwrite the label, and it is saved as
     * "StatusText" to restore the label after recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Color for active controls and labels, and for the shuffle/repeat indicators when their mode
     * is on; set by applyToolbarTheme.
     */
    private int primaryColor;
    /**
     * Dimmer color for the shuffle and repeat indicators when their mode is off, derived from
     * primaryColor by applyToolbarTheme.
     */
    private int toolbarTint;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; gates
     * unbindService in onStop.
     */
    private boolean serviceBound;
    /**
     * True from the moment bindService is called until onStop, so onStart does not issue a second
     * bind while the first is still connecting.
     */
    private boolean serviceBinding;
    private AudioCacheService audioCacheService;
    /**
     * Set in the cache connection callback; onStop unbinds only when it is true and then drops
     * audioCacheService.
     */
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The four menu flags are all true from the constructor and gate both the entries added in
     * onCreateItemContextMenu and the handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareActionEnabled;
    /**
     * Toggled on each blinkTimer tick; decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible;
    /**
     * Created with the looper of the thread that constructs the activity; track-info results and
     * errors are posted through it so dialog changes happen on that thread.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer;
    /**
     * Cancelled and dropped in onStop so it stops walking the playlist once the screen is no
     * longer visible.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is read only
     * on first creation and is consumed once, by onServiceConnected or refreshPlaylistAdapter,
     * whichever sees both a playlist and a service first.
     */
    private int autoPlayTrack;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate sets it false
     * and both consumers clear it after use.
     */
    private boolean autoPlayFirst;
    private int lastRotation;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheServiceHolder cacheHolder;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist-manager
     * service. It selects the load/expand path in onCreate, the reload in onRestart and the save
     * in onStop, and survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item, or null when the menu is not built yet or the item was removed;
     * the refresh animation is its expanded action view.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh animation was requested before refreshItem existed, so
     * onCreateOptionsMenu starts it later; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgress;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * View inflated for dialog 2; kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2, saved on rotation and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener summary for live streams, built in showTrackInfo; empty hides that
     * section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel clear it, and
     * onPrepareDialog skips filling the view when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; non-null means progress dialog 3 is in use. It is saved
     * as "GettingTrackInfo" so onCreate knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose metadata fetch failed, so opening its info again shows the dialog
     * without a new fetch. Volatile so a value stored from another thread is seen by the UI
     * thread; saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance,
     * after which both share one object, its order and its current index.
     */
    private Playlist playlist;
    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Sets -1 as the "none" marker for the theme color, permission request, pending index,
     * auto-play track and rotation, and makes every context-menu feature available.
     */
    public Audio437315() {
        themeColor = -1;
        permissionRequestType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xDFFFFFFF;
        toolbarTint = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        // Each tick flips the current-time label between VISIBLE (0) and INVISIBLE (4); INVISIBLE
        // keeps the label's space so the control row does not shift. With blinkVisible false, the
        // tick hides the label and sets the flag, so the next tick shows it again.
        blinkTimer = new BlinkTimer(new Runnable() {
            public final void run() {
                if (Audio437315.this.currentTimeView != null) {
                    TextView timeView = Audio437315.this.currentTimeView;
                    int visibility;
                    if (Audio437315.this.blinkVisible)
                        visibility = 0;
                    else
                        visibility = 4;
                    timeView.setVisibility(visibility);
                    Audio437315.this.blinkVisible = !Audio437315.this.blinkVisible;
                }
            }
        });
        cacheTask = null;
        autoPlayTrack = -1;
        lastRotation = -1;
        autoPlayFirst = false;
        layoutManager = null;
        cacheHolder = null;
    }

    /**
     * Builds share text for one track. With a title, any of artist, album and year are joined in
     * that order inside parentheses; a shareable item gets a space and its URI appended. Without a
     * title it falls back to the URI, and a null item gives an empty string; each result is
     * wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // title alone with no details stays "Song" with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String detailed = title + " (";
                    if (hasArtist) {
                        String withArtist = detailed + artist;
                        if (hasAlbum)
                            withArtist = withArtist + ", " + album;
                        if (hasYear)
                            detailed = withArtist + ", " + year;
                        else
                            detailed = withArtist;
                    } else
                    if (hasAlbum) {
                        detailed = detailed + album;
                        if (hasYear)
                            detailed = detailed + ", " + year;
                    } else
                    if (hasYear)
                        detailed = detailed + year;
                    title = detailed + ")";
                }
                // Shareable items carry their URI, so "Song (A)" becomes "Song (A) " followed by
                // the URI.
                if (item.isShareable()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Ringtone setting needs WRITE_EXTERNAL_STORAGE. It records the pending request, then either
     * acts at once when the permission is granted, or asks for it, first through an explanation
     * dialog when the platform says a rationale should be shown. The request code passed is the
     * request type, which onRequestPermissionsResult maps back to a sound type.
     */
    private void setRingtoneWithPermission(int requestType, int index) {
        permissionRequestType = requestType;
        pendingTrackIndex = index;
        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when the permission is held;
        // any other value means it must be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener: which is -1 for BUTTON_POSITIVE
                        // (OK) and -2 for BUTTON_NEGATIVE (Cancel). Only OK continues to the
                        // system prompt; any other answer drops the pending request.
                        switch (which) {
                            default:
                                Audio437315.this.permissionRequestType = -1;
                                Audio437315.this.pendingTrackIndex = -1;
                                break;

                            case -1:
                                ActivityCompat.requestPermissions(
                                        Audio437315.this,
                                        new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        },
                                        Audio437315.this.permissionRequestType
                                );
                                break;

                            case -2:
                                Audio437315.this.permissionRequestType = -1;
                                Audio437315.this.pendingTrackIndex = -1;
                                break;
                        }
                    }

                }
                        , new android.content.DialogInterface.OnCancelListener() {

                            // Back or a touch outside the dialog also drops the pending request.
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            else
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        requestType
                );
            // Returns with the pending fields still set, because the permission answer arrives
            // later and needs pendingTrackIndex.
            return;
        }
        // Request types are 1, 2, 3 but sound types are 1, 2, 4: alarm request 3 becomes sound
        // type 4, which getRingtoneTypeName and setRingtone expect.
        switch (requestType) {
            case 1:
                setRingtone(index, 1);
                break;

            case 2:
                setRingtone(index, 2);
                break;

            case 3:
                setRingtone(index, 4);
                break;

            default:
                break;
        }
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist-manager service to load this screen's saved JSON playlist, passing
     * maxAgeMillis as its MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.LOAD", null, this, com.bralara.lagu.malaysia.lengkap.Audio437315_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437315_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a track-info result, clears the running task and item, then posts to the handler so
     * the progress dialog is removed and dialog 2 is filled and shown on the handler's thread.
     * Artist, album and year are cleared, so those sections stay hidden in onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);
                    String listenerSummary;
                    // A null result or the TrackMetadata.empty() instance (compared by identity)
                    // gives the track title only and an empty listener summary, which hides that
                    // dialog section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        listenerSummary = "";
                    } else {
                        // With a song title the dialog title becomes the track title, a blank
                        // line, then the song title; the summary lists online/offline status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        listenerSummary = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, new Object[]{
                                        Integer.valueOf(metadata.currentListeners),
                                        Integer.valueOf(metadata.uniqueListeners)
                                }) +
                                newline +
                                getString(R.string.metadata_peak_listeners, new Object[]{
                                        Integer.valueOf(metadata.peakListeners)
                                }) +
                                newline +
                                getString(R.string.metadata_max_listeners, new Object[]{
                                        Integer.valueOf(metadata.maxListeners)
                                }) +
                                newline +
                                getString(R.string.metadata_bitrate, new Object[]{
                                        Integer.valueOf(metadata.bitrate)
                                });
                    }
                    trackInfoShoutcast = listenerSummary;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result opens at the top; onPrepareDialog scrolls to this offset
                    // after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }

            });
    }

    /**
     * True only for a non-null URI that is not the last failing stream URI; a null URI gives
     * false, so no fetch is started for it.
     */
    private boolean differsFromLastHtml(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file exists at the path the cache service gives for that name. CacheSyncTask calls
     * it for each cached entry.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Used when Settings.System.canWrite is false. It keeps the pending ringtone request and,
     * after OK, opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks the permission again and continues with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        permissionRequestType = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        Audio437315.this.permissionRequestType = -1;
                        Audio437315.this.pendingTrackIndex = -1;
                        break;

                    case -1:
                        // Any answer other than OK clears the pending request; only OK leaves it
                        // set for onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2:
                        Audio437315.this.permissionRequestType = -1;
                        Audio437315.this.pendingTrackIndex = -1;
                        break;
                }
            }

        }
                , new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        Audio437315.this.permissionRequestType = -1;
                        Audio437315.this.pendingTrackIndex = -1;
                    }

                });
    }

    // Adopts the service's playlist position and state into the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds the same playlist but not an equal copy, the new copy
                // takes the service's position. The service's index is kept if it still points at
                // the service's current item; otherwise the current item is looked up in the new
                // copy, first as an object, then by URI.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left alone: the method returns before
                    // copying the state or handing over the new playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range is not applied, so the
                    // new copy keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied even when the two playlists compare equal, so the
                // list can show the current track's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, which hands this one over as the
            // first.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing; the shared toast is created once with empty text and
     * then retexted.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Color -1 means "take the text color of the toolbar_theme style"; any other value is used
     * directly. toolbarTint is then derived as the inactive variant of primaryColor, or equals
     * primaryColor when the theme attribute is absent. Transport controls and time/title labels
     * get primaryColor, and the shuffle and repeat indicators get the dimmer tint.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
        } else {
            primaryColor = color;
        }
        toolbarTint = primaryColor;
        int tintThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tintThemeResId != 0)
            toolbarTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, tintThemeResId), primaryColor);
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null)
            titleLabel.setTextColor(primaryColor);
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null)
            currentTimeLabel.setTextColor(primaryColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        // The indicators start in their "off" tint; updateShuffleIcon and updateRepeatIcon switch
        // them to primaryColor when their mode is on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null)
            totalTimeLabel.setTextColor(primaryColor);
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (4) by starting SetRingtoneService
     * with the item, the playlist folder and the type. Refuses with a toast when external storage
     * is not mounted, no playlist or item exists, the track is a live stream, or a ringtone is
     * asked on a device without telephony.
     */
    private void setRingtone(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // The message names the sound type, so soundType must be 1, 2 or 4 here, or
                    // getRingtoneTypeName throws.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                                getRingtoneTypeName(soundType)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead on such devices.
                    if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    getRingtoneTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up once and cached; a layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Plays the track at index. The local current index moves first, and the item is read through
     * the list adapter, so index must be a valid adapter position and recyclerView must exist. The
     * playlist goes to the service with auto-play off, then a play action with TRACK_INDEX starts
     * the service.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title label makes refreshPlaybackUi treat the title as unset and
            // take the new text from the service.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind; onServiceConnected then
            // refreshes the UI, so no refresh is done here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1, 2 or 4 to the localized name of that sound; any other value, including
     * alarm request type 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());

            case 1:
                nameResId = R.string.ringtone;
                break;

            case 2:
                nameResId = R.string.notification_sound;
                break;

            case 4:
                nameResId = R.string.alarm_sound;
                break;
        }
        return getString(nameResId);
    }

    /**
     * statusText is updated even when the label is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from resources through the manager service. The expander carries the
     * storage key, the stored shuffle/repeat modes and this class's name as the playlist id, and
     * is placed in the manager's static slot. The resource array ids ride as extras, and the
     * manager saves the result to the JSON file after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437315_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio437315/playlist_862328_245788_437315";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio437315_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437315_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437315_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437315_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437315_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437315_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the playlist into the existing one. It scrolls to the row saved as "listIndex" in the
     * activity's private preferences, then handles any pending auto-play once a service is bound.
     * A missing recyclerView makes it do nothing.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437315));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or if it is paused on a
            // different playlist. This keeps a track that is playing or paused on this list from
            // being restarted. autoPlayTrack is consumed even when nothing is played.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
                    playTrack(0);
            } else {
                // With no auto-play request the method ends here, leaving autoPlayFirst untouched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * App-wide preferences file holding PLAYLIST_MODE and REPEAT_MODE; distinct from
     * getPreferences(0), the activity-private file used for list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback chain
     * (playlist, then service, then OFF) runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Same scheme for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Stores the first fully visible row (-1, meaning none, becomes 0), and when a playlist exists
     * its playback state name and current index. commit writes synchronously, so the values are on
     * disk before onPause returns. Nothing is written before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when a service is bound and isSamePlaylist says its playlist is this screen's.
     * Most UI updates and broadcasts are gated on it, so playback started from another screen is
     * not shown here.
     */
    private boolean isPlaybackActive() {
        if (audioService == null || playlist == null)
            return false;
        else
            return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    /**
     * getPhoneType returns PHONE_TYPE_NONE (0) on devices without telephony. A missing
     * TelephonyManager is counted as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        boolean hasService;
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0)
            hasService = true;
        else
            hasService = false;
        return hasService;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in refreshProgress for onCreateOptionsMenu to honour once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean deferred = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        }
        refreshProgress = deferred;
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // The time label is reset through the setter so it is looked up if not cached.
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the deferred request as well, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshProgress = false;
    }

    /**
     * Brings all playback controls in line with the service. The seek bar is looked up again on
     * every call and its absence ends the method. Without a bound service playing this playlist
     * the controls show an idle state; otherwise the bar is enabled, scaled to the duration and
     * set to the position.
     */
    private void refreshPlaybackUi() {
        String timeText;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // Idle state: bar disabled at 0, play button shown, both times "0:00", title set to
        // no_track, blinking started and list rows redrawn.
        if (audioService == null || !isPlaybackActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when the label is not cached or still shows
            // nothing or no_track, so a title set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            int duration;
            // A position or duration of -1 from the service is shown as "0:00" rather than
            // formatted.
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            duration = audioService.getDuration();
            if (duration != -1)
                timeText = TimeFormatter.format(duration);
            else
                timeText = "0:00";
            setTotalTimeText(timeText);
            // Starts the once-per-second progress loop; it reschedules itself while the service
            // keeps playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on each refresh. Only user drags matter: the service seeks only
        // when it plays this playlist, but the label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaybackActive())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public final void onStartTrackingTouch(SeekBar seekbar) {
            }

            public final void onStopTrackingTouch(SeekBar seekbar) {
            }

        });
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write the JSON file;
     * completion arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.SAVE", null, this, com.bralara.lagu.malaysia.lengkap.Audio437315_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437315_playlist.json");
        Audio437315_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Needs the current-time label to be cached already; it is made visible at once so blinking
     * starts from the shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * Play and pause buttons are exclusive: pause shows (play GONE, 8) only when the service is
     * playing and holds this screen's playlist, so another screen's playback still shows play
     * here.
     */
    private void updatePlayPauseVisibility(boolean servicePlaying) {
        boolean playing = servicePlaying && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
            return;
        }

    }

    /**
     * SHUFFLE keeps the drawable and tints it primaryColor to mark it on; SEQUENTIAL and any other
     * mode reset the drawable and use the dimmer toolbarTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            switch (mode) {
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, stores it as
     * PLAYLIST_MODE and optionally shows a toast. Turning shuffle on reshuffles the local list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports a different order, so a list whose order already matches the local one is
            // not shuffled again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted primaryColor as
     * "on", while OFF and any other mode use the dimmer toolbarTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            switch (mode) {
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, the icon and the REPEAT_MODE
     * preference, so every holder agrees.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the which argument; back or
     * a touch outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    protected String getActivityTitleForAnalytics() {
        return (new StringBuilder()).append(getString(R.string.Audio437315_activity_title)).toString();
    }

    protected String getActivityTypeForAnalytics() {
        return (new StringBuilder()).append("Audio").toString();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, read from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. The permission is checked again
     * instead of trusting resultCode; if granted and a request is pending it continues to the
     * storage-permission step, otherwise the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(permissionRequestType, pendingTrackIndex);
            } else {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the music-control buttons. Playback commands go to the service as start intents; the
     * resulting state changes come back as broadcasts to AudioServiceReceiver.
     */
    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex;
                        if (playlist != null)
                            trackIndex = playlist.getCurrentIndex();
                        else
                            trackIndex = 0;
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;

                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;

                // When the service plays this list the command goes to it; otherwise only the
                // local selection moves and the rows are redrawn, with nothing played.
                case R.id.prev:
                    if (isPlaybackActive())
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaybackActive())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, with a toast
                    // naming the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        default:
                            break;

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

    /**
     * The item id carries the playlist index; -1 means the item was not built by this screen's
     * context menu and goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info: stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // fetch that fills dialog 2.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    track.type.isLiveStream();
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // Group ids encode the action and the item id is the playlist index. Groups 1 to 4 are the
        // ringtone, notification, alarm and share entries added in onCreateItemContextMenu. Group 6 is
        // track info. Groups 11 to 19 are cache and playback actions.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // When writing system settings is not allowed yet, the settings screen comes
                    // first; the storage permission step follows in either case.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                return true;

            case 4:
                // Shares one track's text; with no usable text the app name fills the listening_to
                // string.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem track = playlist.getItem(index);
                        if (track == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String nowPlaying = buildNowPlayingText(track);
                            String shareText;
                            if (nowPlaying.length() == 0)
                                shareText = getString(R.string.listening_to, new Object[]{
                                        AppNameResolver.getAppName(this, themeColor)
                                });
                            else
                                shareText = nowPlaying;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            case 11:
                // Download, then play. Only cacheable tracks that are not live streams qualify.
                // The play PendingIntent carries the track index, title, playlist id, the manager
                // prefix and a pending load of this screen's JSON file, and the cache service
                // receives it to fire after the download.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437315_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                        Intent loadIntent = Audio437315_PlaylistManager.createLoadIntent(this, "Audio437315_playlist.json");
                        // The load intent and the play intent each get their own request code from
                        // IdGenerator.next(). PendingIntents whose intents match and whose
                        // request codes are equal are treated as one, and flag 0 keeps the first
                        // one's extras. Distinct codes stop one track's play request from reusing
                        // another track's TRACK_INDEX or TITLE.
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means the play request could not be prepared, so
                        // nothing is downloaded.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // Download only, without auto-play; same cacheable, non-live-stream rule as above.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", track.uri);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; without it the selection is silently
                // consumed.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause applies only when this index is the current track of the playlist the
                // service holds; for any other row it does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 18:
                // Rewind. For the track the service is on, it seeks to 0 and resets the cached
                // progress; for other rows it only resets the stored progress, and that needs the
                // cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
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

            case 19:
                // Deletes the cached copy through the bound service, or through a DELETE service
                // intent when unbound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires buttons, restores saved state, reads the auto-play extra, then
     * obtains a playlist, either by asking the manager to load it or by building it from
     * resources. Service binding waits for onStart, so here the adapter can show the list but
     * cannot yet auto-play.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean fetchPending = false;
        setToolbarTitle(R.string.Audio437315_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout's root keeps the id given in its own
            // layout.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(8);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout must contain this view; later code uses recyclerView without checking for
        // null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = AppNameResolver.resolveId(this);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was under way; it stops the one-day max age from
            // being used below.
            if (trackInfoItem != null)
                fetchPending = true;
            else
                fetchPending = false;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        boolean loading = com.bralara.lagu.malaysia.lengkap.Audio437315_PlaylistManager.isLoading(this);
        long maxAgeMillis = 0L;
        // A load already running from an earlier instance is not restarted; its result still
        // reaches this instance through the playlist broadcast.
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437315_track_types, R.array.Audio437315_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0x5265c00 is 86,400,000 ms, one day. While a track-info dialog or fetch is being
                // restored, 0 is passed instead.
                if (!showingTrackInfo && !fetchPending)
                    maxAgeMillis = 0x5265c00L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A plain playlist is built synchronously from the four resource arrays with the
                // stored modes, and the adapter is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio437315/playlist_862328_245788_437315";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio437315_track_files, R.array.Audio437315_track_titles, R.array.Audio437315_track_descriptions, R.array.Audio437315_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation playlistExpandable and needRefresh come from the saved state, so
            // only a fresh start recomputes them.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio437315_track_types, R.array.Audio437315_track_files);
            if (com.bralara.lagu.malaysia.lengkap.Audio437315_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyToolbarTheme(-1);
    }

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info view is inflated once per dialog instance and kept for onPrepareDialog. OK
            // and cancel both clear showingTrackInfo so the dialog is not restored after rotation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                }
                ).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }
                ).create();

            case 3:
                // Indeterminate progress dialog shown while track info is fetched. Cancelling it
                // cancels the task and removes the dialog, so the next showDialog(3) builds a
                // fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar rather than the overflow menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                shareItem.setShowAsAction(2);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; an animation requested before the
        // menu was built starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled so its result does not reach a destroyed screen. The service was
     * already unbound in onStop; here its reference is dropped and the blink timer stopped.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            default:
                break;

            // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the new list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat submenu acts only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatOff, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatAll, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatOne, null);
                    handled = true;
                }
                break;

            // The shuffle menu entries leave handled false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleOn, null);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleOff, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text comes from the service's current title when it has a track. Otherwise it
            // comes from the playlist's current item, and as a last resort from AppNameResolver.
            case R.id.share:
                String nowPlaying = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                } else {
                    String serviceText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; a shareable current item
                    // still adds its URI.
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, new Object[]{
                                serviceText
                        });
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                String shareText;
                if (nowPlaying.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[]{
                            AppNameResolver.getAppName(this, themeColor)
                    });
                else
                    shareText = nowPlaying;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    protected void onPause() {
        super.onPause();
        // List position and player state are saved each time the screen leaves the foreground.
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Dialog 2: each of the title, artist, album, year, listener summary and description sections
     * is filled or hidden (GONE, 8) with its heading and divider, depending on whether its text is
     * empty. Dialog 3: starts the fetch that will replace the progress dialog with dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the dialog is not meant to show or its view was not inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(0);
                if (artistLine != null)
                    artistLine.setVisibility(0);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(0);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(8);
                if (artistLine != null)
                    artistLine.setVisibility(8);
                if (artistText != null)
                    artistText.setVisibility(8);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(0);
                if (albumLine != null)
                    albumLine.setVisibility(0);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(8);
                if (albumLine != null)
                    albumLine.setVisibility(8);
                if (albumText != null)
                    albumText.setVisibility(8);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(0);
                if (yearLine != null)
                    yearLine.setVisibility(0);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(0);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(8);
                if (yearLine != null)
                    yearLine.setVisibility(8);
                if (yearText != null)
                    yearText.setVisibility(8);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(0);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(0);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(8);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(8);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(8);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(0);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(0);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {

                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(8);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(8);
                if (descriptionText != null)
                    descriptionText.setVisibility(8);
            }
            return;
        }
        if (id != 3)
            return;
        final AudioItem track = trackInfoItem;
        if (track != null) {
            // Live streams get metadata from the stream URI, unless this URI failed before; then
            // the dialog opens at once with empty metadata.
            if (track.type.isLiveStream()) {
                if (differsFromLastHtml(track.uri)) {
                    trackInfoItem = track;
                    // The listener also records a failing stream in lastBadHtml.
                    MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio437315_MetadataListener(this, track));
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{
                            track.uri
                    });
                    return;
                }
                showTrackInfo(track, TrackMetadata.empty());
                return;
            }
            trackInfoItem = track;
            final TrackInfoCallback listener = new Audio437315_TrackInfoListener(this, track);
            // Bundled asset tracks are read through an asset file descriptor, at "folder/uri" when
            // the playlist has a non-empty folder, else at the bare uri.
            if (track.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                    String uri = track.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    String assetPath;
                    if (folder != null && !"".equals(folder))
                        assetPath = (new StringBuilder()).append(folder).append("/").append(uri).toString();
                    else
                        assetPath = uri;
                    assetTask.execute(new AssetFileDescriptor[]{
                            getAssets().openFd(assetPath)
                    });
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (handler != null)
                        handler.post(new Runnable() {

                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio437315.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        });
                    return;
                }
            }
            // Any other track is inspected from its URI by StreamInfoTask.
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{
                    track.uri
            });
            return;
        }
        // No item to fetch: the progress dialog is removed and an error shown, posted so it runs
        // after the current showDialog call.
        if (handler != null)
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);
                    Toast.makeText(Audio437315.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            });
    }

    /**
     * Check marks follow the stored modes: SEQUENTIAL ticks "off", any other shuffle mode ticks
     * "on"; an unknown repeat mode ticks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;
                else
                    checkedId = R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type set in setRingtoneWithPermission; grantResults[0] of 0
     * is PERMISSION_GRANTED. An empty grantResults, from an interrupted request, does nothing. The
     * pending request is cleared afterwards for every request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. Manager status EXPANDED expands again, SAVED
        // reloads with the one-day max age, and any other status leaves the list as is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio437315_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when non-null, so after restore a null item means no fetch was pending.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding alone creates the service through BIND_AUTO_CREATE; playback itself is started
        // through startService in playTrack and onClick.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, com.bralara.lagu.malaysia.lengkap.AudioService.class);
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start, guarded by its null field, and onStop
        // unregisters it and nulls the field again.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Shows the idle state until onServiceConnected supplies the service and refreshes again.
        refreshPlaybackUi();
    }

    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back when the screen stops, unless the manager is
        // already saving.
        if (playlistExpandable && !com.bralara.lagu.malaysia.lengkap.Audio437315_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached title label and seek bar stops the progress loop, which returns on a
        // null bar, and makes the next refresh take the title from the service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the text color is then applied, and
     * -1 there falls back to the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder exposes the service through its serviceRef reference. After a refresh, the
        // playlists are reconciled: a non-empty service list that is the same playlist replaces
        // the local one, so both share one object; an empty or missing service list receives the
        // local one; another screen's list is left alone.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                // A paused track keeps its time label steady.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                    blinkTimer.stop();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play runs here when the playlist was already in place before the
                // service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        public void onReceive(Context context, Intent intent) {
        }

    }
    /**
     * Reconciles the cache service's records with the files on disk and with the player's state,
     * off the UI thread. It returns TRUE when any record changed, and onPostExecute then redraws
     * the rows. Each loop checks isCancelled so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio437315 activity;

        protected final Object doInBackground(Object params[]) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CachePreferences.isCacheEnabled();
                boolean isAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another screen's playlist the empty item is used, so no row counts as
                    // current.
                    AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // An entry marked downloaded loses the mark when caching is off or its
                            // file is gone.
                            if (cacheItem.downloaded) {
                                if (!(isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only with auto-download on, and only
                            // for cacheable tracks that are not live streams.
                            if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's row takes STREAMING, PLAYING or PAUSED from the
                        // service; in any other service state it is left unchanged.
                        if (matchesPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound player only the file and cache-flag checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri))
                            continue;
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                activity.audioCacheService.setItemFlag(uri, true);
                            else
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask() {

        }

    }
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Binding also points the cache service at the shared "audio_cache.dat" file and passes
        // this screen's "Audio437315_cache.dat" to mergeAndDelete.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio437315_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }

    };
    /**
     * Runs once per second while the service plays: moves the bar, updates the time label and
     * reschedules itself. It stops on a missing service, a missing bar (nulled in onStop) or a
     * player that is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int position = audioService.getPosition();
            String timeText;
            // A position of -1 shows "0:00" instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }

    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;

        }

        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise a generic header is used.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
        {

            menu.setHeaderTitle(R.string.audio_context_menu_title);

        }

        // The ringtone entry appears only on devices with telephony, matching the check in
        // setRingtone.
        if (ringtoneMenuEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

    }
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every player broadcast is ignored while the service holds another screen's playlist.
         * State changes update the buttons, seek bar and title, then redraw the rows so per-row
         * states match.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf takes the enum name sent as the STATE extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        startBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is cleared unless it already shows no_track, and the time
                    // starts blinking at "0:00".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // A full refresh rescales the bar to the new track and restarts the progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        startBlinking();
                        break;

                    // Paused: play button shown and the time label held steady.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Seek position from the service; the bar and label move only when the bar is cached.
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a non-placeholder title is blanked
                // instead, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR puts its message in the title label when
            // one is given.
            if (!"com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }

        public SetRingtoneReceiver() {
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies results from the playlist-manager service. A loaded or expanded playlist
         * replaces the local one, keeps the stored shuffle and repeat modes, is synced with the
         * service and shown. NOT_LOADED triggers an expansion from resources.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: the service may take the new
                // list only when it has none or holds this screen's old list. A list from another
                // screen is not displaced.
                boolean setAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    setAudioService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio437315_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences win over whatever modes were saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back so the file carries the current modes.
                    savePlaylist();
                    if (setAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // After the refresh, a paused track on this list keeps its time label steady.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        stopBlinking();
                }
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            // Same steps as a load, without saving again, since the expand request already asked
            // the manager to save; the refresh animation ends here.
            if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    setAudioService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio437315_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (setAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING changes the screen, by ending the refresh animation;
                    // loading and saving errors leave it as is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

}
