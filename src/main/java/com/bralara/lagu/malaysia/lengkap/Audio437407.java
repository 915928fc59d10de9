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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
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

/**
 * Serves as the click listener for every control button wired in onCreate and as both row
 * listeners passed to PlaylistAdapter in bindAdapter. Button taps, row taps and row context menus
 * therefore all land in this one object and share its playlist and service fields.
 */
public class Audio437407 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Found in onCreate and required by the layout; playTrack, updatePlayerUi and
     * AudioServiceReceiver read its adapter without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so bindAdapter can scroll back to the saved row and savePlaybackPrefs can read the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;

    /**
     * -1 marks the id as not yet resolved. onCreate fills it once through AppNameResolver, and
     * both share actions use it to name the app when no track label is available.
     */
    int appNameId = -1;

    /**
     * The list shown in the rows. It is replaced by a built, loaded or expanded playlist. When
     * isSamePlaylist matches, onServiceConnected swaps in the service's own object, so both sides
     * then share one list.
     */
    private Playlist playlist;

    /**
     * Set from Playlist.isExpandable or from the saved bundle. When true, the playlist travels
     * through the manager's LOAD and EXPAND intents, is saved in onStop and is reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, bindAdapter or onServiceConnected starts index 0. onCreate sets it false, and
     * each of those two consumers clears it after use.
     */
    private boolean autoPlayFirst;

    /**
     * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes the item when this
     * is false. It survives rotation through the saved bundle.
     */
    private boolean refreshNeeded;
    /**
     * Records that stopRefreshAction ran before the menu existed, so onCreateOptionsMenu replays
     * it once refreshItem is found.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;

    /**
     * Cached title view. It is nulled in playTrack and onStop, so the next setTrackTitle finds it
     * again and updatePlayerUi treats the title as needing a reload from the service.
     */
    private TextView trackTitleView;

    /**
     * Lazily found by setCurrentTime, setTotalTime and resetProgress. updatePlayerUi looks the
     * seek bar up again on every call because onStop nulls it.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Fetched in onCreate, and again by updatePlayerButtons if null; exactly one of the two is
     * made visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * State of the track info dialog (id 2). showingTrackInfo stays true from showTrackInfo until
     * the dialog's OK or cancel, and is saved so the content can be rebuilt after recreation.
     * trackInfoScrollY restores the description's scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched while the progress dialog (id 3) is up. It is saved
     * as a parcelable. onPrepareDialog for id 3 starts a fetch for it, or removes the dialog when
     * it is null.
     */
    AudioItem pendingTrackItem;
    /**
     * Text for the sections of dialog 2; a null or empty value hides that section's heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean trackInfoRetained;
    private View trackInfoView;

    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and time texts. applyToolbarColor recomputes it from the swatch or the
     * toolbar theme, and both tints share this start value until then.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when they are off. applyToolbarColor derives it from the toolbar
     * theme, or copies activeColor when no theme is set.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Feature switches for the context-menu entries. Each is checked when the menu is built and
     * again when an entry is chosen. shareMenuEnabled decides whether the toolbar share item is
     * kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Obtained in onCreate, before onStart registers the receivers, because registration and
     * unregistration both go through it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcast;
    /**
     * Receivers registered in onStart and unregistered and nulled in onStop; the null checks keep
     * each one registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Current phase of the blinking position text; blinkTimer flips it on each tick.
     */
    private boolean blinkState = false;
    /**
     * serviceConnected is true between onServiceConnected and either onServiceDisconnected or
     * onStop. serviceBinding marks a bind in flight, so onStart does not bind twice.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private final Handler handler = new Handler();
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It can therefore
     * still be non-null after onStop unbinds, and playTrack rebinds in that case.
     */
    private AudioService audioService;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. bindAdapter or onServiceConnected plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A set-as request held across a permission dialog or the write-settings screen. Type codes
     * are 1 ringtone, 2 notification and 3 alarm, matching the context-menu group ids and the
     * permission request codes. -1 in either field means no request is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private CacheServiceHolder cacheDownload;
    /**
     * Set by cacheConnection. onStop unbinds and nulls the service, and most cache actions fall
     * back to a start intent while it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether a title still needs
     * filling or clearing.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop, so its loop stops at the next isCancelled check and its
     * result is not applied.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The running info task started from onPrepareDialog for dialog 3. It is cancelled when that
     * dialog is cancelled or the activity is destroyed, and showTrackInfo clears it once results
     * arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI compared by differsFromLastBad; while a live stream's URI equals it, that stream's
     * metadata is not fetched. It is restored from and saved to the bundle, and it is volatile so
     * a write on any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Builds share text for a row: the title, then the non-empty parts of artist, album and year
     * in parentheses, then the URI when the item is shareable, all wrapped in the listening_to
     * string. Title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)"; with only
     * album "B" it gives "Song (B)". With no title the URI alone is used and the shareable check
     * is skipped. A null item gives an empty label.
     */
    private String getTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // The URI is appended after a space; the length check always passes here because
                // only a non-empty title reaches this branch.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackLabel = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        // Even an empty label is wrapped in listening_to here, so callers get the formatted
        // resource string, not the raw label.
        String labelText = getString(R.string.listening_to, trackLabel);
        return labelText;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is granted. Without the permission, the request is saved in pendingType and pendingPosition,
     * and the permission is requested with the type code as request code, after a rationale dialog
     * when Android asks for one; onRequestPermissionsResult then finishes the job. With the
     * permission, codes 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM, and the pending fields are cleared. Code 3 becomes TYPE_ALARM, whose value is 4,
     * so these codes are not the RingtoneManager values themselves.
     */
    private void handleSetAs(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.
                WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType still holds the type stored above, so the result arrives
                            // in onRequestPermissionsResult under the same code.
                            ActivityCompat.requestPermissions(Audio437407.this, new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel, or any other button, drops the request so that a later
                            // permission result cannot act on stale values.
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
                        new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
            } else {
                ActivityCompat.requestPermissions(Audio437407.this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returning here keeps pendingType and pendingPosition for the permission callback;
            // only the granted path falls through to clear them.
            return;
        } else {
            switch (type) {
                case 1:
                    setAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks Audio437407_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis
     * through unchanged. onCreate passes 0 while track info is showing or being fetched, and one
     * day otherwise. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and a not-loaded result falls back to expandPlaylist.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
                "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.action.LOAD", null, this,
                Audio437407_PlaylistManager.class);
        playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437407_playlist.json");
        playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Fills the dialog 2 fields for item. With real metadata, the title gets two line breaks and
     * the stream's song title, so "Radio" plus "Tune" becomes "Radio", a blank line, then "Tune";
     * an empty song title leaves just "Radio". The status block lists online state, current and
     * unique listeners, peak, max and bitrate on five lines. Artist, album and year are always
     * blanked here, so those sections stay hidden, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast = "";
        // TrackMetadata.empty() is compared by reference, so only null or that exact instance takes
        // the short path without listener statistics.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
        } else {
            String newLine = System.getProperty("line.separator");
            String description = metadata.getSongTitle();
            trackInfoTitle = description.length() > 0 ? item.title + newLine + newLine + description :
                    item.title;
            String status = metadata.online != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            shoutcast = status + newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows fetched metadata for item. The pending fields are cleared at once, so cancelling the
     * progress dialog afterwards finds no task to cancel and saved state carries no pending item.
     * The dialog swap is posted to handler, which was created with the activity on its main
     * thread. Dialog 3 is therefore removed and dialog 2 shown there, whatever thread calls this
     * method, and trackInfoScrollY is reset so the new description starts at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the existing icon. SEQUENTIAL, and any unexpected value through
     * default, also resets the icon to the shuffle drawable before tinting it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.
                            SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.
                            SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE, and shows toast when it is non-empty.
     * The local list is shuffled first. The service list is shuffled only when there is no local
     * list or hasSameOrder reports a different order, which avoids a second shuffle when, as after
     * onServiceConnected, both fields hold one list. readShuffleMode sees the stored value at
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist currentPlaylist = this.playlist;
                if (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Picks the icon and tint per mode: ONE_TRACK shows the repeat-one icon in the active tint,
     * ALL_TRACKS the plain repeat icon in the active tint, and OFF or any other value the plain
     * icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.
                            SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.
                            SRC_IN);
                    break;
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.
                            SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode and to the local playlist's field,
     * redraws the indicator, and stores the name under REPEAT_MODE for readRepeatMode and the next
     * playlist build.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share clickListener, so callers switch on the button id it receives.
     * cancelListener covers back presses and taps outside, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, clickListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        alertBuilder.setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    /**
     * Shows pause only when playing is true and this screen's playlist is the service's current
     * one; otherwise play is shown. Music started from another playlist, for example, leaves play
     * visible here. Buttons are looked up again if onCreate did not find them.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlaylistActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps filePath to its place in the service's cache folder and checks that the file exists.
     * With no bound cache service, or with a null or empty path, it reports false, which
     * CacheSyncTask treats as not cached.
     */
    private boolean isFileCached(String filePath) {
        if (this.audioCacheService != null && filePath != null && filePath.length() > 0) {
            String cachePath = this.audioCacheService.getCachePath(filePath);
            File cacheFile = new File(cachePath);
            return cacheFile.exists();
        }
        return false;
    }

    /**
     * True for a non-null URI that is not the stored lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as different. onPrepareDialog fetches live-stream metadata only when
     * this is true.
     */
    private boolean differsFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow writing system settings, which the context menu requires before any
     * set-as action. OK opens the system write-settings screen for this package with request code
     * 50 and keeps the request in the pending fields; onActivityResult for 50 then resumes through
     * handleSetAs if the grant was given. Cancel, back or any other button clears the request.
     */
    private void handleWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Hands a newly loaded playlist to the bound service while keeping the service's place. If the
     * service's list is not equal to the current local one and isSamePlaylist says it is a
     * different playlist, the method returns and the service keeps its own list. Otherwise the
     * current index is carried over: the service's index is kept when its item is the service's
     * current item, and if not, that current item is searched for by identity and then by URI.
     */
    private void applyPlaylist(Playlist playlist) {
        if (this.audioService != null) {
            if (playlist != null) {
                Playlist serviceList = this.audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.prepare();
                    if (!serviceList.isEqualTo(this.playlist)) {
                        if (!serviceList.isSamePlaylist(playlist)) {
                            return;
                        }
                        // For example, if the service sits at index 2 but its current item now
                        // appears at index 5 of the loaded list, the loaded list's index becomes
                        // 5. If the item is missing, the result is -1, fails isValidIndex, and the
                        // loaded list keeps its own index.
                        int index = serviceList.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                                this.audioService.getCurrentItem())) {
                            index = -1;
                            AudioItem item = this.audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    index = playlist.indexOfUri(item.uri);
                                }
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // Copies the playback state so the new list reports the service's state; with
                    // no service list, the new list is handed over without this step.
                    playlist.playbackState = this.audioService.getPlaybackState();
                }
                // startIndex is reset to 0 whenever this screen hands the service a list, as in
                // every other hand-over in this activity.
                this.audioService.setPlaylist(playlist);
                this.audioService.startIndex = 0;
            }
        }
    }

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

    /**
     * Recolors the player controls. Color.WHITE means no usable swatch color: activeColor then
     * becomes the toolbar theme's text color, or stays unchanged when there is no toolbar_theme
     * attribute. inactiveColor is derived from that theme and activeColor, or equals activeColor
     * without a theme. Play, pause, prev, next, the title and both times take the active tint, and
     * shuffle and repeat take the inactive one, so an enabled mode looks off until
     * updateShuffleIndicator or updateRepeatIndicator runs again.
     */
    private void applyToolbarColor(int customColor) {
        if (customColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                customColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.activeColor = customColor;
            }
        } else {
            this.activeColor = customColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme),
                    this.activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for the row at position, where type is a RingtoneManager TYPE_
     * value. It gives up with a long toast when storage is not mounted, when there is no playlist
     * or item, when the item is a live stream, or when a ringtone is asked for on a device with no
     * phone radio; the type == 1 test matches TYPE_RINGTONE, whose value is 1. The intent carries
     * the item, the playlist folder and the type.
     */
    private void setAs(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSetAsLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSetAsLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts playback of row index from this screen's playlist. The row must exist in the adapter.
     * The playlist then goes to the service with startIndex 0 and autoplay off, and a play intent
     * carries TRACK_INDEX. Nothing happens without a service reference, so the bind branch runs
     * only when audioService survives from an earlier connection that onStop has unbound;
     * onServiceConnected then refreshes the UI.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached view makes the next updatePlayerUi reload the title from the
            // service instead of keeping the old one.
            this.trackTitleView = null;
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
           this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager TYPE_ value to its label string. Anything else throws
     * IllegalArgumentException, including set-as code 3, since TYPE_ALARM is 4; setAs only passes
     * TYPE_ constants.
     */
    private String getSetAsLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * statusText is updated before the view lookup, so it stays accurate for the bundle and for
     * the no_track comparisons even when the title view is absent.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.trackTitleView == null) {
           this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio437407_PlaylistManager. A bare
     * expander with the storage key, automatic expand mode, the stored shuffle and repeat modes,
     * and this class name as id is built and placed in the manager's loaded-playlist slot. Unlike
     * onCreate's non-expandable path, it is not filled from resources here, because the array ids
     * travel in the EXPAND intent. The manager is asked to save after expanding, and the result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio437407_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio437407/playlist_862328_245788_437407";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        playlistExpander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = readRepeatMode();
        playlistExpander.repeatMode = repeatMode;
        playlistExpander.playlistId = getClass().getName();
        Playlist expandedPlaylist = playlistExpander.build();
        Audio437407_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio437407_track_files);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio437407_track_titles);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio437407_track_descriptions);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio437407_track_types);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
            "Audio437407_playlist.json");
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);
        // Expands the refresh item's action view, or records refreshPending if the menu is not
        // built yet; PLAYLIST_EXPANDED and ERROR_EXPANDING collapse it again through
        // startRefreshAction.
        stopRefreshAction();
    }

    /**
     * Attaches the current playlist to the list. The first call creates a PlaylistAdapter with
     * this activity as click and context-menu listener, and later calls only swap the playlist. It
     * then scrolls to the "listIndex" row that savePlaybackPrefs stored in this activity's private
     * preferences. With both a playlist and a service, a pending autoPlayTrack wins over
     * autoPlayFirst. autoPlayTrack is reset to -1 even when it was not played, and autoPlayFirst
     * is cleared in either case.
     */
    private void bindAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                this.playlist, R.layout.audio_list_row_audio437407);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        boolean samePlaylist = false;
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or when it is paused on another playlist;
                // a service paused on this same playlist is left alone so its place is kept.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                samePlaylist = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * to the playlist, then the service, then OFF is reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as readRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's playback state name and its current index. Nothing is saved without a layout
     * manager. onPause and the refresh action call this, and bindAdapter reads "listIndex" back.
     */
    private void savePlaybackPrefs() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        int index = this.playlist.getCurrentIndex();
                        edit.putInt("currentTrack", index);
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates and for AudioServiceReceiver: true only when a service is known
     * and isSamePlaylist says it holds this screen's playlist.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23, where the user grants this permission at
     * runtime. Below that level the permission comes with the install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumes a phone radio when TelephonyManager is unavailable. Only PHONE_TYPE_NONE reports
     * false, which hides the ringtone menu entry and makes setAs refuse ringtones.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
           if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
               phoneCapable = false;
           }
        }
        return phoneCapable;
    }

    /**
     * refreshPending ends up true exactly when the item is missing at call time, so
     * onCreateOptionsMenu replays this call later.
     */
    private void stopRefreshAction() {
        boolean willPending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            willPending = false;
        }
        this.refreshPending = willPending;
    }

    /**
     * Collapses the refresh item's action view and drops any replay request; onStop calls it, so a
     * rebuilt menu starts collapsed.
     */
    private void startRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Zeroes the seek bar and the current time; the total time is left as it is.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. Without a service, or when
     * the service holds another playlist, everything resets to zero and no_track, blinking stops,
     * and the rows are redrawn. Otherwise the seek bar spans the track duration. The title is
     * reloaded from the service only when the view was lost or still shows no_track, a position or
     * duration of -1 shows "0:00", and while playing, progressUpdater is scheduled one second
     * ahead.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null || this.statusText == null
                    || this.statusText.equals(getString(R.string.no_track))) {
                    String title = this.audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int progress = this.audioService.getPosition();
                String timeText = "0:00";
                if (progress != -1) {
                    this.seekBar.setProgress(progress);
                    timeText = TimeFormatter.format(progress);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(timeText);
                timeText = "0:00";
                progress = this.audioService.getDuration();
                if (progress != -1) {
                    timeText = TimeFormatter.format(progress);
                }
                setTotalTime(timeText);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // Installed on every call. Only user drags seek, and only while this playlist is the
            // active one, but the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean isPlaying = this.audioService.isPlaying();
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * The SAVE intent carries only the file name, so the list itself goes through the manager's
     * static slot. onStop calls this only for expandable playlists, and only when no save or
     * expand is already running.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.action.SAVE", null, this,
                Audio437407_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
            "Audio437407_playlist.json");
        Audio437407_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stops the timer and forces the position text visible, because a tick may have left it
     * INVISIBLE.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the playlist index as every item id and the action as the group id:
     * 6 track info, 1 ringtone (only with a phone radio), 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid index, and a null item only changes the header and skips the
     * info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled && isPhoneCapable()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437407_activity_title);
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
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
     * Request code 50 comes from handleWriteSettings. If the write-settings grant now holds, the
     * pending set-as request resumes through handleSetAs, which may still ask for storage
     * permission; if not, the request is dropped. super runs for every code, 50 included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingPosition != -1) {
                    handleSetAs(this.pendingType, this.pendingPosition);
                }
            } else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
   }

    /**
     * Handles the control buttons. Play hands the playlist to the service and sends a play intent
     * for the playlist's current index with PLAYER_TYPE 0; pause and stop just send their actions
     * when a service is known. Prev and next go through the service only when this playlist is
     * active. Otherwise they move the local playlist's cursor and redraw the rows without playing
     * anything. Shuffle toggles the stored mode, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS
     * and back to OFF.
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
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                int index = 0;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass());
                startService(prevIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                startService(nextIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode sm = readShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, getString(R.string.audio_shuffle_is_on));
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode rm = readRepeatMode();
            switch (rm) {
                case OFF:
                    rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Runs the context action chosen for a row. Set-as groups 1 to 3 check the write-settings
     * grant first, then the storage permission through handleSetAs. Group 4 shares the track label
     * as plain text through ACTION_SEND. Group 6 breaks out of the switch and is handled after it.
     * Groups 11 to 19 download, cancel, play, pause, stop, rewind or delete cache entries. Every
     * group that breaks out returns true, handled or not; only an item id of -1 or an unknown
     * group reaches super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Group IDs are the ones given to menu.add in onCreateItemContextMenu, and the item ID carries
        // the playlist index of the pressed row, so index is a track position, not a menu ID.
        switch (groupId) {
            case 1:
                // Each set-as case rechecks its feature flag; with the flag off, it breaks and the
                // method still returns true.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSetAs(1, index);
                    } else {
                        handleWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSetAs(2, index);
                    } else {
                        handleWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSetAs(3, index);
                    } else {
                        handleWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String trackTitle = getTrackLabel(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, this.appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                break;
            // Downloads a cacheable, non-live track and plays it when done. A PendingIntent for
            // the service's PLAY action, carrying the index, player type, playlist id, manager
            // prefix and title, is given to the cache service: directly when bound, or inside a
            // DOWNLOAD start intent otherwise.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        Intent autoPlayIntent = null;
                        // A fresh request code per PendingIntent matters. With flags 0, a request
                        // code and intent that match an existing PendingIntent return that one
                        // with its old extras, so another track's index could be played.
                        int requestCode = IdGenerator.next();
                        Playlist ownerPlaylist = this.playlist;
                        String title = audioItem.title;
                        autoPlayIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
                            null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if (ownerPlaylist != null) {
                            autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID",
                                ownerPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio437407_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                        }
                        // The load intent for this playlist's JSON file is wrapped as its own
                        // PendingIntent, also with a fresh request code, and travels inside the
                        // play intent.
                        Intent playlistIntent = Audio437407_PlaylistManager.createLoadIntent(this,
                            "Audio437407_playlist.json");
                        PendingIntent loadPlaylist = PendingIntent.getService(this, IdGenerator.next(),
                            playlistIntent, 0);
                        autoPlayIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                            loadPlaylist);
                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode,
                            autoPlayIntent, 0);
                        if (autoPlay != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoPlay);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",
                                        autoPlay);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Queues a download without autoplay, using the same bound-service or start-intent
            // split as group 11.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, the case breaks.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause, stop and rewind act only when this playlist is the service's and the row is
            // its current track. sameOrValidIndex is declared here and reused by the next two
            // cases.
            case 16:
                boolean sameOrValidIndex = false;
                if (this.audioService != null && this.playlist != null) {
                    sameOrValidIndex = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    sameOrValidIndex = sameOrValidIndex && this.playlist.isCurrentIndex(index);
                    if (sameOrValidIndex) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                sameOrValidIndex = false;
                if (this.audioService != null && this.playlist != null) {
                    sameOrValidIndex = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    sameOrValidIndex = sameOrValidIndex && this.playlist.isCurrentIndex(index);
                    if (sameOrValidIndex) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Rewind seeks the active track to 0 and resets its stored progress. For any other
            // row, only the stored progress is reset, which needs the cache service. true is
            // returned early only when an adapter exists to redraw.
            case 18:
                sameOrValidIndex = false;
                if (this.audioService != null && this.playlist != null) {
                    sameOrValidIndex = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    sameOrValidIndex = sameOrValidIndex && this.playlist.isCurrentIndex(index);
                    if (sameOrValidIndex) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        sameOrValidIndex = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        sameOrValidIndex = true;
                    } else {
                        sameOrValidIndex = false;
                    }
                    if (sameOrValidIndex) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when bound or through a DELETE start intent
            // otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
    // Group 6 arrives here. The item is stored as pendingTrackItem and showDialog(3) shows the
    // progress dialog, whose onPrepareDialog starts the metadata fetch for that item.
    if (groupId == 6) {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                audioItem.type.isLiveStream();
                this.pendingTrackItem = audioItem;
                showDialog(3);
            }
        }
    }
    return true;
    }

    /**
     * Sets up the screen and decides where the playlist comes from. The local broadcast manager is
     * obtained before onStart needs it, and the music controls stub is inflated before the buttons
     * are looked up. Saved state restores the dialog, title and refresh fields, and intent extras
     * are read only on a fresh start, so rotation does not replay AutoPlayTrack. The controls
     * start in theme colors through applyToolbarColor(Color.WHITE).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio437407_activity_title);

        ViewStub toobarViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (toobarViewStub != null) {
            toobarViewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id its own layout gives it.
            toobarViewStub.setInflatedId(-1);
            View inflatedView = toobarViewStub.inflate();
            if (inflatedView == null) {
                toobarViewStub.setVisibility(View.GONE);
            }
        }

        this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppNameResolver.resolveId(this);
        }

        boolean retained = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(
                "GettingTrackInfo");
            // A restored pending item means a metadata fetch was interrupted by recreation;
            // retained then makes the playlist load below use a maximum age of 0.
            retained = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String titleText = savedInstanceState.getString("StatusText");
            this.statusText = titleText;
            if (titleText != null) {
                setTrackTitle(titleText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON and
        // arrives later through PlaylistManagerReceiver, while a fixed playlist is built from the
        // resource arrays at once and bound.
        if (!Audio437407_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437407_track_types,
                R.array.Audio437407_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis = this.showingTrackInfo || retained ? 0 : DateUtils.
                        DAY_IN_MILLIS;
                startLoadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio437407/playlist_862328_245788_437407";
                playlistExpander = playlistExpander.fromResources(this, R.
                    array.Audio437407_track_files, R.array.Audio437407_track_titles, R.
                    array.Audio437407_track_descriptions, R.array.Audio437407_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                playlistExpander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = readRepeatMode();
                playlistExpander.repeatMode = repeatMode;
                playlistExpander.playlistId = this.getClass().getName();
                this.playlist = playlistExpander.build();
                bindAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437407_track_types,
                        R.array.Audio437407_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio437407_PlaylistManager.isExpanding(this)) {
                stopRefreshAction();
            }
        }

        // Volume keys then adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Creates managed dialog 2, the track info view whose OK or cancel clears showingTrackInfo,
     * and dialog 3, an indeterminate progress dialog; their content is filled in onPrepareDialog
     * before each show. Cancelling dialog 3 cancels the running task and removes the dialog so it
     * is built afresh next time. When no task is set, the cancel only dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                android.support.v7.app.AlertDialog.Builder alertBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(this.trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio437407.this.showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio437407.this.showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                return dialog;
            case 3:
                ProgressDialog progressBar = new ProgressDialog(this);
                progressBar.setMessage(getString(R.string.getting_track_info));
                progressBar.setIndeterminate(true);
                progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressBar;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned as an always-shown action with the share icon, or removed when
     * shareMenuEnabled is false. The refresh item is kept only when refreshNeeded is true. A
     * stopRefreshAction that ran before the menu existed is replayed here now that refreshItem is
     * known. Removing the item nulls refreshItem, so later calls only set refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                stopRefreshAction();
            }
        } else {
            this.refreshItem = null;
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
     * Cancels any running info task, clears the pending item, stops the blink timer and drops the
     * service reference. blinkTimer is created with the activity, so stopping it needs no null
     * check.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.blinkTimer.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows no_current_track. Refresh stores the list position first, so
     * the rebuilt list can scroll back, then expands the playlist from resources. The shuffle
     * items leave handled false, so super also sees them, and the repeat items count as handled
     * only when there is a playlist. Stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            handled = true;
            savePlaybackPrefs();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(sm, null);
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(sm, null);
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(rm, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(rm, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                setRepeatMode(rm, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Builds the share text. When the service has a track, its now-playing text is used
            // unless it equals no_track, and a shareable item's URI is appended: "Song" with URI
            // "u" gives listening_to("Song") plus " u". This follows the service even when it
            // holds another playlist. Without a service track, the local current item goes through
            // getTrackLabel, and an empty result falls back to the app name.
            String trackLabel = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    trackLabel = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            } else {
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    trackLabel = getTrackLabel(currentItem);
                }
            }
            if (trackLabel.length() == 0) {
                trackLabel = getString(R.string.listening_to,
                        AppNameResolver.getAppName(this, this.appNameId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                trackLabel);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the list position and playback fields whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPrefs();
        this.trackInfoRetained = false;
    }

    /**
     * Runs before each show of a managed dialog. For dialog 2, each section's heading, divider and
     * text are shown only when its field is non-empty, and the title falls back to
     * track_has_no_title. The saved description scroll is applied in a posted runnable, so it runs
     * after layout. For dialog 3, it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = this.trackInfoTitle != null && this.trackInfoTitle.
                            length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.
                        shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.
                        description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.
                        description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.
                                id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get stream metadata unless their URI equals lastBadHtml, in which case
            // the info dialog opens at once with TrackMetadata.empty(). Other items are read
            // through an AssetInfoTask for bundled assets or a StreamInfoTask for anything else.
            // Each task is kept in trackInfoTask, so cancelling dialog 3 can stop it.
            AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    boolean isSameBad = differsFromLastBad(audioItem.uri);
                    if (isSameBad) {
                        this.pendingTrackItem = audioItem;

                        final AudioItem finalAudioItem = audioItem;
                        Audio437407_MetadataListener metadataListener =
                            new Audio437407_MetadataListener(this, finalAudioItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(audioItem.uri);

                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }

                } else {
                    this.pendingTrackItem = audioItem;

                    final AudioItem finalAudioItem = audioItem;
                    TrackInfoCallback trackInfoCallback = new Audio437407_TrackInfoListener(this, finalAudioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = task;
                        try {
                            String filePath = audioItem.uri;
                            // Assets sit under the playlist folder when one is set: folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filePath = assetFolder + "/" + filePath;
                            }
                            AssetManager am = getAssets();
                            AssetFileDescriptor afd = null;
                            afd = am.openFd(filePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio437407.this,
                                            R.string.audio_metadata_failed_message_local,
                                            Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                    } else {
                        StreamInfoTask task = new StreamInfoTask(trackInfoCallback);
                        this.trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ALL_TRACKS or ONE_TRACK checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOnOrOff = subMenu.findItem(id);
                if (shuffleOnOrOff != null) {
                    shuffleOnOrOff.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = readRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatThisOrOff = subMenu.findItem(id);
                if (repeatThisOrOff != null) {
                    repeatThisOrOff.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as codes used by handleSetAs. They are mapped again to
     * their RingtoneManager types and run for pendingPosition when the first result is a grant. An
     * empty result, which Android delivers when the request is interrupted, does nothing. The
     * pending fields are cleared after every result, granted or not, including codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Only expandable playlists react here. AdManager.refresh runs, and the manager's last status
     * picks the next step: expand again after EXPANDED, or reload with a one-day maximum age after
     * SAVED. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio437407_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks the track info state as retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.trackInfoRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The description scroll position is written only
     * while dialog 2 is showing and its scroll view exists; otherwise the key is omitted and
     * onCreate restores 0. The pending item is stored only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent and binds the cache service with it, guarded by
     * serviceConnected and serviceBinding, so a second onStart before the connection arrives does
     * not bind again. The three receivers are created and registered only when null, matching
     * onStop, which unregisters and nulls them. The closing updatePlayerUi shows the idle state if
     * no service is known yet, and onServiceConnected runs it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this,
                AudioService.class);
            bindIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels a cache sync, unbinds whichever services are connected, unregisters the
     * receivers, drops cached views and collapses the refresh action. audioService itself is kept
     * until onDestroy, which lets playTrack rebind.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio437407_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceConnected) {
            unbindService(this.playerConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        startRefreshAction();
    }

    /**
     * A white dominant color is ignored, so the controls keep their background. The track color
     * always goes to applyToolbarColor, where white again means the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int trackColor) {
        if (dominantColor != Color.WHITE) {
            this.toolbarColor = dominantColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(trackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Polls the service position once a second while it plays and reschedules itself only then, so
     * pausing or stopping ends the chain until updatePlayerUi posts it again. A position of -1 is
     * passed to setProgress, which clamps it to 0, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio437407.this.audioService != null && Audio437407.this.seekBar != null) {
                int progress = Audio437407.this.audioService.getPosition();
                String position = "0:00";
                if (progress != -1) {
                    Audio437407.this.seekBar.setProgress(progress);
                    position = TimeFormatter.format(progress);
                } else {
                    Audio437407.this.seekBar.setProgress(progress);
                }
                setCurrentTime(position);
                if (Audio437407.this.audioService.isPlaying()) {
                    Audio437407.this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * On connect, takes the service from the binder's serviceRef, refreshes the UI and starts the
     * blink if this playlist is paused. An empty service list is replaced by this screen's
     * playlist. A service list that isSamePlaylist matches becomes this screen's playlist object
     * and the adapter's, so cursor and modes are shared. A different playlist is left alone. A
     * pending autoPlayTrack, or else autoPlayFirst, then plays, and the indicators are redrawn
     * from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio437407.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            Audio437407.this.serviceConnected = true;

            updatePlayerUi();

            if (Audio437407.this.audioService != null) {
                if (Audio437407.this.isPlaylistActive() && Audio437407.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio437407.this.blinkTimer != null) {
                        Audio437407.this.blinkTimer.start();
                    }
                }
            }

            if (Audio437407.this.playlist != null && Audio437407.this.audioService != null) {
                Playlist servicePlaylist = Audio437407.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio437407.this.audioService.setPlaylist(Audio437407.this.playlist);
                    Audio437407.this.audioService.startIndex = 0;
                    Audio437407.this.audioService.setAutoPlay(false);
                } else {
                    boolean isSame = Audio437407.this.playlist.isSamePlaylist(servicePlaylist);
                    if (isSame) {
                        Audio437407.this.playlist = servicePlaylist;
                        Audio437407.this.audioService.startIndex = 0;
                        Audio437407.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio437407.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (Audio437407.this.autoPlayTrack >= 0) {
                    Audio437407.this.playTrack(Audio437407.this.autoPlayTrack);
                    Audio437407.this.autoPlayTrack = -1;
                    Audio437407.this.autoPlayFirst = false;
                } else if (Audio437407.this.autoPlayFirst) {
                    Audio437407.this.playTrack(0);
                    Audio437407.this.autoPlayFirst = false;
                }
            }

            Audio437407.this.updateShuffleIndicator(readShuffleMode());
            Audio437407.this.updateRepeatIndicator(readRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio437407.this.serviceConnected = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at the shared "audio_cache.dat" file and then given
     * this screen's "Audio437407_cache.dat" name through mergeAndDelete. Disconnection clears
     * cacheBound but not audioCacheService; onStop nulls that.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio437407.this.audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            Audio437407.this.cacheBound = true;
            Audio437407.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio437407.this.audioCacheService.mergeAndDelete("Audio437407_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio437407.this.cacheBound = false;
            Audio437407.this.cacheDownload = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, flashing the position
     * while playback is paused. It starts on a Paused state and stops through stopBlink or
     * onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio437407.this.currentTimeView != null) {
                int visibility = Audio437407.this.blinkState ? View.VISIBLE : View.INVISIBLE;
                Audio437407.this.currentTimeView.setVisibility(visibility);
                Audio437407.this.blinkState = !Audio437407.this.blinkState;
            }
        }
    });

    /**
     * Reconciles cache entries for every playlist row on a background thread and reports whether
     * any entry changed. activity must be set before execute, because there is no constructor
     * argument and doInBackground dereferences it unchecked. The loop checks isCancelled before
     * each row, so a cancel from onStop stops it between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437407 activity;

        CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // When caching is disabled, keepCached is false, so every downloaded entry loses
                // its keep flag and every DOWNLOADED entry is reset to NONE, whatever files exist.
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean isAutoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean activePlaylist = this.activity.playlist.isSamePlaylist(
                        this.activity.audioService.getPlaylist());
                    // Outside the active playlist, the later current-item branch is skipped
                    // anyway, because it also requires activePlaylist.
                    AudioItem currentItem = activePlaylist ?
                        this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = this.activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    // Remove the keep flag if the file is not in the cache folder.
                                    boolean fileCached = false;
                                    if (keepCached) {
                                        fileCached = this.activity.isFileCached(cacheItem.fileName);
                                    }
                                    if (!fileCached) {
                                        this.activity.audioCacheService.setItemFlag(itemUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = false;
                                    if (keepCached) {
                                        fileCached = this.activity.isFileCached(cacheItem.fileName);
                                    }
                                    if (fileCached) {
                                        // Add the keep flag if the file is already in the cache folder.
                                        this.activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        // File has been downloaded but is not in the cache folder,
                                        // so reset its cache state.
                                        this.activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, QUEUED rows that are cacheable and not
                                // live are downloaded. PLAYING or STREAMING marks left on any row
                                // other than the active current track become STOPPED.
                                if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!activePlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(itemUrl,
                                        CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }


                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped. This
                            // runs even when the row has no cache entry.
                            if (activePlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(
                                            itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(
                                            itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(itemUrl,
                                        CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only file presence is reconciled; play states are left as
                    // they are.
                    int playlistSize = this.activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    // Remove the keep flag if the file is not in the cache folder.
                                    boolean fileCached = false;
                                    if (keepCached) {
                                        fileCached = this.activity.isFileCached(cacheItem.fileName);
                                    }
                                    if (!fileCached) {
                                        this.activity.audioCacheService.setItemFlag(itemUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = false;
                                    if (keepCached) {
                                        fileCached = this.activity.isFileCached(cacheItem.fileName);
                                    }
                                    if (fileCached) {
                                        // Add the keep flag if the file is already in the cache folder.
                                        this.activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        // File has been downloaded but is not in the cache folder,
                                        // so reset its cache state.
                                        this.activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows only when an entry changed and the task was not cancelled, so a task
         * cancelled in onStop does not touch the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Drops every broadcast while the service holds another playlist, so another screen's playback
     * never changes these controls. STATE_CHANGED updates the buttons, progress, title and
     * blinking per state and redraws the rows. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // Playing goes through updatePlayerUi, which also restarts progress polling.
                    // Preparing shows the pause button early and zeroes progress, and Paused
                    // starts the blink.
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // A stopped track's real title is blanked, while no_track is kept.
                        if (Audio437407.this.statusText != null && !Audio437407.this.statusText.
                                equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (Audio437407.this.blinkTimer != null) {
                            Audio437407.this.blinkTimer.start();
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Real text is blanked while the service is stopped and
                // the title shows something other than no_track, matching the Stopped handling
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists produced by Audio437407_PlaylistManager. For LOADED and EXPANDED,
     * isSamePlaylist is computed before this.playlist is replaced, so it compares the service with
     * the old list, and a service with no list counts as the same. The stored modes are put on the
     * new list, which goes through applyPlaylist and bindAdapter and, when the check held, to the
     * service. NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist loadedPlaylist = Audio437407_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio437407.this.playlist = loadedPlaylist;
                    Audio437407.this.playlist.repeatMode = repeatMode;
                    Audio437407.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio437407.this.playlist);
                    bindAdapter();
                    updateShuffleIndicator(readShuffleMode());
                    updateRepeatIndicator(readRepeatMode());
                    // Only the LOADED path saves back and refreshes the player UI here; the EXPAND
                    // intent already asked the manager to save after expanding.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(Audio437407.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (isPlaylistActive() && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (Audio437407.this.blinkTimer != null) {
                            Audio437407.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist loadedPlaylist = Audio437407_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio437407.this.playlist = loadedPlaylist;
                    Audio437407.this.playlist.repeatMode = repeatMode;
                    Audio437407.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio437407.this.playlist);
                    bindAdapter();
                    updateShuffleIndicator(readShuffleMode());
                    updateRepeatIndicator(readRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(Audio437407.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                startRefreshAction();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437407.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING acts, collapsing the refresh view that expandPlaylist
                    // expanded.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
