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
import android.content.pm.PackageManager;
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
 * The activity is its own click listener for the control bar and the item-click and context-menu
 * listener handed to PlaylistAdapter, so every row tap ends in onItemClick and every long press in
 * onCreateItemContextMenu, then onContextItemSelected.
 */
public class Audio437403 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays -1 until onCreate resolves it through AppNameResolver; the share paths use it to name
     * the app when no track text is available.
     */
    int appNameId = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It is replaced when the manager reports a loaded or expanded
     * playlist, and onServiceConnected swaps in the service's own instance when both describe the
     * same playlist, so from then on both sides change the same object.
     */
    private Playlist currentPlaylist;

    private int rotation = -1;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is read only on
     * a fresh start and reset to -1 once updateAdapter or onServiceConnected has tried it.
     */
    private int autoPlayTrack = -1;

    /**
     * Menu sound type (1 ringtone, 2 notification, 3 alarm) and row index kept across the
     * permission dialog, the system permission prompt and the write-settings screen; -1 in either
     * means nothing is pending, and every path that ends a request sets both back to -1.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Default tint is white with alpha 0xDF; applyToolbarColors replaces both values. accentColor
     * marks active controls and indicatorColor marks inactive shuffle and repeat states.
     */
    private int accentColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog is open; it is saved with the instance state, and onCreate
     * uses it to load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running lookup and the item it was started for. The result callback shows the dialog
     * only while trackInfoItem is still that same item, so clearing trackInfoItem makes a late
     * result get dropped.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * Saved and restored under the key "LastBad7Html", so onCreate and onSaveInstanceState must
     * keep that exact spelling.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Scroll offset of the description area; captured in onSaveInstanceState, reset to 0 for each
     * new dialog and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    private CacheServiceHolder cacheHolder;
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    /**
     * Set in cacheConnection and cleared in onStop; CacheSyncTask reads it from a background
     * thread.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Managed dialog ids: preparing the waiting dialog starts the lookup, and the info dialog
     * shows whatever the lookup stored in the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * Builds share text as the title, then artist, album and year in parentheses joined by commas,
     * then the URI when the item is shareable. For title "Song", artist "A", empty album, year
     * "1999" and a shareable item, this gives "Song (A, 1999) " plus the URI, wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String name = audioItem.artist;
                String author = audioItem.album;
                String date = audioItem.year;
                boolean hasName = (name != null && name.length() > 0);
                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                // The parentheses are added only if at least one detail exists, and each comma
                // goes only between details that are present, so no empty slots appear.
                if (hasName || hasAuthor || hasDate) {
                    title += " (";
                    if (hasName) {
                        title += name;
                        if (hasAuthor) {
                            title += ", " + author;
                        }
                        if (hasDate) {
                            title += ", " + date;
                        }
                    } else if (hasAuthor) {
                        title += author;
                        if (hasDate) {
                            title += ", " + date;
                        }
                    } else if (hasDate) {
                        title += date;
                    }
                    title += ")";
                }

                // Only shareable items expose their URI; the space is added only when text comes
                // before it.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
            } else {
                // Without a title the details are ignored and the URI alone is used, or nothing if
                // it is empty too.
                title = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        // The title, possibly empty, is always formatted into listening_to, so even a null item
        // yields the template text.
        return getString(com.bralara.lagu.malaysia.lengkap.R.string.listening_to, title);
    }

    /**
     * Takes the menu type (1, 2 or 3) and row index and stores them first so the dialog callbacks
     * and onRequestPermissionsResult can find them. With storage permission already granted it
     * acts at once; otherwise it asks for WRITE_EXTERNAL_STORAGE using the menu type as the
     * request code, which matches the cases in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int type, int item) {
        permissionRequest = type;
        permissionTrack = item;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the confirm dialog comes first;
            // only OK goes on to the system prompt, while Cancel, any other button and back all
            // drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.bralara.lagu.malaysia.lengkap.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio437403.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt is shown directly, with the menu type
                // as its request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Sound types passed on: 1 = ringtone, 2 = notification, 4 = alarm
            switch (type) {
                case 1:
                    setSoundForItem(item, 1);
                    break;
                case 2:
                    setSoundForItem(item, 2);
                    break;
                // Menu type 3 becomes sound type 4, the alarm value that getSoundTypeName and the
                // ringtone service expect.
                case 3:
                    setSoundForItem(item, 4);
                    break;
                default:
                    break;
            }
            // The request has been handled here, so nothing stays pending for the permission
            // callbacks.
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, that the device has a phone; each
     * failure shows its own toast and stops. On success SetRingtoneService gets the item, the
     * playlist folder and the sound type. soundType must be 1, 2 or 4, because the live-stream and
     * no-storage messages call getSoundTypeName, which throws for any other value.
     */
    private void setSoundForItem(int index, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state ends at
        // the last toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem;
                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.bralara.lagu.malaysia.lengkap.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhone is false only for PHONE_TYPE_NONE devices; notification and alarm
                    // sounds are still allowed there.
                    if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this,
                                com.bralara.lagu.malaysia.lengkap.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service is started rather than bound, so the copy work does not depend
                    // on this activity staying alive; the three extras are its whole input.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.bralara.lagu.malaysia.lengkap.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound type to a display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including the menu type 3, throws IllegalArgumentException, so callers must
     * convert first.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = com.bralara.lagu.malaysia.lengkap.R.string.ringtone;
                    break;
                case 2:
                    nameId = com.bralara.lagu.malaysia.lengkap.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = com.bralara.lagu.malaysia.lengkap.R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Asks the playlist manager service to load the saved JSON file within the given age limit in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.action.LOAD",
                null, this, Audio437403_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437403_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the title gets the current song as
     * a second paragraph and the stream status block gets five lines: status, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always blanked, and the
     * description always comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metaData) {
        String shoutcast;
        // The comparison with TrackMetadata.empty() is by reference, matching the value passed
        // when a URL is skipped as previously failed.
        if (metaData != null && metaData != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // For station "Radio One" and song "X - Y" the title reads "Radio One", a blank line,
            // then "X - Y"; an empty song title leaves just the station title.
            trackInfoTitle = metaData.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + metaData.getSongTitle() : audioItem.title;
            // A non-zero online value selects the online wording; zero selects offline.
            shoutcast = getString(metaData.online != 0
                    ? com.bralara.lagu.malaysia.lengkap.R.string.metadata_status_online
                    : com.bralara.lagu.malaysia.lengkap.R.string.metadata_status_offline)
                    + newLine
                    + getString(com.bralara.lagu.malaysia.lengkap.R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)
                    + newLine
                    + getString(com.bralara.lagu.malaysia.lengkap.R.string.metadata_peak_listeners, metaData.peakListeners)
                    + newLine
                    + getString(com.bralara.lagu.malaysia.lengkap.R.string.metadata_max_listeners, metaData.maxListeners)
                    + newLine
                    + getString(com.bralara.lagu.malaysia.lengkap.R.string.metadata_bitrate, metaData.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True only for a non-null URL that differs from the last one recorded as failing; a null URL
     * counts as not new, so it goes straight to the empty-metadata dialog.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Delivers a live-stream result. Clearing task and item first makes the waiting dialog's
     * cancel listener do nothing; the posted runnable then swaps the waiting dialog for a freshly
     * filled info dialog scrolled to the top.
     */
    void showTrackInfoAsync(final AudioItem audioItem, final TrackMetadata metaData) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    fillTrackInfo(audioItem, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable with the accent color; every other mode restores
     * the shuffle icon and tints it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the list's playlist and the service's playlist. When turning
     * shuffle on, the service playlist is reshuffled only when currentPlaylist is null or
     * hasSameOrder reports a different order, which avoids a second shuffle after the local one.
     * The mode is then saved under PREF_PLAYLIST_MODE, where getSavedShuffleMode, the indicator
     * and the options menu all read it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf, so renaming a ShuffleMode
                // constant makes an old stored value throw on read.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null here, so only the indicator button path produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Flipped by the blink runnable on each tick; it decides whether the next tick shows or hides
     * the time label.
     */
    private boolean blinkOn = false;

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_repeat_black_24dp));
                    // The accent filter on the next line replaces this one, so ALL_TRACKS ends up
                    // in the accent color.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sends the mode to the service first, then to the local playlist, then updates the indicator,
     * saves it under PREF_REPEAT_MODE and shows the toast if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener that switches on the button id, and back or an outside
     * touch goes to the cancel listener; the permission flows depend on all three paths to clear
     * their pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is visible only while the service is playing and playing this screen's playlist; in
     * every other case play is visible. The buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay = (!playing || !isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.play);
        }
        if (playButton != null) {
            if (!showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks that the
     * file exists at the path the cache service gives. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package through startActivityForResult, and onActivityResult checks the permission
     * again and resumes the stored request.
     */
    private void requestWriteSettings(final int type, final int item) {
        permissionRequest = type;
        permissionTrack = item;

        showConfirmDialog(getString(com.bralara.lagu.malaysia.lengkap.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI points the settings screen at this app; it has
                                // to name the app's own package to grant anything here.
                                intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                                startActivityForResult(intent, PERMISSION_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            }
                            default: {
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer releases
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Each tick flips the current-time label between visible and invisible; it starts when
     * playback is paused and stops through stopBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Forces the label visible after stopping, so a tick that hid it cannot leave it hidden.
     * Nothing happens until setCurrentTime has looked up the label.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position and player
     * state go to the per-activity file from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private String statusText;

    private TextView trackTitleView;

    /**
     * A color of -1 means the accent comes from the text color of the toolbar theme, and any other
     * value is used as given. The inactive color is then derived from that theme and the accent.
     * onCreate calls this with -1, and onToolbarSwatchReady calls it again with the swatch's
     * secondary color; controls not in the layout are skipped.
     */
    private void applyToolbarColors(int color) {
        if(color == -1){
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        }
        else{
            accentColor = color;
        }
        indicatorColor = accentColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Caches the label on first lookup; onStop does not clear this one.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and isSamePlaylist matches it
     * with the service's playlist; receivers, the seek bar and prev/next all use this test.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Polls the service every 1000 ms and reschedules itself through the seek bar only while the
     * service reports playing, so the chain ends once playback stops. A position of -1 means
     * unknown: the bar is given -1, which the progress bar clamps to its minimum, and the label
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * statusText is kept even when the view is missing, so the title survives in the saved
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the row as current on the local playlist, then hands the whole playlist to the service
     * and sends the play action with the row index. startService keeps the service running
     * independently of the binding. Nothing is sent when the adapter has no item at that index or
     * the service is not bound yet.
     */
    private void playTrack(int item) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(item);
        }

        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = recyclerViewAdapter != null ? (AudioItem) recyclerViewAdapter.getItem(item) : null;
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(currentPlaylist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", item);
        startService(intent);

        // Clearing the cached view makes updateSeekBarState replace the title with the service's
        // now-playing text.
        trackTitleView = null;

        // When not yet bound, the bind triggers onServiceConnected, which redraws the controls;
        // otherwise they are redrawn right away.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    /**
     * Publishes a placeholder playlist with the saved modes through setCurrentPlaylist, then asks
     * the manager to expand the four track resource arrays and save the result to the JSON file.
     * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio437403_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same storage key is used in onCreate's resource path.
        expander.storageKey = "Audio437403/playlist_862328_245788_437403";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        // The activity's class name is the playlist id, as in onCreate's resource path.
        expander.playlistId = getClass().getName();

        Audio437403_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437403_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, or otherwise
     * swaps in the current playlist. It then scrolls to the row saved by savePrefs and, once both
     * playlist and service exist, handles any pending auto play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    this,
                    this,
                    currentPlaylist, com.bralara.lagu.malaysia.lengkap.R.layout.audio_list_row_audio437403);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }

        // "listIndex" is written by savePrefs; 0 is used when it has never been saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int scrollToY = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToY);
            }
        }

        // Auto play needs both the playlist and the bound service, so either this method or
        // onServiceConnected acts, whichever sees both first.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service reports isStopped, or when it is paused on
                // a different playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameService)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so a launch index is tried only
                // once.
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean sameService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameService)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so autoStartPending does not need to be cleared.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Keys in the getPrefs file; the values are enum constant names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the saved mode, SEQUENTIAL by default. valueOf either returns a constant or throws, so
     * the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString(PREF_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same pattern as getSavedShuffleMode, with OFF as the default; an unknown stored name throws
     * from valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Set to true when the platform asks for a retained instance during recreation, and back to
     * false on the next onPause.
     */
    private boolean configChanging = false;

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state name and current index. It writes nothing before the layout
     * manager exists.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the localized screen title, the same one shown in the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.bralara.lagu.malaysia.lengkap.R.string.Audio437403_activity_title);
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE report false; a missing TelephonyManager is
     * treated as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return (manager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Kept apart from the runtime permission request codes 1 to 3, so onActivityResult and
     * onRequestPermissionsResult cannot confuse the two flows.
     */
    private static final int PERMISSION_REQUEST = 50;

    /**
     * On returning from the write-settings screen, the outcome rests on canWriteSettings, not
     * resultCode. When granted, the stored request is run again through setSoundWithPermission,
     * which then checks storage permission; when refused, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionTrack != -1) {
                        setSoundWithPermission(permissionRequest, permissionTrack);
                    }
                } else {
                    permissionRequest = -1;
                    permissionTrack = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request codes are the menu types, so 3 is sent on as alarm sound type 4. An empty
     * grantResults array, as from an interrupted prompt, does nothing. The pending request is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(permissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(permissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(permissionTrack, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * The refresh action may not exist yet when a refresh starts, because the options menu is
     * created later; refreshPending remembers the request until onCreateOptionsMenu can show it,
     * and it is saved with the instance state.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;

    /**
     * Expands the refresh item's action view to show activity, or defers it when the menu is not
     * built yet.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a finished refresh does not start a
     * spinner later.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Keeps the refresh menu item only when the playlist can be expanded.
     */
    private boolean needRefreshAction;

    /**
     * True when the track arrays need the manager to expand them; it chooses loading over building
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.bralara.lagu.malaysia.lengkap.R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * When true, updateAdapter or onServiceConnected plays row 0 and then clears it.
     */
    private boolean autoStartPending;

    /**
     * Wires up the control bar and list, restores dialog and title state, then picks the playlist
     * source. Services and receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.bralara.lagu.malaysia.lengkap.R.string.Audio437403_activity_title);

        // The controls are inflated into the stub; with NO_ID the inflated root keeps the id from
        // its own layout instead of taking the stub's.
        ViewStub musicControlsStub = (ViewStub) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.bralara.lagu.malaysia.lengkap.R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControlsLayout = musicControlsStub.inflate();
            if (musicControlsLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameResolver.resolveId(this);
        }

        // Becomes true when a track info lookup was running at save time, which makes the playlist
        // load with no age limit.
        boolean stateRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                stateRestored = true;
            }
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a recreated activity does not start
        // the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file, with a
        // zero age limit when dialog state is being restored and a day otherwise. A plain playlist
        // is built at once from the resource arrays and shown.
        if (!Audio437403_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_types,
                    com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean expand = (showingTrackInfo || stateRestored);
                loadPlaylist(expand ? 0 : DAY_IN_MILLISECONDS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio437403/playlist_862328_245788_437403";
                Playlist.PlaylistExpander trackExpander = expander
                        .fromResources(this,
                                com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_files,
                                com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_titles,
                                com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_descriptions,
                                com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.playlistId = getClass().getName();
                currentPlaylist = trackExpander.build();

                updateAdapter();
            }
        } else {
            // While the manager is busy, the flags come from the bundle on recreation and are
            // computed only on a fresh start; an expansion in progress shows the spinner until its
            // broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_types,
                        com.bralara.lagu.malaysia.lengkap.R.array.Audio437403_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio437403_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Lets the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Sets the initial tints from the theme; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary color of -1 leaves the control bar background alone; the secondary color goes to
     * applyToolbarColors, which treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * serviceBinding marks a bind that has been requested, so neither onStart nor playTrack
     * requests a second one; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Binds both services, registers the three receivers (each only when not already registered)
     * and redraws the seek bar. The bind is asynchronous, so the first redraw usually shows the
     * stopped state until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            // Player type 0 is also sent with the play requests from the play button and the cache
            // path.
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent inside the app's own
        // process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id, which is how
     * onContextItemSelected decodes it. Nothing is added for an invalid row, and the ringtone
     * entry appears only on devices with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(index)) {
            return;
        }

        AudioItem t = (AudioItem) currentPlaylist.getItem(index);
        if (t != null) {
            menu.setHeaderTitle(t.title);
            menu.add(TRACK_INFO_GROUP_ID, index, 0, com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_title);
        }

        int groupId = RINGTONE_GROUP_ID;
        if (ringtoneEnabled && hasPhone()) {
            menu.add(groupId, index, 0, com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_ringtone);
        }

        groupId = NOTIFICATION_SOUND_GROUP_ID;
        if (notificationEnabled) {
            menu.add(groupId, index, 0, com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_notification_sound);
        }

        groupId = ALARM_SOUND_GROUP_ID;
        if (alarmEnabled) {
            menu.add(groupId, index, 0, com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_alarm_sound);
        }

        groupId = SHARE_GROUP_ID;
        if (shareEnabled) {
            menu.add(groupId, index, 0, com.bralara.lagu.malaysia.lengkap.R.string.audio_context_menu_share);
        }

    }

    /**
     * Play, pause and stop are sent to the service as intents. Prev and next go to the service
     * only while it plays this playlist; otherwise they just move the local current index and
     * redraw the list. The shuffle button toggles the saved mode, and the repeat button cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == com.bralara.lagu.malaysia.lengkap.R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service on every play, so playing here after
                // another list switches the service to this one.
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.bralara.lagu.malaysia.lengkap.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == com.bralara.lagu.malaysia.lengkap.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == com.bralara.lagu.malaysia.lengkap.R.id.prev) {
            // prev and next are not tested for null here because isPlayingThisPlaylist already
            // requires a bound service.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == com.bralara.lagu.malaysia.lengkap.R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == com.bralara.lagu.malaysia.lengkap.R.id.indicator_shuffle) {
            // The toggle reads the saved mode, not the playlist's, so it follows what the
            // indicator last showed.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.bralara.lagu.malaysia.lengkap.R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(com.bralara.lagu.malaysia.lengkap.R.string.audio_shuffle_is_off));
        } else if (id == com.bralara.lagu.malaysia.lengkap.R.id.indicator_repeat) {
            // For example, a saved ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs
            // toast.
            switch (getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.bralara.lagu.malaysia.lengkap.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.bralara.lagu.malaysia.lengkap.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.bralara.lagu.malaysia.lengkap.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Group ids shared by onCreateItemContextMenu and onContextItemSelected; groups 11 to 19 are
     * handled in onContextItemSelected but are not added by onCreateItemContextMenu.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int CACHE_GROUP_ID = 11;
    private static final int CACHE_DOWNLOAD_GROUP_ID = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_SELECTED_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int CACHE_DELETE_GROUP_ID = 19;

    /**
     * The item id is the row index; -1 means the item did not come from a row menu and goes to
     * super. Every group handled here returns true, even when its checks stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Remembers the item and opens the waiting dialog; preparing that dialog is what
            // starts the lookup.
            case TRACK_INFO_GROUP_ID: {
                if (currentPlaylist != null) {
                    AudioItem a = (AudioItem) currentPlaylist.getItem(index);
                    if (a != null) {
                        a.type.isLiveStream();
                        trackInfoItem = a;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                break;
            }
            // If the app may already write system settings, it goes straight to the storage
            // permission step; otherwise the settings screen is asked for first. The ringtone,
            // notification and alarm cases pass menu types 1, 2 and 3.
            case RINGTONE_GROUP_ID: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case NOTIFICATION_SOUND_GROUP_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case ALARM_SOUND_GROUP_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            // Shares the row's text through ACTION_SEND. A missing playlist or item gives a toast,
            // and a successful start returns right away.
            case SHARE_GROUP_ID: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(com.bralara.lagu.malaysia.lengkap.R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;
            }
            // Downloads a cacheable, non-live track and lets the cache service start playback when
            // done. The play intent carries the index, playlist id, manager prefix, title and a
            // pending intent that reloads the playlist file, so the service can rebuild the
            // playlist without this activity.
            case CACHE_GROUP_ID: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from IdGenerator, so one
                        // that matches an earlier intent does not take over that earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio437403_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio437403_PlaylistManager.createLoadIntent(this, "Audio437403_playlist.json");
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a pending intent, the download is not started and only an error
                        // toast is shown.
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    com.bralara.lagu.malaysia.lengkap.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent that starts the service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case PLAY_GROUP_ID:
            case PLAY_SELECTED_GROUP_ID: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Plain download, with auto play off on the intent path.
            case CACHE_DOWNLOAD_GROUP_ID: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service; nothing is sent by intent here.
            case CACHE_CANCEL_DOWNLOAD_GROUP_ID: {
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Pauses only when the service plays this playlist and this row is its current track;
            // other rows do nothing.
            case PAUSE_GROUP_ID: {
                Intent pauseTrackIntent = null;
                if (audioService == null) {
                    break;
                }
                boolean playingThisPlaylist = (currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index));
                if (!playingThisPlaylist) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                pauseTrackIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseTrackIntent);
                break;
            }
            // Same conditions as pause, but sends the stop action.
            case STOP_GROUP_ID: {
                Intent stopTrackIntent = null;
                if (audioService == null) {
                    break;
                }
                boolean playingThisPlaylist = (currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index));
                if (!playingThisPlaylist) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                stopTrackIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopTrackIntent);
                break;
            }
            // Rewinds to 0 when the row is the track being played, and sets the row's stored cache
            // progress to 0 when the cache service is bound. The list is redrawn only if one of
            // these happened.
            case RESET_GROUP_ID: {
                if (audioService == null || currentPlaylist == null) {
                    break;
                }
                boolean playingThisPlaylist = (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index));
                boolean needToUpdate = false;
                if (playingThisPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    needToUpdate = true;
                }
                if (cacheService != null) {
                    cacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                    needToUpdate = true;
                }
                if (!needToUpdate) {
                    break;
                }
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Deletes the row's cached file through the bound service, or by a DELETE intent when
            // it is unbound.
            case CACHE_DELETE_GROUP_ID: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose reference still points at the service. A
            // cleared reference leaves audioService null, and the later steps check for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBarState();
            // Restores the paused blink after rebinding, as the Paused broadcast would.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles playlists. When the service holds a non-empty playlist with the same
            // identity, the activity adopts the service's instance so both share one object. When
            // the service has none or an empty one, it receives the local playlist. A different
            // playlist in the service is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending auto play runs here when the playlist was ready before the service
                // connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The indicators are redrawn from the saved preferences, not from the service.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. Callers
     * set currentPlaylist to newPlaylist first, so the isEqualTo test compares the service's list
     * with the new one. When the two differ but are the same playlist, the index of the item being
     * played is found again in the new list.
     */
    void syncPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                // A service busy with a different playlist still gets the new one at the end; only
                // the index carry-over is skipped.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // When the service's own index no longer points at its current item, the item is
                // looked up in the new list, first as an item and then by URI. For example, a
                // track that moved from index 3 to 5 resumes as index 5. An index not found stays
                // unset.
                if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes over the service's playback state so the list shows the same
            // playing or paused state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * On connect, the cache service switches to the shared cache file and merges the older
     * per-screen file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio437403_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Looks up the seek bar again on each call, because onStop clears it. While the service plays
     * this playlist, the bar shows duration and position, starts polling if playing, and seeks on
     * user drags. Otherwise the controls reset to zero, the title goes back to the no-track text,
     * the blink stops and the list is redrawn.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean playingThisPlaylist = (audioService != null && isPlayingThisPlaylist());
        if (playingThisPlaylist) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                String defaultTitle = getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track);
                // The service's text replaces the title when there is no cached view, no title
                // yet, or only the no-track placeholder; a message such as an error text stays.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(defaultTitle)) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int current = audioService.getPosition();
                String time;
                // -1 means the position is unknown, shown as 0 and "0:00"; a duration of -1 is
                // shown the same way.
                if (current != -1) {
                    seekBar.setProgress(current);
                    time = TimeFormatter.format(current);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int total = audioService.getDuration();
                time = total != -1 ? TimeFormatter.format(total) : "0:00";
                setTotalTime(time);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call. Only user drags seek, and only
            // while this playlist is playing; the time label follows the drag in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    boolean playingThisPlaylist = isPlayingThisPlaylist();
                    if (playingThisPlaylist) {
                        audioService.seekTo(progress);
                    }

                    String time = TimeFormatter.format(progress);
                    setCurrentTime(time);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            String defaultTitle = getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track);
            setTrackTitle(defaultTitle);
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * After returning from the background, an expandable playlist is refreshed from the manager's
     * last status: EXPANDED starts a new expansion, and SAVED reloads the file within a day. Other
     * statuses leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio437403_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECONDS);
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which still fits in an int before it is widened to
     * long.
     */
    private static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * Publishes currentPlaylist in the manager's shared slot before starting the SAVE request,
     * since the request carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.action.SAVE",
                null, this, Audio437403_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437403_playlist.json");
        Audio437403_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Keeps share as an always-visible icon or removes it, and keeps refresh only for expandable
     * playlists; a refresh requested before the menu existed starts its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.bralara.lagu.malaysia.lengkap.R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(com.bralara.lagu.malaysia.lengkap.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.bralara.lagu.malaysia.lengkap.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.bralara.lagu.malaysia.lengkap.R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(com.bralara.lagu.malaysia.lengkap.R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.bralara.lagu.malaysia.lengkap.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode_off
                        : com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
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
     * Handled items return true; anything left unhandled goes to super. The shuffle items apply
     * their mode but still report unhandled, and the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Playlist.RepeatMode repeatMode;
        String toastMessage;

        switch (item.getItemId()) {
            case com.bralara.lagu.malaysia.lengkap.R.id.refresh: {
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = null;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;
            }
            case com.bralara.lagu.malaysia.lengkap.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = null;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;
            }
            case com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                } else {
                    handled = false;
                }
                break;
            }
            case com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                } else {
                    handled = false;
                }
                break;
            }
            case com.bralara.lagu.malaysia.lengkap.R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                } else {
                    handled = false;
                }
                break;
            }
            case com.bralara.lagu.malaysia.lengkap.R.id.goto_current_track: {
                Toast.makeText(this, com.bralara.lagu.malaysia.lengkap.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Prefers the service's now-playing text unless it is the no-track placeholder, and
            // adds the URI when the current item is shareable. Without a service track, the local
            // playlist's current item is used, and an empty result falls back to the app name.
            case com.bralara.lagu.malaysia.lengkap.R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    String defaultTitle = getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track);
                    if (title != null && title.length() > 0 && !title.equals(defaultTitle)) {
                        text = getString(com.bralara.lagu.malaysia.lengkap.R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (currentPlaylist != null
                        && currentPlaylist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(com.bralara.lagu.malaysia.lengkap.R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;
            }

            case com.bralara.lagu.malaysia.lengkap.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return !handled ? (super.onOptionsItemSelected(item)) : true;
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of waiting behind
     * it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Keys match those read in onCreate. The scroll offset is captured only while the info dialog
     * is showing, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops view references. Playback started
     * with startService is not stopped here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio437403_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel(true) asks for interruption; the sync loop also checks isCancelled on each row.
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

        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Cancels the running lookup and clears its item, so a result still in flight finds a mismatch
     * and shows nothing; the blink timer is stopped explicitly.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. OK and cancel both clear showingTrackInfo.
     * Cancelling the waiting dialog stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(com.bralara.lagu.malaysia.lengkap.R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(com.bralara.lagu.malaysia.lengkap.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.bralara.lagu.malaysia.lengkap.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel acts only when a task is set; showTrackInfoAsync clears the
                        // task first, so a cancel after a live-stream result does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown only when its value
     * is non-empty, and the saved scroll is posted so it runs after layout. For the waiting
     * dialog, the lookup is started, chosen by whether the item is a live stream, an asset or
     * another stream.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(com.bralara.lagu.malaysia.lengkap.R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.album_heading);
                    line = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.year_heading);
                    line = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.description_heading);
                    line = trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted because the new text has not been laid out yet,
                            // and an immediate scrollTo would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.bralara.lagu.malaysia.lengkap.R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        String url = trackItem.uri;
                        // A URL that failed before goes straight to the dialog with empty metadata
                        // instead of being fetched again.
                        if (!isNewHtml(url)) {
                            showTrackInfoAsync(trackItem, TrackMetadata.empty());
                        } else {
                            trackInfoItem = trackItem;

                            // A failed fetch keeps the URL in lastBadHtml, which makes the next
                            // request for the same stream skip the network fetch.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio437403_MetadataListener(this, trackItem));
                            trackInfoTask = task;
                            task.execute(new String[]{url});
                        }
                    } else {
                        // Asset and stream items are read by a tag-reading task, and its callback
                        // posts the result to the main thread.
                        trackInfoItem = trackItem;

                        TrackInfoCallback resultHandler = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // The tags win where present; without tags the item's own fields
                                // are shown. The description always comes from the item.
                                trackInfoTitle = ((result != null) && (result.title != null)) ? result.title : trackItem.title;
                                trackInfoArtist = (result != null) ? result.artist : trackItem.artist;
                                trackInfoAlbum = (result != null) ? result.album : trackItem.album;
                                trackInfoYear = (result != null) ? result.year : trackItem.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

                                            // Only the lookup that is still current may show its
                                            // result; one that was cancelled or replaced just
                                            // clears state.
                                            if (trackInfoItem == trackItem) {
                                                if (trackInfoTitle != null
                                                        && trackInfoTitle.length() > 0) {
                                                    // A title equal to the no-title text is shown as a
                                                    // toast instead of a dialog, and an empty title
                                                    // gives the no-info toast.
                                                    if (!trackInfoTitle
                                                            .equals(getString(com.bralara.lagu.malaysia.lengkap.R.string.track_has_no_title))) {
                                                        showingTrackInfo = true;
                                                        showDialog(DIALOG_TRACK_INFO);
                                                    } else {
                                                        showToast(getString(com.bralara.lagu.malaysia.lengkap.R.string.track_has_no_title));
                                                    }
                                                } else {
                                                    showToast(getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track_info));
                                                }
                                            }

                                            trackInfoTask = null;
                                            trackInfoItem = null;
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through AssetManager.openFd. A failure clears the
                        // lookup and shows a toast naming the file.
                        if (trackItem.isAsset()) {
                            AssetInfoTask gatherer = new AssetInfoTask(resultHandler);
                            trackInfoTask = gatherer;
                            try {
                                String assetPath = trackItem.uri;
                                // A non-empty folder is prefixed, so folder "music" and url
                                // "a.mp3" open "music/a.mp3".
                                if (currentPlaylist != null && currentPlaylist.folder != null
                                        && !"".equals(currentPlaylist.folder)) {
                                    assetPath = currentPlaylist.folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                gatherer.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                            String message = String.format("%s: %s",
                                                    getString(com.bralara.lagu.malaysia.lengkap.R.string.metadata_error_with_file), trackItem.uri);
                                            showToast(message);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are read from their URI by StreamInfoTask.
                            StreamInfoTask gatherer = new StreamInfoTask(resultHandler);
                            trackInfoTask = gatherer;
                            gatherer.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no item stored, the waiting dialog closes and a no-URL toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                String message = getString(com.bralara.lagu.malaysia.lengkap.R.string.track_has_no_url);
                                showToast(message);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Reconciles the cache service's per-URL records with the files on disk and with what the
     * player is doing, on a background thread. It returns whether anything changed so
     * onPostExecute can redraw the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437403 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever any record is changed, and is returned as the task result.
            Boolean notify = Boolean.valueOf(false);
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean saveQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = playingThisPlaylist
                            ? (AudioItem) activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = (AudioItem) activity.currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean currentTrack = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getCacheItem(url);
                            // A record marked downloaded keeps its flag only while caching is
                            // enabled and the file still exists; otherwise the flag is cleared.
                            if (item.downloaded) {
                                if (!(keepCached && activity.isCachedFilePresent(item.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    notify = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.isCachedFilePresent(item.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                notify = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // With auto download on, queued cacheable non-live items start
                            // downloading.
                            if (saveQueued && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !currentTrack) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    notify = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service changes nothing
                        // here.
                        if (playingThisPlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemStatus(url, newState);
                                notify = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                notify = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the disk checks run, and rows whose records need
                    // no change are skipped without setting notify.
                    int count = activity.currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = (AudioItem) activity.currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        if (!activity.cacheService.hasItem(url)) {
                            continue;
                        }

                        CacheItem item = activity.cacheService.getCacheItem(url);
                        if (item.downloaded) {
                            if (!(keepCached && activity.isCachedFilePresent(item.fileName))) {
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                continue;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            if (keepCached && activity.isCachedFilePresent(item.fileName)) {
                                activity.cacheService.setItemFlag(url, true);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }

                        notify = true;
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return notify;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean notify = (Boolean) result;
            if (!isCancelled() && notify.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this screen's playlist.
     * STATE_CHANGED carries a PlaybackState constant name, which valueOf turns back into the enum,
     * so an unknown name throws. After any state change the list is redrawn so row indicators
     * follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateText);
                switch (state) {
                    // On stop the bar and time reset and the blink ends; a real title is blanked,
                    // while the no-track text is left as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        String defaultText = getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track);
                        if (statusText != null && !statusText.equals(defaultText)) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing redraws the whole seek bar, which also restarts position polling.
                    case Playing: {
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = null;
                text = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            String defaultText = getString(com.bralara.lagu.malaysia.lengkap.R.string.no_track);
                            if (statusText != null && !statusText.equals(defaultText)) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Applies the manager's results. LOADED and EXPANDED both adopt the published playlist with
     * the saved modes, sync it with the service and redraw; LOADED also saves the file back and
     * restores the seek bar and blink, and EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares against the old
                // playlist; a service with no playlist counts as playing this one and receives the
                // new list.
                boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist playlist = Audio437403_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        syncPlaylist(currentPlaylist);
                    }

                    updateAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarState();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist playlist = Audio437403_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        syncPlaylist(currentPlaylist);
                    }

                    updateAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager published no playlist.
                stopRefresh();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437403.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus constant name; only ERROR_EXPANDING acts,
                // stopping the spinner.
                String mode = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (mode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(mode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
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
}
