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

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    // Members
    int themeColor;
    private int permissionRequestType;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast;
    private String statusText;
    private int toolbarColor;
    private int primaryColor;
    private int toolbarTint;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private boolean blinkVisible;
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer;
    private CacheSyncTask cacheTask;
    private int autoPlayTrack;
    private boolean autoPlayFirst;
    private int lastRotation;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheServiceHolder cacheHolder;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private boolean refreshProgress;
    private boolean needRefresh;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private Playlist playlist;
    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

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
        // The timer alternates the current time label between VISIBLE (0) and INVISIBLE (4).
        // INVISIBLE keeps the label's space, so the row does not shift while it blinks.
        blinkTimer = new BlinkTimer(new Runnable() {
            public final void run() {
                if (Audio437315.this.currentTimeView != null) {
                    TextView textview = Audio437315.this.currentTimeView;
                    int i;
                    if (Audio437315.this.blinkVisible)
                        i = 0;
                    else
                        i = 4;
                    textview.setVisibility(i);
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
     * Worked example: title "T" with artist "A" and album "B" gives "T (A, B)". Title "T" with
     * only a year "Y" gives "T (Y)". An empty title falls back to the URL alone. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String s = "";
        if (audioitem != null) {
            String s1 = audioitem.title;
            if (s1 != null && s1.length() > 0) {
                String s2 = audioitem.artist;
                String s3 = audioitem.album;
                String s4 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if (s2 != null && s2.length() > 0)
                    flag = true;
                else
                    flag = false;
                if (s3 != null && s3.length() > 0)
                    flag1 = true;
                else
                    flag1 = false;
                if (s4 != null && s4.length() > 0)
                    flag2 = true;
                else
                    flag2 = false;
                if (flag || flag1 || flag2) {
                    String s5 = s1 + " (";
                    if (flag) {
                        String s6 = s5 + s2;
                        if (flag1)
                            s6 = s6 + ", " + s3;
                        if (flag2)
                            s5 = s6 + ", " + s4;
                        else
                            s5 = s6;
                    } else
                    if (flag1) {
                        s5 = s5 + s3;
                        if (flag2)
                            s5 = s5 + ", " + s4;
                    } else
                    if (flag2)
                        s5 = s5 + s4;
                    s1 = s5 + ")";
                }
                // The URL is appended only for items that ask for it, separated by a space.
                if (audioitem.isShareable()) {
                    if (s1.length() > 0)
                        s1 = s1 + " ";
                    s1 = s1 + audioitem.uri;
                }
                s = s1;
            } else {
                String s7 = audioitem.uri;
                if (s7 != null && s7.length() > 0)
                    s = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{s});
    }

    private void setRingtoneWithPermission(int i, int j) {
        // Type and index are stored before any permission prompt. onRequestPermissionsResult and
        // onActivityResult read them back after the system round trip.
        permissionRequestType = i;
        pendingTrackIndex = j;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface, int k) {
                        // Here -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                        // Only the positive answer keeps the pending request; every other value
                        // clears it.
                        switch (k) {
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

                            public final void onCancel(DialogInterface dialoginterface) {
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
                        i
                );
            return;
        }
        // Permission request types 1, 2 and 3 map to ringtone types 1, 2 and 4. These match
        // RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The alarm request is
        // type 3 but ringtone type 4.
        switch (i) {
            case 1:
                setRingtone(j, 1);
                break;

            case 2:
                setRingtone(j, 2);
                break;

            case 3:
                setRingtone(j, 4);
                break;

            default:
                break;
        }
        // After a direct run the pending request is cleared, so a later activity result cannot
        // replay it.
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The file name must match the one used by savePlaylist and expandPlaylist, so load, save and
     * expand all work on the same file.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.LOAD", null, this, com.bralara.lagu.malaysia.lengkap.Audio437315_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437315_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * The callers are fetch task callbacks, so all dialog work is posted to the handler. The
     * handler is created when the activity is constructed and belongs to that thread's looper.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                public final void run() {
                    // Removing dialog 3 first means showDialog(2) replaces the progress dialog
                    // rather than appearing on top of it.
                    removeDialog(3);
                    String s;
                    // Metadata is compared by reference with TrackMetadata.empty(). Only that
                    // shared instance, or null, takes the no-metadata branch.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        s = "";
                    } else {
                        String s1 = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + s1 + s1 + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        s = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                s1 +
                                getString(R.string.metadata_current_listeners, new Object[]{
                                        Integer.valueOf(metadata.currentListeners),
                                        Integer.valueOf(metadata.uniqueListeners)
                                }) +
                                s1 +
                                getString(R.string.metadata_peak_listeners, new Object[]{
                                        Integer.valueOf(metadata.peakListeners)
                                }) +
                                s1 +
                                getString(R.string.metadata_max_listeners, new Object[]{
                                        Integer.valueOf(metadata.maxListeners)
                                }) +
                                s1 +
                                getString(R.string.metadata_bitrate, new Object[]{
                                        Integer.valueOf(metadata.bitrate)
                                });
                    }
                    trackInfoShoutcast = s;
                    // Artist, album and year are cleared so that onPrepareDialog hides those rows.
                    // Only the title, the listener summary and the description are filled here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }

            });
    }

    private boolean differsFromLastHtml(String s) {
        if (s != null && !s.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is false whenever the cache service is not bound or the path is empty, so cached rows
     * look unavailable until the binding completes.
     */
    private boolean isCachedFileAvailable(String s) {
        return audioCacheService != null && s != null && s.length() > 0
                && new File(audioCacheService.getCachePath(s)).exists();
    }

    private void requestWriteSettingsPermission(int i, int j) {
        permissionRequestType = i;
        pendingTrackIndex = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int k) {
                switch (k) {
                    default:
                        Audio437315.this.permissionRequestType = -1;
                        Audio437315.this.pendingTrackIndex = -1;
                        break;

                    case -1:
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

                    public final void onCancel(DialogInterface dialoginterface) {
                        Audio437315.this.permissionRequestType = -1;
                        Audio437315.this.pendingTrackIndex = -1;
                    }

                });
    }

    // Adopts the service's playlist position and state into the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist yet, the new playlist is handed over as is, with no index
        // or state adopted. If the service holds a playlist that does not match the new one, the
        // method returns early and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's current playlist, the index is
                // left alone and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int k = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list,
                    // first as an item and then by URL. A result of -1 or any other invalid index
                    // leaves the new list's index unchanged.
                    if (k == -1 || !AudioItem.areSame(servicePlaylist.getItem(k), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            k = newPlaylist.indexOf(currentAudioItem);
                            if (k == -1)
                                k = newPlaylist.indexOfUri(currentAudioItem.uri);
                        } else {
                            k = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(k))
                        newPlaylist.setCurrentIndex(k);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * -1 means the primary colour is taken from the toolbar theme. If the theme cannot be
     * resolved, the initial 0xDFFFFFFF stays, which is white at alpha 0xDF (223 of 255).
     */
    private void applyToolbarTheme(int i) {
        if (i == -1) {
            int j = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (j != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, j));
        } else {
            primaryColor = i;
        }
        // The tint defaults to the primary colour and is replaced only when the toolbar theme
        // resolves. Shuffle and repeat use the tint; the other controls use the primary colour.
        toolbarTint = primaryColor;
        int k = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (k != 0)
            toolbarTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, k), primaryColor);
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView) findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(primaryColor);
        TextView textview1 = (TextView) findViewById(R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(primaryColor);
        ImageView imageview2 = (ImageView) findViewById(R.id.prev);
        if (imageview2 != null)
            imageview2.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView) findViewById(R.id.next);
        if (imageview3 != null)
            imageview3.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView imageview4 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview4 != null)
            imageview4.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView imageview5 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview5 != null)
            imageview5.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView) findViewById(R.id.time_total);
        if (textview2 != null)
            textview2.setTextColor(primaryColor);
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED. Live streams cannot be set as sounds, and a ringtone
     * (type 1) also needs a device with phone service.
     */
    private void setRingtone(int i, int j) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                                getRingtoneTypeName(j)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && j == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", j);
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
                    getRingtoneTypeName(j)
            }), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * The service is given this activity's playlist first, so TRACK_INDEX refers to the same list
     * the adapter shows.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null)
            audioitem = (AudioItem) playlistadapter.getItem(i);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", i);
            startService(intent);
            // The title view is dropped so setTrackTitle looks it up again. If no bind has
            // happened yet, the UI refresh waits for onServiceConnected.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4 that setRingtone receives. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i) {
        int j;
        switch (i) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

            case 1:
                j = R.string.ringtone;
                break;

            case 2:
                j = R.string.notification_sound;
                break;

            case 4:
                j = R.string.alarm_sound;
                break;
        }
        return getString(j);
    }

    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * The playlist skeleton is published to the manager before the service starts, so the manager
     * expands the current shuffle and repeat settings. The result is saved to the same file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437315_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.storageKey = "Audio437315/playlist_862328_245788_437315";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.playlistId = getClass().getName();
        Audio437315_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437315_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437315_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437315_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437315_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437315_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437315));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        // Restores the scroll position saved by savePreferences, defaulting to the top.
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or if it is paused on a
            // different playlist. This keeps a track that is playing or paused on this list from
            // being restarted. autoPlayTrack is consumed even when nothing is played.
            if (autoPlayTrack >= 0) {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrack(0);
            } else {
                // With no pending auto-play request nothing more happens here. autoPlayFirst is
                // already false on this path.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list scroll position and the player
     * state are saved in getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", 0);
    }

    /**
     * Enum.valueOf never returns null, so the fallbacks below apply only when getPrefs() returns
     * null. An unknown stored name throws instead.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode = null;
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * The same rule as getRepeatMode: the stored name wins, defaulting to SEQUENTIAL, and an
     * unknown name throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode = null;
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * The scroll position is saved only once the list has a layout manager. NO_POSITION (-1),
     * meaning no row is fully visible, is stored as 0.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Playback counts as active only when the service's playlist matches the one shown here.
     * Buttons, the seek bar and broadcasts all depend on this check.
     */
    private boolean isPlaybackActive() {
        if (audioService == null || playlist == null)
            return false;
        else
            return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 write access to system settings is granted at install, so only newer devices
     * need the settings screen.
     */
    private boolean canWriteSettings() {
        boolean flag;
        if (android.os.Build.VERSION.SDK_INT >= 23)
            flag = Settings.System.canWrite(this);
        else
            flag = true;
        return flag;
    }

    /**
     * Only PHONE_TYPE_NONE (0) counts as no phone service. A missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        boolean flag;
        if (telephonymanager == null || telephonymanager.getPhoneType() != 0)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * If the refresh menu item does not exist yet, refreshProgress records the request.
     * onCreateOptionsMenu replays it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean flag = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            flag = false;
        }
        refreshProgress = flag;
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshProgress = false;
    }

    private void refreshPlaybackUi() {
        String s;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // With no service, or with the service playing another list, the controls are reset to an
        // idle, blinking "0:00" state.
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
            // The title is taken from the service only when nothing meaningful is shown yet. This
            // keeps a title already set by a broadcast.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            int i = audioService.getPosition();
            int j;
            if (i != -1) {
                seekBar.setProgress(i);
                s = TimeFormatter.format(i);
            } else {
                seekBar.setProgress(0);
                s = "0:00";
            }
            setCurrentTimeText(s);
            j = audioService.getDuration();
            if (j != -1)
                s = TimeFormatter.format(j);
            else
                s = "0:00";
            setTotalTimeText(s);
            // Progress updates run once a second only while playing. progressUpdater reschedules
            // itself and stops once playback stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            public final void onProgressChanged(SeekBar seekbar, int k, boolean flag) {
                // Only user drags are handled. The time label follows the thumb even when the
                // service is playing another list, but seeking happens only on this list.
                if (flag && audioService != null) {
                    if (isPlaybackActive())
                        audioService.seekTo(k);
                    setCurrentTimeText(TimeFormatter.format(k));
                }
            }

            public final void onStartTrackingTouch(SeekBar seekbar) {
            }

            public final void onStopTrackingTouch(SeekBar seekbar) {
            }

        });
        updatePlayPauseVisibility(audioService.isPlaying());
    }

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
     * The label is forced visible after starting, so each blink cycle begins from a shown label.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(0);
        }
    }

    private void updatePlayPauseVisibility(boolean flag) {
        // The pause button is shown only when the service is playing this playlist. Exactly one of
        // play and pause is visible, and 8 is GONE.
        boolean playing = flag && isPlaybackActive();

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
     * SHUFFLE keeps the current drawable and only recolours it with the primary colour. The other
     * modes use the toolbar tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            switch (shufflemode) {
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imagebutton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * The service's playlist is shuffled only when it is a different instance, so a list shared
     * with the service is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
            switch (repeatmode) {
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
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

    protected void onActivityResult(int i, int j, Intent intent) {
        // Request code 50 matches the MANAGE_WRITE_SETTINGS screen opened in
        // requestWriteSettingsPermission. Once write access is granted, the storage permission
        // check still runs through setRingtoneWithPermission.
        if (i == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(permissionRequestType, pendingTrackIndex);
            } else {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int i;
                        if (playlist != null)
                            i = playlist.getCurrentIndex();
                        else
                            i = 0;
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", i);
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

                // While this list is playing, the service changes track. Otherwise only the
                // highlighted index moves, and the list is redrawn.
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
                        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if (adapter1 != null)
                            adapter1.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle
                    // off.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatmode = getRepeatMode();
                    // Each tap moves through OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF.
                    switch (repeatmode) {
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

    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        // An item id of -1 carries no track index, so it goes straight to the superclass.
        if (i == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null) {
                    audioitem.type.isLiveStream();
                    trackInfoItem = audioitem;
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
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, i);
                    else
                        requestWriteSettingsPermission(1, i);
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, i);
                    else
                        requestWriteSettingsPermission(2, i);
                }
                return true;

            // The alarm entry uses request type 3, which setRingtoneWithPermission turns into
            // ringtone type 4.
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, i);
                    else
                        requestWriteSettingsPermission(3, i);
                }
                return true;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String s = buildNowPlayingText(audioitem);
                            String s1;
                            if (s.length() == 0)
                                s1 = getString(R.string.listening_to, new Object[]{
                                        AppNameResolver.getAppName(this, themeColor)
                                });
                            else
                                s1 = s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s1);
                        }
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Only cacheable, non-stream items are downloaded. Once the download is done, the
            // service starts playing the track at this index through the play PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                        // The request code is taken before the load PendingIntent is created, so
                        // the play PendingIntent and the load PendingIntent always get different
                        // codes.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", i);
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
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingintent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioitem.uri, false, true, pendingintent);
                        } else {
                            // When the cache service is not bound yet, the same download is
                            // requested through a started-service intent. The autoplay
                            // PendingIntent travels as an extra.
                            Intent downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // This is the same download without auto-play. Streams and non-cacheable items are
            // ignored.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioitem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache service. With no binding the selection is consumed
            // and nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        audioCacheService.cancelDownload(audioitem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, stop and restart act only when the chosen row is the current track of the
            // playlist the service is playing. On any other row they do nothing and still report
            // the item as handled.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // The stored cache progress is reset for any row. Seeking to 0 happens only on the
            // track that is playing now. Without a bound cache service, a non-current row is left
            // unchanged and the list is not redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(i), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(i), 0);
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
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioitem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioitem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuitem);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean flag = false;
        setToolbarTitle(R.string.Audio437315_activity_title);
        // The music controls are inflated from a stub. setInflatedId(-1) is View.NO_ID, so the
        // inflated view keeps the id from its own layout.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton) findViewById(R.id.next);
        if (imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = AppNameResolver.resolveId(this);
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A non-null restored item means a track info fetch was pending when the state was
            // saved. That changes the max age passed to loadPlaylist below.
            if (trackInfoItem != null)
                flag = true;
            else
                flag = false;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        boolean flag2 = com.bralara.lagu.malaysia.lengkap.Audio437315_PlaylistManager.isLoading(this);
        long l = 0L;
        if (!flag2) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437315_track_types, R.array.Audio437315_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                if (!showingTrackInfo && !flag)
                    l = 0x5265c00L;
                loadPlaylist(l);
            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.storageKey = "Audio437315/playlist_862328_245788_437315";
                Playlist.PlaylistExpander playlistexpander1 = playlistexpander.fromResources(this, R.array.Audio437315_track_files, R.array.Audio437315_track_titles, R.array.Audio437315_track_descriptions, R.array.Audio437315_track_types);
                playlistexpander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander1.shuffleMode = getPlaylistMode();
                playlistexpander1.repeatMode = getRepeatMode();
                playlistexpander1.playlistId = getClass().getName();
                playlist = playlistexpander1.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the playlist manager is still loading, a fresh start, with no saved bundle,
            // works out expandability from the resources. After recreation the value restored from
            // the bundle is kept.
            if (bundle == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio437315_track_types, R.array.Audio437315_track_files);
            if (com.bralara.lagu.malaysia.lengkap.Audio437315_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        applyToolbarTheme(-1);
    }

    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface, int j) {
                        showingTrackInfo = false;
                    }

                }
                ).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }
                ).create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops only an active fetch. With no task, the
                // dialog is simply dismissed.
                progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressdialog;

            default:
                return super.onCreateDialog(i);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
                menuitem.setShowAsAction(2);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping refreshItem lets refresh calls made before the menu existed take effect now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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

    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag = false;
        switch (menuitem.getItemId()) {
            default:
                break;

            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;

            case R.id.repeat_mode_off:
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatmode, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_all:
                Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatmode1, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_single:
                Playlist.RepeatMode repeatmode2 = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatmode2, null);
                    flag = true;
                }
                break;

            // The shuffle menu entries leave flag false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shufflemode, null);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shufflemode1 = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shufflemode1, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                flag = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;

            // Share text comes from the service's current title when it has a track. Otherwise it
            // comes from the playlist's current item, and as a last resort from AppNameResolver.
            case R.id.share:
                String s = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        s = buildNowPlayingText(playlist.getCurrentItem());
                } else {
                    String s1 = audioService.getNowPlayingText();
                    if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, new Object[]{
                                s1
                        });
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isShareable()) {
                        if (s.length() > 0)
                            s = s + " ";
                        s = s + audioitem.uri;
                    }
                }
                String s2;
                if (s.length() == 0)
                    s2 = getString(R.string.listening_to, new Object[]{
                            AppNameResolver.getAppName(this, themeColor)
                    });
                else
                    s2 = s;
                Intent intent1 = new Intent("android.intent.action.SEND");
                intent1.setType("text/plain");
                intent1.putExtra("android.intent.extra.TEXT", s2);
                startActivity(intent1);
                flag = true;
                break;
        }
        if (!flag)
            flag = super.onOptionsItemSelected(menuitem);
        return flag;
    }

    protected void onPause() {
        super.onPause();
        savePreferences();
        // retainingConfig is true only between onRetainCustomNonConfigurationInstance and the next
        // onPause.
        retainingConfig = false;
    }

    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textview != null)
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textview.setText(trackInfoTitle);
                else
                    textview.setText(getString(R.string.track_has_no_title));
            View view2 = trackInfoView.findViewById(R.id.artist_heading);
            View view3 = trackInfoView.findViewById(R.id.artist_line);
            TextView textview2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view2 != null)
                    view2.setVisibility(0);
                if (view3 != null)
                    view3.setVisibility(0);
                if (textview2 != null) {
                    textview2.setText(trackInfoArtist);
                    textview2.setVisibility(0);
                }
            } else {
                if (view2 != null)
                    view2.setVisibility(8);
                if (view3 != null)
                    view3.setVisibility(8);
                if (textview2 != null)
                    textview2.setVisibility(8);
            }
            View view4 = trackInfoView.findViewById(R.id.album_heading);
            View view5 = trackInfoView.findViewById(R.id.album_line);
            TextView textview3 = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view4 != null)
                    view4.setVisibility(0);
                if (view5 != null)
                    view5.setVisibility(0);
                if (textview3 != null) {
                    textview3.setText(trackInfoAlbum);
                    textview3.setVisibility(0);
                }
            } else {
                if (view4 != null)
                    view4.setVisibility(8);
                if (view5 != null)
                    view5.setVisibility(8);
                if (textview3 != null)
                    textview3.setVisibility(8);
            }
            View view6 = trackInfoView.findViewById(R.id.year_heading);
            View view7 = trackInfoView.findViewById(R.id.year_line);
            TextView textview4 = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view6 != null)
                    view6.setVisibility(0);
                if (view7 != null)
                    view7.setVisibility(0);
                if (textview4 != null) {
                    textview4.setText(trackInfoYear);
                    textview4.setVisibility(0);
                }
            } else {
                if (view6 != null)
                    view6.setVisibility(8);
                if (view7 != null)
                    view7.setVisibility(8);
                if (textview4 != null)
                    textview4.setVisibility(8);
            }
            View view8 = trackInfoView.findViewById(R.id.shoutcast_heading);
            View view9 = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView textview5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view8 != null)
                    view8.setVisibility(0);
                if (view9 != null)
                    view9.setVisibility(0);
                if (textview5 != null) {
                    textview5.setText(trackInfoShoutcast);
                    textview5.setVisibility(0);
                }
            } else {
                if (view8 != null)
                    view8.setVisibility(8);
                if (view9 != null)
                    view9.setVisibility(8);
                if (textview5 != null)
                    textview5.setVisibility(8);
            }
            View view = trackInfoView.findViewById(R.id.description_heading);
            View view1 = trackInfoView.findViewById(R.id.description_line);
            TextView textview1 = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null)
                    view.setVisibility(0);
                if (view1 != null)
                    view1.setVisibility(0);
                if (textview1 != null) {
                    textview1.setText(trackInfoDescription);
                    textview1.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {

                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                }
            } else {
                if (view != null)
                    view.setVisibility(8);
                if (view1 != null)
                    view1.setVisibility(8);
                if (textview1 != null)
                    textview1.setVisibility(8);
            }
            return;
        }
        if (i != 3)
            return;
        // Track info is fetched three ways: streams through MetadataFetchTask, asset tracks
        // through AssetInfoTask, and everything else through StreamInfoTask. Every path ends by
        // removing dialog 3, either in showTrackInfo or in an error callback.
        final AudioItem track = trackInfoItem;
        if (track != null) {
            if (track.type.isLiveStream()) {
                // A stream whose URL equals lastBadHtml is not fetched again; it is shown at once
                // with empty metadata.
                if (differsFromLastHtml(track.uri)) {
                    trackInfoItem = track;
                    // The listener also records a failing stream in lastBadHtml.
                    MetadataFetchTask metadatafetchtask = new MetadataFetchTask(new Audio437315_MetadataListener(this, track));
                    trackInfoTask = metadatafetchtask;
                    metadatafetchtask.execute(new String[]{
                            track.uri
                    });
                    return;
                }
                showTrackInfo(track, TrackMetadata.empty());
                return;
            }
            trackInfoItem = track;
            final TrackInfoCallback listener = new Audio437315_TrackInfoListener(this, track);
            if (track.isAsset()) {
                AssetInfoTask assetinfotask = new AssetInfoTask(listener);
                trackInfoTask = assetinfotask;
                try {
                    String s = track.uri;
                    String s1 = playlist != null ? playlist.folder : null;
                    String s2;
                    // Asset paths are relative to the playlist folder. For example, folder "F" and
                    // URL "a.mp3" open "F/a.mp3", and an empty folder opens "a.mp3".
                    if (s1 != null && !"".equals(s1))
                        s2 = (new StringBuilder()).append(s1).append("/").append(s).toString();
                    else
                        s2 = s;
                    assetinfotask.execute(new AssetFileDescriptor[]{
                            getAssets().openFd(s2)
                    });
                    return;
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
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
            StreamInfoTask streaminfotask = new StreamInfoTask(listener);
            trackInfoTask = streaminfotask;
            streaminfotask.execute(new String[]{
                    track.uri
            });
            return;
        }
        // Without a selected item there is nothing to fetch, so the progress dialog is taken down
        // straight away.
        if (handler != null)
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);
                    Toast.makeText(Audio437315.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            });
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu1 = menuitem.getSubMenu();
            if (submenu1 != null) {
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                int i;
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                    i = R.id.shuffle_mode_off;
                else
                    i = R.id.shuffle_mode_on;
                MenuItem menuitem2 = submenu1.findItem(i);
                if (menuitem2 != null)
                    menuitem2.setChecked(true);
            }
        }
        MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
        if (menuitem1 != null) {
            SubMenu submenu = menuitem1.getSubMenu();
            if (submenu != null) {
                int j;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
                    default:
                        j = R.id.repeat_mode_off;
                        break;

                    case OFF:
                        j = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        j = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        j = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuitem3 = submenu.findItem(j);
                if (menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. grantResults can be empty when the
     * request is interrupted, so its length is checked first. 0 is
     * PackageManager.PERMISSION_GRANTED.
     */
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        switch (i) {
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
                super.onRequestPermissionsResult(i, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including denial and codes handled
        // by the superclass.
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to the activity picks up changes made while it was stopped. An expanded list is
     * expanded again and a saved one is reloaded with a 24-hour max age.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio437315_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saving the item marks a track info fetch as pending. onCreate reads this under the same
        // key to decide the playlist max age.
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing. Otherwise the last
        // stored trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgress);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService call while a bind is still in flight. 1 is
        // Context.BIND_AUTO_CREATE.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, com.bralara.lagu.malaysia.lengkap.AudioService.class);
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is null. onStop unregisters and nulls them, so
        // every start registers them again exactly once.
        if (audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        refreshPlaybackUi();
    }

    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving, so two saves to the same file
        // never overlap.
        if (playlistExpandable && !com.bralara.lagu.malaysia.lengkap.Audio437315_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 means no toolbar colour, so only the theme colours are reapplied.
     */
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(j);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binding is asynchronous. The service reference, the playlist hand-over and any pending
     * auto-play all wait for this callback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                    blinkTimer.stop();
            }
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 != null && playlist1.size() != 0) {
                    if (playlist.isSamePlaylist(playlist1)) {
                        // When the service already holds a matching, non-empty playlist, the
                        // activity switches to the service's instance so both share one index and
                        // one state. An empty or missing service playlist is replaced by the
                        // activity's list instead.
                        playlist = playlist1;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(playlist1);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play requests from the intent are met here once the service exists, and
                // both requests are cleared so they run only once.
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

        public final void onServiceDisconnected(ComponentName componentname) {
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
     * Brings the cache service's per-item flags and states into line with the files on disk and
     * with what the audio service is playing. It returns true when anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio437315 activity;

        protected final Object doInBackground(Object aobj[]) {
            Playlist playlist = activity.playlist;
            boolean flag = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CachePreferences.isCacheEnabled();
                boolean isAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the one being played, the empty item is compared
                    // instead, so no row counts as current.
                    AudioItem audioitem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int k = activity.playlist.size();
                    flag = false;
                    // Cancellation is checked before each item, so a cancelled task stops partway
                    // and returns whatever it has changed so far.
                    for (int l = 0; l < k && !isCancelled(); l++) {
                        AudioItem audioitem1 = activity.playlist.getItem(l);
                        if (audioitem1 == null)
                            continue;
                        String s = audioitem1.uri;
                        boolean isCurrentItem = audioitem1.isSameAs(audioitem);
                        if (activity.audioCacheService.hasItem(s)) {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(s);
                            if (cacheitem.downloaded) {
                                // A flagged item loses its flag when caching is disabled or its
                                // file has gone.
                                if (!(isCacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName))) {
                                    activity.audioCacheService.setItemFlag(s, false);
                                    flag = true;
                                }
                            } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item that is not flagged gets flagged if its file
                                // exists and caching is enabled. Otherwise its state falls back to
                                // NONE.
                                if (isCacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName))
                                    activity.audioCacheService.setItemFlag(s, true);
                                else
                                    activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                flag = true;
                            }
                            CacheItem.CacheState cachestate = cacheitem.state;
                            if (isAutoDownloadEnabled && cachestate == CacheItem.CacheState.QUEUED) {
                                if (audioitem1.isCacheable() && !audioitem1.type.isLiveStream())
                                    activity.audioCacheService.download(audioitem1.uri);
                            } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!matchesPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        if (matchesPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.PLAYING);
                            } else {
                                // The current item in a state other than playing or paused keeps
                                // its cache state and does not count as a change.
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.PAUSED);
                            }
                            flag = true;
                        }
                    }
                } else {
                    // With no audio service bound, only the flag and downloaded-state checks run;
                    // playback states are left untouched.
                    int k = activity.playlist.size();
                    flag = false;
                    for (int l = 0; l < k && !isCancelled(); l++) {
                        AudioItem audioitem1 = activity.playlist.getItem(l);
                        if (audioitem1 == null)
                            continue;
                        String s = audioitem1.uri;
                        if (!activity.audioCacheService.hasItem(s))
                            continue;
                        CacheItem cacheitem = activity.audioCacheService.getCacheItem(s);
                        if (cacheitem.downloaded) {
                            if (isCacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName))
                                continue;
                            activity.audioCacheService.setItemFlag(s, false);
                        } else {
                            if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (isCacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName))
                                activity.audioCacheService.setItemFlag(s, true);
                            else
                                activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                        }
                        flag = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            return Boolean.valueOf(flag);
        }

        protected final void onCancelled() {
        }

        /**
         * This runs on the main thread, so the adapter is redrawn only when something changed and
         * the task was not cancelled.
         */
        protected final void onPostExecute(Object obj) {
            Boolean flag = (Boolean) obj;
            if (!isCancelled() && flag.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask() {

        }

    }
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The cache file names are set as soon as the binding is made, before any CacheSyncTask or
        // context action uses the service.
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio437315_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            cacheHolder = null;
        }

    };
    /**
     * Each run reposts itself after 1000 ms while the service plays, so one post keeps the label
     * and the seek bar moving until playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int i = audioService.getPosition();
            String s;
            if (i != -1) {
                seekBar.setProgress(i);
                s = TimeFormatter.format(i);
            } else {
                seekBar.setProgress(i);
                s = "0:00";
            }
            setCurrentTimeText(s);
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }

    };

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        // No menu is built for an invalid index or a missing playlist. A null item still gets the
        // sound and share entries under a generic title.
        if (playlist == null || !playlist.isValidIndex(i))
        {
            return;

        }

        AudioItem audioitem = playlist.getItem(i);
        if (audioitem != null)
        {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else
        {

            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);

        }

        // The ringtone entry is offered only on devices with phone service, which matches the
        // check in setRingtone.
        if (ringtoneMenuEnabled && hasPhoneService())
        {
            contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
            contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            contextmenu.add(4, i, 0, R.string.audio_context_menu_share);

    }
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // Every broadcast is ignored while the service plays a playlist other than this one,
            // so another list's state never reaches these controls.
            if (!isPlaybackActive())
                return;
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(s)) {
                String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or holds an unknown name.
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

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        startBlinking();
                        break;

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
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    int j = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(j);
                    setCurrentTimeText(TimeFormatter.format(j));
                }
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String s1 = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track label. When the service is stopped and a real
                // title is still shown, the title is blanked instead.
                if (s1 == null || s1.length() == 0)
                    s1 = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    s1 = "";
                setTrackTitle(s1);
                return;
            }
            // This branch runs only for ERROR. TRACK_CHANGED falls through and does nothing.
            if (!"com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(s)
                    && "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(s)) {
                String s2 = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (s2 != null)
                    setTrackTitle(s2);
            }
        }

    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(s);
            }
        }

        public SetRingtoneReceiver() {
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setAudioService = true;
                // This is decided before `playlist` is replaced below, so it compares the
                // service's playlist with the old one. The service is given the reloaded list only
                // if it has none or if its list matched what the activity was showing.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    setAudioService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist1 = Audio437315_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    // The stored shuffle and repeat preferences override whatever modes the loaded
                    // playlist carried, so the user's last choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (setAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        stopBlinking();
                }
                return;
            }
            // If no saved playlist could be loaded, the playlist is rebuilt from the track
            // resources.
            if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.Audio437315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    setAudioService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist1 = Audio437315_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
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
                // Only ERROR_EXPANDING stops the refresh animation. Other statuses leave it
                // running. valueOf throws on an unknown status name.
                String statusStr = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusStr);
                    switch (playliststatus) {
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
