/*
 * Lists audio tracks in a RecyclerView under a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback by sending intents to a bound AudioService.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop releases all of them, so service-dependent code must tolerate a null or stale
 * service. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by Audio437392_PlaylistManager, whose broadcasts replace the playlist field and push
 * it into the service. Shuffle and repeat choices are stored in shared preferences and copied into
 * both the local and the service playlist. A per-track context menu offers track info, setting a
 * track as ringtone, notification or alarm sound after permission checks, sharing, and cache
 * downloads.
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
 * Receives row taps and row context-menu requests from PlaylistAdapter through onItemClick and
 * onCreateItemContextMenu, and button taps from the inflated music controls through onClick.
 */
public class Audio437392 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to for the "material" style.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver and the share actions pass
     * it back to AppNameResolver to get the app name used when there is no track text.
     */
    int themeIndex = -1;

    private int toolbarColor;

    /**
     * Holds the ringtone action code (1 ringtone, 2 notification, 3 alarm) across the asynchronous
     * permission dialog and the system settings screen; -1 means nothing is pending, and every
     * deny, cancel or finished result resets it together with pendingTrackIndex.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * volatile, so a value written on another thread is seen by isNewUrl on the UI thread; a
     * live-stream item whose URI equals it skips the metadata fetch, and the value is saved and
     * restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * The track-info task now running, if any; the progress dialog's cancel listener and onDestroy
     * cancel it, and the completion paths set it back to null.
     */
    TrackInfoTask currentTask;
    private Toast toast = null;
    /**
     * Both start as the same translucent white and are recomputed by applyThemeColors; activeColor
     * tints enabled controls and inactiveColor tints shuffle and repeat when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set before bindService so onStart does not bind twice while a connection
     * is still pending; onStop clears both flags only when the connection actually completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Request to start track 0 once a playlist and the service are both ready; onCreate clears it,
     * and onServiceConnected and refreshAdapter consume and clear it.
     */
    private boolean autoPlayPending;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the track list goes through Audio437392_PlaylistManager rather than being built
     * directly; kept in the instance state so a recreated activity does not restart loading.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu applies it once the refresh item is available.
     */
    private boolean progressPending;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity, so it posts to the main thread; the track-info callbacks use it
     * to touch dialogs and fields from background task results.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The track-info dialog (id 2) reads these fields in onPrepareDialog; they are filled before
     * showDialog(2) and saved in the instance state so the dialog shows the same content after
     * recreation.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); onPrepareDialog starts
     * the fetch for it, and a null value makes that dialog close itself.
     */
    AudioItem pendingItem;

    /**
     * Last text passed to setTrackTitle; refreshPlaybackUi only generates a new title when this is
     * null or equals the no_track string.
     */
    private String statusText;
    /**
     * Views are looked up lazily and cached; playTrack and onStop reset trackTitleView to null,
     * which both forces a fresh lookup and makes refreshPlaybackUi generate the title again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int lastRotation = -1;

    private AudioService audioService;
    /**
     * Adopts the bound AudioService, brings the controls up to date and reconciles the playlist
     * held by the service with the local one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; its serviceRef.get() result may be
            // null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so at this point it shows whatever
            // the service already holds.
            refreshPlaybackUi();

            // If this playlist is the service's and playback is paused, the current-time label
            // resumes blinking, as it does after a Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // An empty service receives the local playlist without autoplay; if the service
                // already holds the same playlist, the activity switches to the service's instance
                // so current index and state match, and the adapter is pointed at it. A different
                // playlist in the service is left untouched.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null)
                        ((PlaylistAdapter)listAdapter).setPlaylist(playlist);
                }

                // A track index from the launching intent takes precedence over a generic autoplay
                // request; both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from the stored preferences, since the default mode icons may
            // not match what was last chosen.
            Playlist.ShuffleMode sm = getPlaybackMode();
            updatePlaybackModeIcon(sm);
            Playlist.RepeatMode rm = getRepeatMode();
            updateRepeatIcon(rm);
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private CacheServiceHolder cacheSession;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService; on connect it selects the shared cache data file and passes
     * the activity-specific file to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio437392_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also drops cacheSession; audioCacheService itself is cleared only by onStop.
            cacheBound = false;
            cacheSession = null;
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the "AutoPlayTrack" intent extra on first creation; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text as title, then "(album, artist, year)" with only the non-empty parts, then
     * the URI when the item is shareable, and wraps the result in the listening_to string. For
     * title "Song", no album, artist "A", year "1999" and a shareable URI u, the text is "Song (A,
     * 1999) u" formatted into listening_to.
     */
    private String describeItem(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                s = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty; the first present part is written without a leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";

                    if (hasAlbum) {
                        s += album;
                        if (hasArtist)
                            s += ", " + artist;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasYear)
                        s += year;

                    s += ")";
                }

                if(item.isShareable()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            }
            else {
                // With no title, the URI alone is used, whether or not the item is shareable; a
                // null item or an empty URI leaves the inner text empty.
                String url = item.uri;

                if (url != null && url.length() > 0)
                    s = item.uri;
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Last step before a ringtone action: with WRITE_EXTERNAL_STORAGE already granted it acts at
     * once, otherwise it asks for the permission using requestId as the request code so
     * onRequestPermissionsResult can map the answer back to the action.
     */
    private void requestStoragePermission(int requestId, int trackIndex) {
        pendingPermissionCode = requestId;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, a confirm dialog explains first and only
            // the OK button triggers the system request; any other button or cancel drops the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio437392.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
        }
        else {
            // Codes 1, 2 and 3 match the context-menu groups and the request codes handled in
            // onRequestPermissionsResult; any other code does nothing but still clears the pending
            // state.
            switch (requestId) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; the result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        startService(new Intent("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.action.LOAD", null, this,
                Audio437392_PlaylistManager.class)
                .putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437392_playlist.json")
                .putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * Applies the shuffle mode to the local playlist, to the service's playlist and to the shuffle
     * icon, stores it under PLAYLIST_MODE, and shows message when it is non-empty.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = null;

        if (audioService != null)
            p = audioService.getPlaylist();

        if (p != null) {
            p.shuffleMode = mode;

            // The service playlist is reshuffled only when it does not already have the local
            // playlist's order, so when both are one instance that has just been shuffled above it
            // is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist))
                    p.shuffle();
            }
        }

        updatePlaybackModeIcon(mode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaybackMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE gets the active tint and SEQUENTIAL or any other mode the inactive tint; nothing
     * happens when the controls stub did not inflate the button.
     */
    private void updatePlaybackModeIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (btn == null)
            return;

        int color;

        switch (mode) {
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ALL_TRACKS the plain icon in the
     * active tint, and ONE_TRACK the repeat-one icon in the active tint; the final setColorFilter
     * sets the tint that remains.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv == null)
            return;

        int color = 0;

        switch (mode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Mirrors setPlaybackMode for repeat: updates the service, the local playlist and the icon,
     * stores REPEAT_MODE, and shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument;
     * dismissing with back or outside touch calls only cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Reuses a single Toast so a quick run of messages replaces the visible text instead of
     * queuing several toasts.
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
     * Exactly one of play and pause is visible: pause shows only when isStarting is true and this
     * playlist is the one the service holds.
     */
    private void updatePlayPauseButtons(boolean isStarting) {
        if (isStarting && isCurrentPlaylistPlaying())
            isStarting = true;
        else
            isStarting = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (isStarting)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isStarting)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URL or one equal to lastBadUrl; for example, after a failed fetch for URL u
     * sets lastBadUrl to u, isNewUrl(u) is false and onPrepareDialog shows empty metadata instead
     * of fetching.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult resumes the pending ringtone action from there if the permission is then
     * granted.
     */
    private void requestWriteSettingsPermission(final int requestId, final int trackIndex) {
        pendingPermissionCode = requestId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * -1 asks for a colour derived from the toolbar theme; if that theme attribute is missing,
     * activeColor keeps its previous value. inactiveColor is then derived from activeColor through
     * the toolbar theme, or equals it when there is no theme.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // Without a swatch colour, derive one from the toolbar theme.

            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                int theme = ThemeUtils.getThemeStyle(this, resId);
                swatchColor = ThemeUtils.getTextColor(theme);
                activeColor = swatchColor;
            }
        }
        else
            activeColor = swatchColor;

        inactiveColor = activeColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, resId), activeColor);

        // Transport buttons, title and both time labels get the active tint, while shuffle and
        // repeat get the inactive tint here whatever their mode, until updatePlaybackModeIcon or
        // updateRepeatIcon next runs.
        ImageView iv = (ImageView)findViewById(R.id.play);

        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);

        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView)findViewById(R.id.prev);

        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.next);

        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);

        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Runs checks in order and stops with a long toast at the first failure: external storage
     * mounted, playlist present, valid index with an item, not a live stream, and telephony
     * present when the type is ringtone. It then passes the item, the playlist folder and the type
     * to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            else
                item = null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only TYPE_RINGTONE depends on telephony; notification and alarm sounds are
                // allowed on devices without a phone.
                if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages; any other type
     * throws IllegalArgumentException, and the calls in this class only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Marks index as current in the local playlist, then, when the adapter yields an item and the
     * service is known, gives the service this playlist and starts playback of index. With no
     * adapter item or no service, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem) ((PlaylistAdapter)adapter).getItem(index);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi generate the title
            // for the new track instead of keeping the old one.
            trackTitleView = null;

            // If the connection is not up yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Play sends the service's play action for the local current index with player type 0; pause
     * and stop send their actions only when a service is known.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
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

            // When this playlist is the service's, previous and next go to the service, whose
            // isCurrentPlaylistPlaying check also guarantees audioService is non-null; otherwise
            // only the local current index moves and the list is redrawn.
            case R.id.prev:
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each menu item's id is the track index and its group id selects the action, matching the
     * entries made in onCreateItemContextMenu; except for id -1 and unknown groups, every path
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingItem = ai;
                        showDialog(3);
                    }
                }

                break;

            case 14:
            case 15:
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            // The write-settings permission is checked first and the storage permission second, so
            // the chain is settings screen, then storage request, then setAsRingtone.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);

                    return true;
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);

                    return true;
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);

                    return true;
                }

                break;

            // Pause and stop act only when the service plays this playlist and index is its
            // current track; otherwise the case falls through to the final return true without
            // sending anything.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }

                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }

                break;

           // Shares describeItem text for the chosen track through ACTION_SEND, or toasts when the
           // playlist or item is missing.
           case 4:
                if (shareContextEnabled) {
                    Intent intent = null;
                    int errorResId = 0;

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);

                        if (ai != null) {
                            String text = describeItem(ai);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            errorResId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errorResId = R.string.error_no_playlist;

                    if (intent != null)
                        startActivity(intent);
                    else if (errorResId != 0)
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();

                    return true;
                }

                break;

            // Resets saved progress for the track: for the service's current track it also seeks
            // playback to 0; for any other track only the cached progress is cleared, which needs
            // the cache service. The list is redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);

                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset) {
                        final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Queues a download without autoplay for cacheable, non-live items, through the bound
            // cache service or, when not bound, by starting it with a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(ai.uri);
                        else
                            startService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", ai.uri)
                                    .putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false));

                        return true;
                    }
                }

                break;

            // Downloads the track and plays it afterwards: the play intent, with index, playlist
            // id, manager prefix, title and a nested PendingIntent that reloads the saved
            // playlist, is wrapped in a PendingIntent handed to the cache service to fire later.
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse one another.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String playTitle = ai.title;
                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this,
                                AudioService.class)
                                .putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index)
                                .putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                        if (p != null)
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", p.id);

                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio437392_PlaylistManager.getActionPrefix());

                        if (playTitle != null && !playTitle.isEmpty())
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", playTitle);

                        Intent i = Audio437392_PlaylistManager.newLoadIntent(this, "Audio437392_playlist.json");

                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), i, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.download(ai.uri, false, true, pendingIntent);
                            else
                                startService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class)
                                        .putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", ai.uri)
                                        .putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true)
                                        .putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingIntent));

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;
                    }
                }

                break;

            // Cancelling a download needs the bound cache service; without it the case does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }

                break;

            // Deletes the cached file through the bound service or, when not bound, by starting
            // the cache service with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(ai.uri);
                        else
                            startService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", ai.uri));

                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request 50 is the write-settings screen; if writing is now allowed and an action is pending,
     * the chain continues into the storage permission step, otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the music controls, wires their buttons, sets up the list, restores saved state and
     * then picks how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ViewStub stub;
        setToolbarTitle(R.string.Audio437392_activity_title);

        stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its layout.
            stub.setInflatedId(-1);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton pb = (ImageButton)findViewById(R.id.prev);

        if (pb != null)
            pb.setOnClickListener(this);

        ImageButton nb = (ImageButton)findViewById(R.id.next);

        if (nb != null)
            nb.setOnClickListener(this);

        ImageButton sb = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (sb != null)
            sb.setOnClickListener(this);

        ImageButton rb = (ImageButton)findViewById(R.id.indicator_repeat);

        if (rb != null)
            rb.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = AppNameResolver.resolveId(this);

        // hasBundle is reused to mean that a track-info fetch was in progress; together with
        // showingTrackInfo it makes loadPlaylist use a max age of 0 instead of one day.
        boolean hasBundle = savedInstanceState != null;

        if (hasBundle) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            hasBundle = pendingItem != null;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Intent extras are read only on first creation, so a rotation does not start the autoplay
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is made; its result
        // arrives by broadcast to the receiver registered in onStart.
        if (!Audio437392_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437392_track_types, R.array.Audio437392_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || hasBundle ? 0 : 86400000L);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the stored shuffle and repeat modes and the class name as playlist id, then
                // shown.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.storageKey = "Audio437392/playlist_862328_245788_437392";
                Playlist.PlaylistExpander fromResources = pe.fromResources(this, R.array.Audio437392_track_files,
                        R.array.Audio437392_track_titles, R.array.Audio437392_track_descriptions,
                        R.array.Audio437392_track_types);
                fromResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                fromResources.shuffleMode = getPlaybackMode();
                fromResources.repeatMode = getRepeatMode();
                fromResources.playlistId = getClass().getName();
                playlist = fromResources.build();
                refreshAdapter();
            }
        }
        else {
            // After recreation playlistExpandable and needRefresh were already restored from the
            // bundle, so they are only computed on first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio437392_track_types,
                        R.array.Audio437392_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio437392_PlaylistManager.isExpanding(this))
                updateRefreshIcon();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded once here; the last step tints the controls with the -1
        // sentinel until onToolbarSwatchReady supplies a real colour.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Id 3 is an indeterminate progress dialog shown while track info is fetched; id 2 is the
     * track-info dialog, whose view is inflated once here and whose content is filled in
     * onPrepareDialog each time it is shown.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog so the next showDialog(3) creates it again.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                return builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        }

        return super.onCreateDialog(id);
    }

    /**
     * Puts share in the action bar when enabled and keeps the refresh item only when needRefresh;
     * refreshMenuItem is kept so updateRefreshIcon can show the spinner, and a spinner requested
     * earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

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
        else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                updateRefreshIcon();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and stops the blink; the service reference is dropped here, while
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Shuffle submenu items, and repeat items when there is no playlist, also go to super by
     * leaving recognized false; everything else handled here returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean recognized = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            // Saves the scroll position before starting a new expansion, which replaces the
            // adapter's playlist when it finishes.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            // Prefers the service's now-playing text unless it equals the no_track string, plus
            // the URI when shareable; without a track it describes the local current item, and
            // with no text at all it shares the app name.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem ai = audioService.getCurrentItem();

                    if (ai != null && ai.isShareable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeItem(playlist.getCurrentItem());

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                recognized = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                recognized = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    recognized = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    recognized = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    recognized = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                break;

            default:
                recognized = false;
                break;
        }

        if (!recognized) {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        else
            return true;

        return false;
    }

    /**
     * Saves the list position and playback details each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For id 2 fills the info view, showing each optional field's heading, line and text only when
     * its value is non-empty; for id 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));

                    View row = trackInfoView.findViewById(R.id.artist_heading);
                    View v = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);

                        if (v != null)
                            v.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (row != null)
                            row.setVisibility(View.GONE);

                        if (v != null)
                            v.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    row = trackInfoView.findViewById(R.id.album_heading);
                    v = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);

                        if (v != null)
                            v.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (row != null)
                            row.setVisibility(View.GONE);

                        if (v != null)
                            v.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    row = trackInfoView.findViewById(R.id.year_heading);
                    v = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);

                        if (v != null)
                            v.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (row != null)
                            row.setVisibility(View.GONE);

                        if (v != null)
                            v.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    row = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);

                        if (v != null)
                            v.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (row != null)
                            row.setVisibility(View.GONE);

                        if (v != null)
                            v.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    row = trackInfoView.findViewById(R.id.description_heading);
                    v = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (row != null)
                            row.setVisibility(View.VISIBLE);

                        if (v != null)
                            v.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description is laid out;
                                // before layout the ScrollView has no content height to scroll
                                // into.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (row != null)
                            row.setVisibility(View.GONE);

                        if (v != null)
                            v.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                final AudioItem ai = pendingItem;

                // With no pending item, as after a recreation without a fetch in progress, the
                // dialog is removed on the next message-loop pass rather than from inside the
                // prepare call.
                if (ai == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    break;
                }

                // Live streams fetch server metadata unless their URL was marked bad, in which
                // case empty metadata is shown straight away.
                if (ai.type.isLiveStream()) {
                    if (isNewUrl(ai.uri)) {
                        pendingItem = ai;

                        // A failed fetch marks the URL as bad in Audio437392_MetadataListener, so the next
                        // request for it skips the network.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio437392_MetadataListener(this, ai));

                        currentTask = task;
                        task.execute(new String[]{ai.uri});
                    }
                    else
                        showTrackInfo(ai, TrackMetadata.empty());
                }
                else {
                    pendingItem = ai;

                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            currentTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // The title falls back to the item's title when the tags
                                        // or the tag title are null; the other fields come from
                                        // the tags whenever tags exist, even if null. With tags
                                        // null, all four come from the item.
                                        trackInfoTitle = ((tags != null) && (tags.title != null)) ? tags.title : ai.title;
                                        trackInfoAlbum = (tags != null) ? tags.album : ai.album;
                                        trackInfoArtist = (tags != null) ? tags.artist : ai.artist;
                                        trackInfoYear = (tags != null) ? tags.year : ai.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ai.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (ai.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        currentTask = task;

                        try {
                            String filename = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Assets sit under the playlist folder when one is set, for example
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;

                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onTrackInfo(null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);

                        currentTask = task;
                        task.execute(new String[]{ai.uri});
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.ShuffleMode sm = getPlaybackMode();
                int id = R.id.shuffle_mode_off;

                if (sm != Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_on;

                item = sub.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (rm) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = sub.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and act on pendingTrackIndex when
     * granted; the pending state is cleared after every result, including other codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back to the activity refreshes ads and resumes from the
     * manager's state: EXPANDED runs a new expansion and SAVED reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio437392_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll offset is read live from the dialog only when it is showing;
     * otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start and registers each receiver only if it is not already
     * registered, then refreshes the controls, which show the no-track state until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this,
                    AudioService.class)
                    .putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Receives the loaded, not-loaded, saved, expanded and error results of the playlist
        // manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist only when the manager is not already saving or expanding, then
     * unbinds, unregisters receivers and drops cached views, so onStart must redo all of it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio437392_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private MenuItem refreshMenuItem;

    /**
     * If the menu has not been created yet, the request is remembered in progressPending for
     * onCreateOptionsMenu.
     */
    private void updateRefreshIcon() {
        if (refreshMenuItem == null)
            progressPending = true;
        else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    /**
     * Each tick toggles the current-time label between visible and invisible; stopTitleBlink stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * When the service holds this playlist, fills the seek bar, times and title from it and
     * schedules positionUpdater while playing; otherwise it resets everything to zero and the
     * no_track title and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                boolean hasTitle = trackTitleView != null;
                // A new title is generated when the cached title view was cleared, when no status
                // was set, or when the status still shows no_track.
                boolean generateTitle = !hasTitle || statusText == null ||
                        statusText.equals(getString(R.string.no_track));

                if (generateTitle)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String time = "0:00";

                // Position -1 means the service has no position, which shows as 0:00 with the bar
                // at the start.
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else
                    seekBar.setProgress(0);

                setTimeCurrent(time);

                int duration = audioService.getDuration();
                time = "0:00";

                if (duration != -1)
                    time = TimeFormatter.format(duration);

                setTimeTotal(time);

                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; programmatic setProgress calls arrive with fromUser
                    // false and are ignored, and a drag updates the label even when the service
                    // holds another playlist.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Polls the service each second for the position and reschedules itself only while playing, so
     * a pause or stop ends the loop.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    /**
     * A -1 background colour leaves the controls bar unchanged; the text colour is always passed
     * to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);

            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Group id is the action code and item id the track index, as onContextItemSelected expects;
     * the ringtone entry is added only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem ai = playlist.getItem(index);

            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && isTelephonyAvailable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareContextEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Publishes a playlist template built with the stored modes as the manager's current playlist,
     * then asks the manager to expand the resource arrays and save the result; completion arrives
     * as PLAYLIST_EXPANDED or ERROR, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio437392_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.storageKey = "Audio437392/playlist_862328_245788_437392";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaybackMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();

        Audio437392_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio437392_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio437392_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio437392_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio437392_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437392_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshIcon();
    }

    /**
     * Creates the adapter or swaps its playlist, restores the saved scroll position, and then
     * handles pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio437392));
        }
        else {
            final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

            if (listAdapter != null)
                ((PlaylistAdapter)listAdapter).setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped or paused on another playlist,
                // so it never interrupts playback of any playlist. For example, a service paused
                // on this same playlist plays nothing, and the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (!autoPlayPending)
                return;
            else {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * App-wide preferences file holding shuffle and repeat modes; the list position and playback
     * details go to this activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; the fallback chain of local playlist, then service,
     * then OFF is used only when no preferences object is available. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();

            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", defaultValue));
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();

            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", defaultValue));
        }

        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        // Stores the first fully visible row, or 0 when none is fully visible, along with the
        // playlist's playback state and current index.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisibleItem == RecyclerView.NO_POSITION)
            firstVisibleItem = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Clears the pending fetch at once, then on the main thread replaces the progress dialog with
     * the info dialog filled from metadata.
     */
    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata the title becomes the item title, a blank line and the song title, and
     * the details list status, current and unique listeners, peak, maximum and bitrate, one per
     * line; the empty instance is detected by reference. Artist, album and year are always
     * cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String details;

        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + separator + separator + metadata.getSongTitle() : item.title;
            details = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            details = "";
        }

        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Keeps the service's current track when its playlist is replaced by a newer copy of the same
     * playlist, then hands newPlaylist to the service; if the service holds a different playlist,
     * nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();

            // Callers assign the playlist field to newPlaylist before calling, so this compares
            // the service's list with the new one.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int trackIndex = servicePlaylist.getCurrentIndex();

                // The service's index is kept when its item still matches the current item;
                // otherwise the current item is searched in the new list, first as an item and
                // then by URI, and an index not found is not applied.
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null) {
                        trackIndex = newPlaylist.indexOf(trackItem);

                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                    }
                    else
                        trackIndex = -1;
                }

                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }

            // The new playlist also takes over the service's playback state, so the list rows show
            // the live state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void stopTitleBlink() {
        if (blinkTimer == null || timeCurrentView == null)
            return;

        blinkTimer.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * True whenever the service holds the same playlist, whatever the playback state, including
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * From API 23, system settings need the write-settings grant checked here; older versions
     * always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the controls from service broadcasts, ignoring all of them unless this playlist is
     * the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                // Stopped clears position, buttons and blink and blanks the title unless it shows
                // no_track; Playing refreshes everything; Preparing shows the new title at 0:00;
                // Paused switches to the play button and starts blinking. The list is redrawn
                // afterwards in every case.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeCurrent("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;
                }

                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the service is stopped and the title is not
                // no_track, the title is blanked instead of showing new text.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the local one, a
     * missing saved playlist triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old local one.
                boolean serviceUsingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaybackMode();
                Playlist p = Audio437392_PlaylistManager.getCurrentPlaylist();

                // The manager's playlist gets the stored modes, is synced into the service, shown,
                // saved again, pushed to a service that was using the old list, and the blink
                // restarts if that playback is paused.
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updatePlaybackModeIcon(getPlaybackMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (serviceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }

                return;
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is built from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist but without saving or refreshing the
                // controls, and the spinner is hidden afterwards.
                boolean serviceUsingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaybackMode();
                Playlist p = Audio437392_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updatePlaybackModeIcon(getPlaybackMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
                return;
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");

                if (statusName == null)
                    return;

                // valueOf throws for a status name that is not a PlaylistStatus constant; loading
                // and saving errors take no action here.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * The manager reads the playlist through its static current playlist, so it is published
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437392.PlaylistManager.action.SAVE", null, this,
                Audio437392_PlaylistManager.class)
                .putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437392_playlist.json");

        Audio437392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback state,
     * returning whether any record changed so onPostExecute redraws the list; the activity field
     * must be set before execute, as it is read without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437392 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean stateChanged = false;

            // Nothing is done unless both the playlist and the cache service are present.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean downloadFiles = CachePreferences.isAutoDownloadEnabled();
                boolean isServicePlaylist = false;
                AudioItem currentTrack = null;

                if (activity.audioService != null) {
                    // currentTrack is the service's current item when the service plays this
                    // playlist and AudioItem.empty() otherwise, and each row is compared to it.
                    isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (isServicePlaylist)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai == null)
                            continue;

                        String key = ai.uri;
                        boolean isCurrentTrack = ai.isSameAs(currentTrack);

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(key);

                            // A record flagged as downloaded loses the flag when caching is off,
                            // it has no file name, or the file is gone; with caching off every
                            // such flag is cleared.
                            if (ci.downloaded) {
                                boolean sync = false;

                                if (keepFiles && activity.audioCacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(ci.fileName));

                                    sync = file.exists();
                                }

                                if (!sync) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    stateChanged = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean sync = false;

                                if (keepFiles && activity.audioCacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(ci.fileName));

                                    sync = file.exists();
                                }

                                if (sync)
                                    activity.audioCacheService.setItemFlag(key, true);
                                else
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);

                                stateChanged = true;
                            }

                            CacheItem.CacheState state = ci.state;

                            // Queued records start downloading when auto download is on; PLAYING
                            // or STREAMING records that are not the service's current track go
                            // back to STOPPED.
                            if (downloadFiles && state == CacheItem.CacheState.QUEUED) {
                                if (ai.isCacheable() && !ai.type.isLiveStream())
                                    activity.audioCacheService.download(ai.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isServicePlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change when stopped.
                        if (isServicePlaylist && isCurrentTrack) {
                            CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;

                                activity.audioCacheService.setItemStatus(key, newState);
                                stateChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;

                                activity.audioCacheService.setItemStatus(key, newState);
                                stateChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file reconciliation runs; no playback states are
                    // touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String key = ai.uri;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(key);

                                if (ci.downloaded) {
                                    boolean sync = false;

                                    if (keepFiles && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(ci.fileName));
                                        sync = file.exists();
                                    }

                                    if (!sync) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        stateChanged = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean sync = false;

                                    if (keepFiles && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(ci.fileName));

                                        sync = file.exists();
                                    }

                                    if (sync)
                                        activity.audioCacheService.setItemFlag(key, true);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);

                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }

            return Boolean.valueOf(stateChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task does not touch the list; otherwise the list is redrawn only when a
         * record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean stateChanged = ((Boolean)result).booleanValue();

            if (!isCancelled()) {
                if (stateChanged && activity.recyclerView != null) {
                    final RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();

                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
