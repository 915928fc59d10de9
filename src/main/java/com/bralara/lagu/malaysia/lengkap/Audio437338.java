/*
 * Runs a music-list screen that shows one playlist in a RecyclerView and drives a bound
 * AudioService with play, pause, stop, previous and next intents. The playlist is either built at
 * once from string-array resources or, when it is expandable, loaded and expanded by
 * Audio437338_PlaylistManager. That manager answers with local broadcasts, and
 * PlaylistManagerReceiver turns them into a new playlist, merges it into the running one and saves
 * it. AudioServiceReceiver keeps the seek bar, play/pause buttons and title line in step with the
 * player. onStart binds the player and cache services and registers the three receivers, and
 * onStop unbinds and unregisters them. Shuffle and repeat choices are stored in one preferences
 * file and pushed to both the local and the service playlist, and a per-track context menu offers
 * track info, sharing and setting the track as ringtone, notification or alarm sound.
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
import android.content.pm.PackageManager;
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

public class Audio437338 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Looked up once in onCreate and used without a null check in several places, so the layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found lazily with findViewById and cached. updatePlayPauseButtons shows exactly one of the
     * two buttons, play when the service is idle or busy with another list and pause while it
     * plays this list.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Each view is looked up on first use and cached. onStop drops trackTitleView and seekBar, and
     * playTrack drops trackTitleView, so the next access finds the view again in the current
     * layout.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;

    /**
     * The list shown in the RecyclerView. It is replaced by the list a playlist-manager broadcast
     * delivers, and by the service's own list in onServiceConnected when both are the same
     * playlist, so that the two then share one object.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 if the player
     * is stopped, or paused on a different list. onCreate sets it to false, and it is cleared once
     * it has been acted on.
     */
    private boolean refreshPending;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true when
     * the playlist is expandable and is carried across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed,
     * so onCreateOptionsMenu can expand the refresh action view once the item is there. It is
     * saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * The refresh item from the options menu. It is null until onCreateOptionsMenu runs, and also
     * null when the refresh action is removed; showRefreshProgress and hideRefreshProgress test it
     * before use.
     */
    private MenuItem refreshMenuItem;

    private static boolean logEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * using the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Request codes
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * These three codes are passed both to setSoundWithPermission and as runtime-permission
     * request codes, and onRequestPermissionsResult maps each back to a RingtoneManager type. They
     * must stay different from WRITE_SETTINGS_PERMISSION_REQUEST, which uses the activity-result
     * path.
     */
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;

    // Context menu groups
    private static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * In context menu items the group id selects the action in onContextItemSelected and the item
     * id carries the track index. onCreateItemContextMenu adds only the track info, ringtone,
     * notification, alarm and share groups; onContextItemSelected also handles the others. The
     * EDIT_* values share the numbers 1 to 3 with the request codes, but the two sets are never
     * compared with each other.
     */
    private static final int ADD_TO_QUEUE_MENU_GROUP = 11;
    private static final int DOWNLOAD_TRACK_MENU_GROUP = 12;
    private static final int CANCEL_TRACK_DOWNLOAD_MENU_GROUP = 13;
    private static final int REMOVE_TRACK_FROM_CACHE_MENU_GROUP = 19;
    private static final int PLAY_TRACK_MENU_GROUP = 14;
    private static final int GOTO_TRACK_MENU_GROUP = 15;
    private static final int PAUSE_TRACK_MENU_GROUP = 16;
    private static final int STOP_TRACK_MENU_GROUP = 17;
    private static final int SKIP_TRACK_MENU_GROUP = 18;
    private static final int EDIT_RINGTONE_GROUP = 1;
    private static final int EDIT_NOTIFICATION_SOUND_GROUP = 2;
    private static final int EDIT_ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;

    /**
     * True between the cache service connecting and onStop unbinding it, or the service
     * disconnecting. It guards unbindService, which would throw for a connection that is not
     * bound.
     */
    private boolean cacheBound;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onPrepareDialog puts it back after layout, and each new info display resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. The track info menu sets it before showing the
     * progress dialog, and onPrepareDialog reads it to start the fetch. It is parcelled across
     * recreation, so a fetch cut off by rotation starts again in the new instance.
     */
    AudioItem pendingTrackItem;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflated in onCreateDialog for MP3_INFO_DIALOG_ID and filled in onPrepareDialog. It stays
     * null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen. It is cleared by the dialog's OK and
     * cancel handlers, saved across recreation, and makes onCreate request the playlist with a
     * zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Text for the sections of the track info dialog. A null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Compared by isNewHtml so that a stream URI equal to it skips the metadata fetch and shows
     * empty metadata instead. It is volatile so a write from another thread is seen by the UI
     * thread, and it is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether
     * onRestart reloads or re-expands and whether onStop saves through the playlist manager.
     */
    private boolean playlistExpandable;

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from a string-array resource, so changing the parent screens needs no
        // code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437338_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the share text for one track: the title, then a bracket with artist, album and year
     * in that order, each only when non-empty, then the URI when the item is shareable. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no
     * title the URI alone is used, and with a null item the description stays empty.
     */
    private String describeTrack(AudioItem item) {
        String itemDescription = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            itemDescription = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            // The nested branches put ", " only between parts that are present, so no leading or
            // trailing comma appears. For example, album "B" and year "2001" without an artist
            // give "(B, 2001)".
            if (haveArtist || haveAlbum || haveYear) {
                itemDescription += " ("; //NON-NLS
                if (haveArtist) {
                    itemDescription += artist;
                    if (haveAlbum) {
                        itemDescription += ", " + album; //NON-NLS
                        if (haveYear) {
                            itemDescription += ", " + year; //NON-NLS
                        }
                    } else if (haveYear) {
                        itemDescription += ", " + year; //NON-NLS
                    }
                } else if (haveAlbum) {
                    itemDescription += album;
                    if (haveYear) {
                        itemDescription += ", " + year; //NON-NLS
                    }
                } else if (haveYear) {
                    itemDescription += year;
                }
                itemDescription += ")"; //NON-NLS
            }
            // The URI is added after a space when something comes before it, so a shareable item
            // with only a title reads "Song uri".
            if (item.isShareable()) {
                if (itemDescription.length() > 0) {
                    itemDescription += " ";
                }
                itemDescription += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            // Without a title, the item's URI is the whole description, if it is non-empty.
            itemDescription = item.uri;
        }

        // The description is always wrapped in the listening_to format string, so the return value
        // is that formatted text even when the description is empty.
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Sets a track as a system sound once external-storage write permission is held. The type and
     * index are stored first in permissionRequestCode and permissionTrackIndex so the permission
     * callbacks can finish the job later. The type doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setSoundWithPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission, either the system prompt is shown at once, or a rationale dialog
        // comes first when shouldShowRequestPermissionRationale says the user declined before.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!shouldShowRationale) {
                ActivityCompat.requestPermissions(this, new String[]
                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            } else {
                DialogInterface.OnClickListener confirmListener
                        = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK repeats the permission request with the stored code. Cancel and any
                        // other button reset the pair to -1, which marks that no sound request is
                        // pending.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio437338.this, new String[]
                                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or a touch outside resets the pending pair as
                // well, so a later permission result does not act on an abandoned request.
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        confirmListener, cancelListener);
            }
        } else {
            // With permission held the sound is set straight away. An unknown type matches no case
            // and does nothing, and the pending pair is cleared in both outcomes.
            switch (type) {
                case SET_ALARM_SOUND_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_RINGTONE_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     * onRestart passes 24 hours and onCreate passes 86400000 or 0.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.action.LOAD",
                null, this, Audio437338_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437338_playlist.json"); //NON-NLS
        // The age limit is given in milliseconds; 86400000 ms is 24 hours.
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Shows the info dialog for a stream item from its metadata, or from the item alone when the
     * metadata is null or empty. It is reached from onPrepareDialog, from a failed asset open, and
     * through the metadata listener. All UI work is posted to the handler, so the dialog is shown
     * on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {

        // Reset track info members
        pendingTrackItem = null;
        // Clearing the request fields at once lets a new track info request start before the
        // posted runnable has run.
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates a fresh one and onPrepareDialog runs again.
                    removeDialog(MP3_INFO_PROGRESS_DIALOG_ID);

                    // Update properties
                    if (info == null || info == TrackMetadata.empty()) {
                        // The test is by reference, so it matches the instance that
                        // TrackMetadata.empty() returns. In that case only the item title is shown
                        // and the stream section is hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {

                        // The system line separator joins the stream lines: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, one per line.
                        String lineSeparator = System.getProperty("line.separator");
                        String status = getString(
                                (info.online != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                        // Set title
                        String title;
                        // A non-empty song title goes under the item title after a blank line, for
                        // example "Radio One", an empty line, then "Current Song".
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator
                                    + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        String shoutcast = status + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator + getString(
                                R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Artist, album and year are blanked so those sections of the dialog are
                    // hidden for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MP3_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button for the mode. SEQUENTIAL and any other value reset the shuffle
     * drawable and use the inactive tint. SHUFFLE only changes the tint to the active color and
     * keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service playlist, then to the icon
     * and the preferences. When both refer to one object, the local shuffle already gives the
     * service the same order, and hasSameOrder then prevents a second shuffle. A service list with
     * a different order, or no local list, is shuffled on its own.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);
        // The mode is stored by enum name under PLAYLIST_MODE; getPlaylistMode reads it back with
        // valueOf, so renaming a constant would make the stored value fail to parse. commit writes
        // synchronously before the toast.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name()); //NON-NLS
                editor.commit();
            }
        }
        // Menu paths pass null and get no toast, while the shuffle button passes a message.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses drawable and tint for the repeat mode: OFF and unknown values get the plain repeat
     * icon with the inactive tint, ALL_TRACKS the plain icon with the active tint, and ONE_TRACK
     * the repeat-one icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following setColorFilter call replaces this one, so the active color is
                    // the tint that remains.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service first, then to the local playlist, updates the icon,
     * stores the mode name under REPEAT_MODE and shows the toast if one is given. Either the
     * service or the playlist may be missing; each is updated only if present.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name()); //NON-NLS
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back and outside touches, which call neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button appears only when enableButtons is true and the service is on this screen's
     * playlist; otherwise the play button appears. Callers usually pass the service's isPlaying,
     * so a paused or stopped player shows play.
     */
    private void updatePlayPauseButtons(boolean enableButtons) {
        boolean state = ((enableButtons) && (isPlayingCurrentPlaylist()));

        // Update play button state
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button state
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI and for the URI last recorded in lastBadHtml, so a stream whose
     * metadata fetch failed is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * One Toast instance is reused, so repeated mode changes update one toast instead of creating
     * a new one each time. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it, and it
     * must differ from the runtime permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * First step of the two-permission chain for system sounds. It stores the pending request and
     * explains the need in a dialog. OK opens the system write-settings page for this app through
     * startActivityForResult. onActivityResult then checks canWriteSettings again and continues
     * with setSoundWithPermission, which handles the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Display an AlertDialog with an explanation and a button to
        // trigger the request
        DialogInterface.OnClickListener confirmListener
                = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the settings page of this app instead of the
                        // general list.
                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap")); //NON-NLS
                        startActivityForResult(intent,
                                WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        // Cancelling the explanation drops the pending request, so a later result cannot act on
        // it.
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                confirmListener, cancelListener);
    }

    /**
     * The view is looked up on first use; a missing view is skipped without error.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Both colors start with the same value and are replaced in applyToolbarTheme, which onCreate
     * calls with -1 and onToolbarSwatchReady calls with the swatch text color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Derives the active and inactive control colors and tints the music controls with them. A
     * swatchColor of -1 means no swatch: the active color then comes from the toolbar theme's text
     * color, or keeps its previous value if the theme attribute is missing. Any other value is
     * used directly.
     */
    private void applyToolbarTheme(int swatchColor) {

        // Set active color
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int defaultToolbarTextColor =
                        ThemeUtils.getThemeStyle(this, toolbarThemeId);
                activeColor = ThemeUtils.getTextColor(defaultToolbarTextColor);
            }
        } else {
            activeColor = swatchColor;
        }

        // Set inactive color
        inactiveColor = activeColor;
        // The inactive color starts equal to the active one and is only dimmed when a toolbar
        // theme is found, so without a theme the indicators look like the other controls.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int defaultToolbarTextColor =
                    ThemeUtils.getThemeStyle(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(defaultToolbarTextColor, activeColor);
        }

        // Apply active and inactive colors to music control graphics
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, title and times get the active color. Shuffle and repeat
        // get the inactive color here, so a later updateShuffleIcon or updateRepeatIcon call is
        // needed to show an active mode again.
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid track index and a track that is not a
     * stream (type.isLiveStream()). Each failure ends in its own toast. The work itself is done by
     * SetRingtoneService, which receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        // External storage must be mounted before anything else is checked; without it the toast
        // names the sound type through getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean isShoutcast = item.type.isLiveStream();
                    if (!isShoutcast) {

                        // Set sound
                        boolean onTelephonyDevice = hasTelephony();
                        // Only TYPE_RINGTONE is refused on a device without a phone radio;
                        // notification and alarm sounds go ahead anywhere. hasTelephony counts a
                        // missing TelephonyManager as a phone device.
                        if ((onTelephonyDevice) || (type != RingtoneManager.TYPE_RINGTONE)) {

                            // Launch SetRingtoneService to set sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item itself, the playlist folder to find the
                            // file, and the RingtoneManager type.
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {

                            // Show can't set ringtone on this device toast
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {

                        // Show cannot set sound to a stream toast
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {

                    // Show couldn't get audio file toast
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                // Show no playlist toast
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // Show can't set sound without external storage toast
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up on first use. The blink timer changes the visibility of the same view, and
     * stopTitleBlink makes it visible again.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays one row of the list. It moves the local current index, checks that the adapter has an
     * item there, hands the local playlist to the service and sends the play action with the index
     * as TRACK_INDEX. If the service is not bound yet, it binds with the same intent and the UI is
     * refreshed when the connection arrives; otherwise the UI is refreshed at once.
     */
    private void playTrack(int position) {

        // Update current position of playlist
        if (playlist != null) {
            // The index moves even when nothing is played later, for example when the adapter
            // lacks the item or the service is not connected.
            playlist.setCurrentIndex(position);
        }

        // Try to find it in our recycler view adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {

            // Play selected track
            if (audioService != null) {

                // Set player type
                audioService.setPlaylist(playlist);
                // startIndex and auto-play are reset on each handoff; the track to play is named
                // by the TRACK_INDEX extra.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Play selected position
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
                startService(intent);

                // Update UI
                trackTitleView = null;
                // serviceStarting marks the bind as pending, so onStart does not bind a second
                // time before the connection arrives.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and adds "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event"; //NON-NLS
    }

    /**
     * Maps a RingtoneManager type to its user-facing label. Only TYPE_ALARM, TYPE_NOTIFICATION and
     * TYPE_RINGTONE are accepted; any other value throws IllegalArgumentException, so callers must
     * pass one of those three.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type); //NON-NLS
        }
        return soundTypeName;
    }

    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is compared
     * with the no_track string to decide whether the title may be replaced, and it is saved across
     * recreation.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. An expander with the
     * stored shuffle and repeat modes is put in the manager's static slot. Then the EXPAND intent
     * names the track file, title, description and type arrays plus the file to save to. The
     * answer is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both hide the refresh progress
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio437338_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio437338/playlist_862328_245788_437338"; //NON-NLS
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        // The class name is used as playlist id, the same id the non-expandable path in onCreate
        // sets.
        expander.playlistId = getClass().getName();
        // The expander reaches the manager through the static slot, not through the intent, so
        // this must be set before startService.
        Audio437338_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio437338_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio437338_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio437338_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio437338_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437338_playlist.json"); //NON-NLS
        // Asks the manager to save after expanding; that is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist.
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown only once the request has been sent; if the menu does not exist yet,
        // it is deferred through progressWhenReady.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist and starts any playback that is waiting. It does nothing before
     * the RecyclerView exists. The first call creates the adapter and later calls swap in the new
     * playlist. The saved scroll position is then restored, and a waiting autoPlayTrack or
     * refreshPending is acted on once both the playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Set up the recycler view
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio437338);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index comes from saveListState in the activity's own preferences, not from the
            // shared mode preferences; 0 is used when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0); //NON-NLS
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing auto play track, if one was specified
        if ((playlist == null) || (audioService == null)) {
            // Without a playlist or a service, autoPlayTrack and refreshPending stay as they are,
            // so onServiceConnected can act on them later.
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isSameList =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean stopped = audioService.isStopped();
            // A paused player is taken over only when it holds a different list; paused on this
            // list it is left alone, so the user can resume. For example, autoPlayTrack 3 with the
            // service paused on another playlist calls playTrack(3), while a service playing this
            // list is not interrupted.
            boolean playNewList = audioService.isPaused() && !isSameList;
            if (stopped || playNewList) {

                // Just start playing the track specified by autoPlayTrack
                playTrack(autoPlayTrack);
            }
            // The request is used up even when nothing is played, so it cannot restart playback
            // later.
            autoPlayTrack = -1;
        } else if (refreshPending) {
            // Same rule as for autoPlayTrack, but it starts from the top of the new list.
            boolean isSameList =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean stopped = audioService.isStopped();
            boolean playNewList = audioService.isPaused() && !isSameList;
            if (stopped || playNewList) {

                // Start from top of new list
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after autoPlayTrack or refreshPending has been handled.
        refreshPending = false;
    }

    /**
     * A fixed file name, separate from this activity's own getPreferences file that holds the
     * scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when nothing is stored. valueOf never returns null; it
     * throws IllegalArgumentException for a name that matches no constant. The fallbacks to the
     * playlist, the service and OFF therefore run only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL when nothing is stored
     * and the same valueOf rule for stored names.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            playlistMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Records the scroll position, plus the playback state and current index when a playlist
     * exists, in the activity's own preferences. onPause and the refresh menu item call it before
     * the list may change.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or a row taller than the screen, is
            // stored as 0 so that scrollToPosition later gets a valid index.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition); //NON-NLS
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name()); //NON-NLS
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); //NON-NLS
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a known service whose list isSamePlaylist as this one. Most UI paths use this to
     * ignore a service that is busy with another list.
     */
    private boolean isPlayingCurrentPlaylist() {

        // See if we're playing the current playlist
        return ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(
                audioService.getPlaylist())));
    }

    /**
     * Before API 23 (M) apps need no runtime grant to change system settings, so the answer is
     * true there; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Returns false only when the phone type is PHONE_TYPE_NONE, for example on a tablet without a
     * phone radio. If no TelephonyManager is returned, the device is treated as a phone.
     */
    private boolean hasTelephony() {
        boolean onTelephonyDevice = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            onTelephonyDevice = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return onTelephonyDevice;
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the options menu exists,
     * progressWhenReady keeps the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean progressDelayed = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressDelayed = false;
        }
        progressWhenReady = progressDelayed;
    }

    /**
     * Collapsing the action view puts the plain refresh item back; the pending flag is cleared as
     * well, so a menu created later does not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, time texts, title and buttons in line with the service. The seek bar is
     * looked up again on each call. When the service plays this list, the bar gets the track
     * duration and position, and a user-seek listener is attached. Otherwise everything is reset
     * to zero and "no track", and the rows are redrawn.
     */
    private void updatePlaybackUi() {

        // Get progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Get total play time and set it on seekbar
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {

                // Enable playback seek bar
                seekBar.setEnabled(true);

                // Update play time view
                if (audioService.hasTrack()) {
                    // The seek bar range equals the track duration, so progress values are
                    // positions in the same unit as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing real is shown, so text from
                    // NOW_PLAYING_TEXT_CHANGED or an error message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means the service has none yet; the bar and time then show
                    // zero.
                    int servicePosition = audioService.getPosition();
                    if (servicePosition != -1) {
                        seekBar.setProgress(servicePosition);

                        setCurrentTimeText(TimeFormatter.format(servicePosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 is shown as "0:00" instead of a formatted negative time.
                    int totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the one-second update loop in progressUpdater, which posts itself
                        // again while the player is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Watch for progress changes in order to update play time view
                SeekBar.OnSeekBarChangeListener progressChangeListener =
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only drags by the user seek. The updater and broadcasts also
                                // call setProgress, and this check keeps those calls from seeking
                                // again.
                                if (fromUser) {
                                    if (audioService != null) {

                                        // Seek and update play time view
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                // The listener is set again on each call; a later one replaces an earlier one.
                seekBar.setOnSeekBarChangeListener(progressChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                // Disable playback seek bar and set track title to stopped
                seekBar.setEnabled(false);
                // With no service, or the service on another list, the controls show the stopped
                // state and the blinking time is stopped.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist through the manager service. The intent carries only the file
     * name, so the list travels through setCurrentPlaylist, which has to be called before
     * startService. The manager answers with PLAYLIST_SAVED, or with ERROR and ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.action.SAVE",
                null, this, Audio437338_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437338_playlist.json"); //NON-NLS
        Audio437338_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blink and makes the time visible again, so it cannot stay hidden in the
     * middle of a blink. Nothing happens until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gives the service a newly loaded list while keeping its place in the running list. If the
     * running list has other content, the method returns and the service keeps its own list.
     * Otherwise it finds the running track in the new list, first by the running index and then by
     * item or URI, and makes it the new current index. Then it copies the playback state and
     * installs the new list.
     */
    private void mergeIntoRunningPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null) {

                // Try to merge the loaded list into the running list
                Playlist.prepare();
                // A running list equal to the local one needs no index search; only the playback
                // state is copied.
                if (!runningPlaylist.isEqualTo(playlist)) {
                    if (!runningPlaylist.isSamePlaylist(newPlaylist)) {

                        // This playlist is a separate list
                        return;
                    }

                    // Running playlist and this playlist have lists with common tracks
                    int runningTrack = runningPlaylist.getCurrentIndex();
                    // The running index counts only if the item there is the one the service is
                    // actually playing. For example, index 4 holding "x.mp3" while the service
                    // plays "x.mp3" keeps 4; otherwise the item is searched for in the new list.
                    boolean isRunningTrack = ((runningTrack != -1) &&
                            (AudioItem.areSame(runningPlaylist.getItem(runningTrack),
                                    audioService.getCurrentItem())));
                    if (!isRunningTrack) {
                        runningTrack = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Search by item first, then by URI. For example, "x.mp3" at index 2
                            // of the new list makes 2 the new current index, and a track that is
                            // not found leaves the index unchanged.
                            runningTrack = newPlaylist.indexOf(item);
                            if (runningTrack == -1) {
                                runningTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }

                    // Try to set to same track as running track
                    boolean onRunningTrack = newPlaylist.isValidIndex(runningTrack);
                    if (onRunningTrack) {
                        newPlaylist.setCurrentIndex(runningTrack);
                    }
                }
                // The new list takes the service's playback state, so paused or playing shows
                // correctly after the switch.
                newPlaylist.playbackState
                        = audioService.getPlaybackState();
            }

            // Switch to this playlist
            audioService.setPlaylist(newPlaylist);
            // When the service has no running list yet, the new list is installed as it is.
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Play selected track
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the track index as item id. An invalid index gives an empty
     * menu. The ringtone entry also needs a phone radio, since setAsSound refuses ringtones
     * without one.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || (!playlist.isValidIndex(index))) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            // A missing item still gets a menu, with a general header and no track info entry.
            menu.setHeaderTitle(item.title); // Track title

            // Track info
            menu.add(TRACK_INFO_MENU_GROUP, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((ringtoneEnabled) && (hasTelephony())) {
            // Set ringtone
            menu.add(EDIT_RINGTONE_GROUP, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            // Set notification sound
            menu.add(EDIT_NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            // Set alarm sound
            menu.add(EDIT_ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            // Share item
            menu.add(SHARE_GROUP, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the music controls. Play hands the local list to the service and plays its current
     * index, or index 0 with no list. Pause and stop only send the action. Previous and next go to
     * the service while it plays this list; otherwise they move the local current index and redraw
     * the rows. Shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Play sends PLAYER_TYPE 0 together with the track index.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // With no matching service the local index still moves, so a later play starts
                // from the selected row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode instead of
            // the icon.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Cycle through repeat modes
            switch (getRepeatMode()) {
                // The repeat button goes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time
                // with a toast naming the new mode.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {

        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED install the delivered list with the
     * stored modes, merge it into the service, redraw the list and icons, and make the service
     * follow the list if it was on the old one. NOT_LOADED starts an expansion from resources.
     * ERROR hides the refresh progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Install playlist, if it is a new one
            boolean servicePlaying;
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // local list. The service follows the new list only if it had no list or held the
                // old one.
                servicePlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                // The stored modes take priority over whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio437338_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge newly loaded playlist into running playlist
                    mergeIntoRunningPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list is saved again so the file matches what is shown.
                    savePlaylist();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // Make sure clock is blinking if paused.
                    boolean isPaused = ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused));
                    // After a reload during pause, the time blink is started again so the paused
                    // state stays visible.
                    if (isPaused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list exists, so it is rebuilt from the resource arrays; the EXPANDED
                // broadcast then installs it.
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                servicePlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist =
                        Audio437338_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge newly loaded playlist into running playlist
                    mergeIntoRunningPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // No savePlaylist call here, because the expand request already asked the
                    // manager to save.
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when no list was delivered, so the spinner does not stay
                // on.
                hideRefreshProgress();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // N/A
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Get the service result status
                String statusName =
                        intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                // A missing status is ignored; an unknown status name makes valueOf throw.
                if (statusName != null) {
                    PlaylistStatus status
                            = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the controls in line with the player. Broadcasts are dropped unless the service is
     * playing this screen's list, so a player busy with another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Update UI based on player changes
            String action = intent.getAction();

            // Ignore action if we're not playing the current playlist
            boolean isPlayingCurrentList = isPlayingCurrentPlaylist();
            if (!isPlayingCurrentList) {
                return;
            }
            // The state name must be present and match an AudioService.PlaybackState constant;
            // valueOf throws for a null or unknown name.
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {

                // Handle player state changed
                String stateName =
                        intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {

                        // Show track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Reset seek bar position
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        // Preparing shows the pause button and resets the position, so a new track
                        // starts at zero.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Playing rebuilds the whole playback UI, which sets the duration and starts
                    // the one-second update loop.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    // Paused shows the play button and starts the time blink; the updater stops by
                    // itself because the player no longer reports playing.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    // The seek bar is looked up again here, since onStop may have dropped the
                    // cached one.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A title that already says "no track" stays; any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Rows show each track's play state, so the list is redrawn after each state
                // change.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {

                // Handle player position changed
                if (seekBar != null) {
                    // Only applied while a seek bar is known; a missing position extra is taken as
                    // 0.
                    int seekPosition =
                            intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update the now playing text
                String nowPlayingText =
                        intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track". While stopped, new text is hidden unless the
                // title already reads "no track". For example, stopped with title "Song" and new
                // text "Song2" gives "", while stopped with "no track" shows "Song2".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // N/A
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {

                // Show error message
                String message = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                // The error message replaces the title; setTrackTitle and updatePlaybackUi keep it
                // until a state change replaces it.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // N/A
            } else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
                // N/A
            }
        }
    }

    /**
     * Brings cache records in line with the files on disk and with the player, on a background
     * thread. The activity field must be set before execute, because all state is read through it.
     * doInBackground returns a Boolean saying whether any record changed, and onPostExecute
     * redraws the rows when it did and the task was not cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Audio437338 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Without a playlist or a cache service nothing changes and the result is false.
            boolean needRefresh = false;

            // Make sure we have a playlist and the cache service
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // The cache-enabled setting decides whether cached files may be used; the
                // auto-download setting makes queued entries download now.
                boolean tryCachingEnabled = CachePreferences.isCacheEnabled();
                boolean clearQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // See if we're playing the current playlist.
                    boolean isPlayingCurrent =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // While the service plays another list, AudioItem.empty() is used as current
                    // item for comparison, so no row of this list is treated as the current track.
                    AudioItem currentItem = (isPlayingCurrent)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel stops it
                    // between items.
                    for (int index = 0; ((index < trackCount) && (!isCancelled())); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean isCached =
                                    activity.audioCacheService.hasItem(fromUri);
                            if (isCached) {
                                // See if cache item is in use
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(fromUri);
                                // An in-use record loses its flag when caching is off, the file
                                // name is empty, or the file no longer exists. A downloaded record
                                // that is not in use gets the flag if its file is usable, and is
                                // reset to NONE otherwise.
                                boolean cacheInUse = cacheItem.downloaded;
                                if (cacheInUse) {
                                    // Make sure we should be using cached file
                                    // (and it still exists).
                                    boolean shouldUseCachedFile =
                                            (tryCachingEnabled && (activity.audioCacheService != null)
                                                    && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                    && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (!shouldUseCachedFile) {
                                        // We shouldn't use cached file - turn off "in use" flag.
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if we should turn on "in use flag".
                                    boolean shouldUseCachedFile =
                                            (tryCachingEnabled && (activity.audioCacheService != null)
                                                    && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                    && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (shouldUseCachedFile) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // Queued items are downloaded only when auto-download is on, and
                                // only if they are cacheable and not live streams.
                                CacheItem.CacheState state = cacheItem.state;
                                if ((clearQueued) && (state == CacheItem.CacheState.QUEUED)) {
                                    // Download this file since it is still queued.
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // If not playing this playlist or is not the current item,
                                    // set the state back to stopped.
                                    if ((!isPlayingCurrent) || (!isCurrentItem)) {
                                        // A record left in PLAYING or STREAMING for a track that
                                        // is not current is set to STOPPED, so a row does not keep
                                        // showing playback.
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // If this is the current item, set its cache state
                            // depending on whether its playing, streaming, or paused.
                            if ((isPlayingCurrent) && (isCurrentItem)) {
                                // The current track's record follows the player: STREAMING or
                                // PLAYING while it plays, PAUSED when paused. A stopped player
                                // leaves the record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; no playback states are changed.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; ((index < trackCount) && (!isCancelled())); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(fromUri);
                                boolean cacheInUse = cacheItem.downloaded;
                                if (cacheInUse) {
                                    // Make sure we should be using cached file (and it still exists).
                                    boolean shouldUseCachedFile =
                                            (tryCachingEnabled && (activity.audioCacheService != null)
                                                    && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                    && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (!shouldUseCachedFile) {
                                        // We shouldn't use cached file - turn off "in use" flag.
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if we should turn on "in use flag".
                                    boolean shouldUseCachedFile =
                                            (tryCachingEnabled && (activity.audioCacheService != null)
                                                    && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                    && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (shouldUseCachedFile) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread with the Boolean that doInBackground returned.
            Boolean needRefresh = (Boolean) result;
            if ((!isCancelled()) && (needRefresh)) {
                // Update recycler view
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Sets up the screen. It inflates the music controls, wires their click listeners and the
     * RecyclerView, restores saved state, takes AutoPlayTrack from the launch intent, then loads
     * or builds the playlist. The service connection, made in onStart, installs that playlist and
     * acts on autoPlayTrack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio437338_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of giving it the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up music control click listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView must exist in the layout; it is dereferenced here without a check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share actions use it for the fallback text that names the app.
        if (appNameId == -1) {
            appNameId = AppNameResolver.resolveId(this);
        }

        // Restore saved state
        boolean trackInfoPending;
        // A pending track item counts as track info in progress even if the dialog was not showing
        // yet, which makes the playlist request below use a zero max age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo"); //NON-NLS
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html"); //NON-NLS
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //NON-NLS
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //NON-NLS
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //NON-NLS
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //NON-NLS
            trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //NON-NLS
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //NON-NLS
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //NON-NLS
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //NON-NLS
            statusText = savedInstanceState.getString("StatusText"); //NON-NLS
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //NON-NLS
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //NON-NLS
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //NON-NLS
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not play the launch track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //NON-NLS
            intent.getBooleanExtra("fromNotification", false); //NON-NLS
        }
        refreshPending = false;

        // Load or build the playlist
        if (!Audio437338_PlaylistManager.isLoadingOrExpanding(this)) {
            // Skipped while the manager is already loading or expanding; its result comes in
            // through PlaylistManagerReceiver, which onStart registers.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437338_track_types,
                    R.array.Audio437338_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with the track info dialog shown or pending, 0 is
                // passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built here from the resource arrays, with the
                // same storage key and playlist id as expandPlaylist, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio437338/playlist_862328_245788_437338"; //NON-NLS
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio437338_track_files,
                        R.array.Audio437338_track_titles,
                        R.array.Audio437338_track_descriptions,
                        R.array.Audio437338_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation both flags were already
                // restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio437338_track_types, R.array.Audio437338_track_files);
            }
            // Expansion already running shows the progress; without a menu yet, it is deferred
            // through progressWhenReady.
            if (Audio437338_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id holds the track index from onCreateItemContextMenu; -1 means the item is not
        // a track entry and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle the selected item
        switch (item.getGroupId()) {
            case PLAY_TRACK_MENU_GROUP:
            case GOTO_TRACK_MENU_GROUP: {

                // Play selected track
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Setting a sound needs two permissions: write-settings first, through the settings
            // screen, then storage through setSoundWithPermission. A disabled feature does nothing
            // and still reports the item as handled.
            case EDIT_ALARM_SOUND_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_SOUND_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, index);
                    }
                    break;
                }

                break;
            case EDIT_NOTIFICATION_SOUND_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
                    }
                    break;
                }

                break;
            case EDIT_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, index);
                    }
                    break;
                }

                break;
            // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it to
            // start the fetch.
            case TRACK_INFO_MENU_GROUP:

                // Get selected item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();

                        // Update properties
                        pendingTrackItem = selectedItem;

                        // Show progress dialog
                        showDialog(MP3_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            // The share text comes from describeTrack; an empty text would be replaced by
            // listening_to with the app name. It is sent as plain text through ACTION_SEND.
            case SHARE_GROUP:
                if (shareEnabled) {
                    boolean gotItemToShare = false;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            gotItemToShare = true;

                            // Create share intent
                            String messageText = describeTrack(selectedItem);
                            if (messageText.length() == 0) {
                                messageText =
                                        getString(R.string.listening_to,
                                                AppNameResolver.getAppName(this,
                                                        appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain"); //NON-NLS
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            // Show couldn't get audio file toast
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Show no playlist toast
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (gotItemToShare) {

                        // Launch share activity
                        startActivity(intent);
                    }
                    break;
                }

                break;
            // Pauses only when the selected row is the current track of the list the service is
            // playing; other rows are ignored.
            case PAUSE_TRACK_MENU_GROUP: {

                // See if we're playing the selected track
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingSame =
                            (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && (playlist.isCurrentIndex(index)));
                    if (isPlayingSame) {

                        // Just pause the service
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pausePlaybackIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(pausePlaybackIntent);
                        break;
                    }
                }
                break;
            }
            // Queues a download that starts playback when it finishes. Only cacheable items that
            // are not live streams qualify. The play request for AudioService is wrapped in a
            // PendingIntent and passed to the cache service, or sent in a DOWNLOAD intent when the
            // cache service is not bound.
            case ADD_TO_QUEUE_MENU_GROUP: {

                // Get selected item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem != null) && (selectedItem.isCacheable()) && !selectedItem.type.isLiveStream()) {

                        // Set play intent
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = selectedItem.title;
                        intent = new Intent(
                                "com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio437338_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent =
                                Audio437338_PlaylistManager.createLoadIntent(this, "Audio437338_playlist.json"); //NON-NLS
                        // The load intent lets the player reload this playlist by itself;
                        // IdGenerator gives it its own request code, so it is not merged with
                        // another pending intent.
                        PendingIntent playlistLoadedIntent =
                                PendingIntent.getService(this, IdGenerator.next(),
                                        playlistLoadIntent, 0);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadedIntent);
                        // A separate request code per queued track keeps two queued tracks from
                        // sharing one PendingIntent, since PendingIntents with equal intents and
                        // request codes are reused.
                        PendingIntent pendingDownloadIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);

                        // Queue selected track
                        if (pendingDownloadIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingDownloadIntent);
                            } else {

                                // Launch download service
                                intent = new Intent(
                                        "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",
                                        pendingDownloadIntent);
                                startService(intent);
                            }
                        } else {

                            // Couldn't start audio service
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                }
                break;
            }
            // Downloads without auto-play; as with queueing, live streams and items that cannot be
            // cached are skipped.
            case DOWNLOAD_TRACK_MENU_GROUP: {

                // Get selected item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem != null) && (selectedItem.isCacheable()) && !selectedItem.type.isLiveStream()) {
                        // Download selected track
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {

                            // Launch download service
                            intent = new Intent(
                                    "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case CANCEL_TRACK_DOWNLOAD_MENU_GROUP: {
                // Get selected item
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Cancel selected track download or queue entry
                        audioCacheService.cancelDownload(selectedItem.uri);
                        break;
                    }
                }
                break;
            }

            case STOP_TRACK_MENU_GROUP: {
                // See if we're playing the selected track
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingSame =
                            (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && (playlist.isCurrentIndex(index)));
                    if (isPlayingSame) {

                        // Just stop the service
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopPlaybackIntent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(stopPlaybackIntent);
                    }
                }
                break;
            }

            // Restarts a track from zero. For the current track of the playing list it seeks to 0
            // and clears the cached progress; for any other track it only clears the cached
            // progress, which needs the cache service. The rows are redrawn when something
            // changed.
            case SKIP_TRACK_MENU_GROUP: {
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingSame =
                            (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && (playlist.isCurrentIndex(index)));
                    if (isPlayingSame) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(index);
                            audioCacheService.setItemProgress(fromUri, 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        String fromUri = playlist.getUri(index);
                        audioCacheService.setItemProgress(fromUri, 0);
                        updated = true;
                    }
                }
                if (updated) {
                    // Update recycler view
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }

                break;
            }

            // Deletes the cached copy directly through the bound service, or through a DELETE
            // intent that starts the cache service.
            case REMOVE_TRACK_FROM_CACHE_MENU_GROUP: {

                // Get selected item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Remove selected track from cache
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {

                            // Launch delete service
                            intent = new Intent(
                                    "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        break;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Continues a sound request after the write-settings screen. The result code is not used;
     * canWriteSettings is checked again, and a granted permission with a valid pending pair goes
     * on to the storage step. A refusal drops the request.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {

                // Permission granted, set the requested sound
                int requestCode = permissionRequestCode;
                int trackIndex = permissionTrackIndex;
                if ((requestCode != -1) && (trackIndex != -1)) {
                    setSoundWithPermission(requestCode, trackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(req, res, data);
    }

    /**
     * Finishes a storage-permission request. The first result must be granted; an empty result
     * array, as with an interrupted request, does nothing. The pending pair is cleared in all
     * cases, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Cancels a running info fetch and stops the blinker before the base class tears the activity
     * down, so no posted work refers to a finished screen.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Starts the track info fetch when the progress dialog is prepared, and fills the info dialog
     * from the trackInfo fields. Progress dialog: live streams get a metadata fetch unless their
     * URI failed before, assets are read through an AssetFileDescriptor, and other items are
     * fetched by URI. With no pending item the dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case MP3_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams and files take different paths: streams use a metadata fetch,
                    // files use tag reading through TrackInfoCallback.
                    boolean isShoutcast = item.type.isLiveStream();
                    if (isShoutcast) {
                        // A URI that failed before skips the network call and shows empty metadata
                        // at once.
                        if (isNewHtml(item.uri)) {

                            // Get stream metadata; the listener also records a failing URI in
                            // lastBadHtml.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio437338_MetadataListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {

                        // Get MP3 track info
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            // The callback may run off the UI thread, so the request fields are
                            // cleared first and the dialog work is posted to the handler. A
                            // missing or untitled result falls back to the item title; a null
                            // result leaves artist, album and year empty.
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(MP3_INFO_PROGRESS_DIALOG_ID);
                                            trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0))
                                                    ? info.title : item.title;
                                            trackInfoArtist = (info != null) ? info.artist : "";
                                            trackInfoAlbum = (info != null) ? info.album : "";
                                            trackInfoYear = (info != null) ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(MP3_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are read from the APK by their path in the playlist folder.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A null or empty folder uses the file name alone; folder "music"
                                // with file "a.mp3" gives "music/a.mp3".
                                String assetPath = ((folder != null) && !"".equals(folder))
                                        ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is missing; the dialog then shows only the
                                // item's own data.
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other files are read by URI in the background.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // Posted so the dialog is removed after preparation finishes instead of during
                    // it.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(MP3_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
                break;
            }

            case MP3_INFO_DIALOG_ID: {
                // The info dialog is filled only while showingTrackInfo is true and the view
                // exists; empty fields hide their section.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        // Set title
                        TextView titleTextView = (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                        if (titleTextView != null) {
                            String title;
                            if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                                title = getString(R.string.track_has_no_title);
                            } else {
                                title = trackInfoTitle;
                            }
                            titleTextView.setText(title);
                        }

                        // Set artist
                        View artistHeading = trackInfoView.findViewById(
                                R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(
                                R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(
                                R.id.artist_text);
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set album
                        View albumHeading = trackInfoView.findViewById(
                                R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(
                                R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(
                                R.id.album_text);
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set year
                        View yearHeading = trackInfoView.findViewById(
                                R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(
                                R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(
                                R.id.year_text);
                        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set shoutcast
                        View shoutcastHeading = trackInfoView.findViewById(
                                R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(
                                R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                                R.id.shoutcast_text);
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set description
                        View descriptionHeading = trackInfoView.findViewById(
                                R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(
                                R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                                R.id.description_text);
                        if ((trackInfoDescription == null)
                                || (trackInfoDescription.length() == 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Restore scroll position
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after layout, when the text height
                                    // is known and scrollTo is not clamped to zero.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
        }
    }

    /**
     * Only expandable lists react: EXPANDED status starts a new expansion, and SAVED reloads with
     * a 24-hour limit, 24 × 60 × 60 × 1000 = 86400000 ms. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Get the current playlist status
            AdManager.refresh();
            PlaylistStatus status
                    = Audio437338_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound and serviceStarting together keep a second bind from starting while the
        // first is connected or pending.
        if ((!serviceBound) && (!serviceStarting)) {

            // Bind to audio service to get player status
            serviceStarting = true;
            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so a start-stop cycle registers each one once.
        if (audioServiceReceiver == null) {
            // Register to receive changes from the audio service
            IntentFilter filter = new IntentFilter(
                    "com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver,
                                filter);
            }
        }

        // Register to receive changes from the ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(setRingtoneReceiver,
                                filter);
            }
        }

        // Register to receive changes from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistManagerReceiver,
                                filter);
            }
        }

        // Make sure play and pause buttons reflect correct state
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already busy. It then cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views. audioService itself
     * stays set until onDestroy or a new connection.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio437338_PlaylistManager.isSavingOrExpanding(this)) {

                // Save playlist
                savePlaylist();
            }
        }

        // Stop the cache sync pending task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service connection
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Turn off receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek bar are dropped so the next lookups use the current views.
        trackTitleView = null;

        seekBar = null;

        // Progress is hidden here; a running expansion shows it again on the next create through
        // isExpanding.
        hideRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on each pause, so refreshPlaylistView can restore it after
        // reloads and restarts.
        super.onPause();

        // Save current scroll position
        saveListState();

        // Reset retaining config
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows share as an always-visible toolbar icon when enabled, and removes it otherwise. The
     * refresh item is kept only for expandable lists, and a deferred progress request is shown now
     * that the item exists. Menu creation is then passed to the base class's three-argument
     * variant.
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
                    int shareIcon = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result
                = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkItemId = 0;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // The checked radio item follows the stored mode: SEQUENTIAL checks "off" and any
                // other mode checks "on".
                checkItemId = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleChoice = shuffleMenu.findItem(checkItemId);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // "Off" is checked first and stays checked for a mode the switch does not list.
                checkItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(checkItemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }

        boolean result
                = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Handles the options menu. Stop, refresh, repeat (with a playlist), go-to-current and share
     * mark the item handled. The shuffle items do not, so the base class is called for them as
     * well. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean haveResult = false;

        switch (item.getItemId()) {
            case R.id.stop:

                // Just stop the service if running
                if (audioService != null) {
                    Intent stopPlaybackIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopPlaybackIntent);
                }

                haveResult = true;
                break;

            // The scroll position is saved before expanding, so the rebuilt list opens at the same
            // place.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                haveResult = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Menu shuffle changes pass no toast message.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            // Repeat items do nothing without a playlist and then fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    haveResult = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    haveResult = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    haveResult = true;
                }
                break;

            // This item only shows the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                haveResult = true;
                break;
            }

            case R.id.share: {
                // Create share intent
                String itemDescription = "";
                // With a track in the player, the text is the now-playing text, unless it is empty
                // or "no track", plus the URI when shareable. Otherwise the local current item is
                // described. An empty result becomes listening_to with the app name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String track = audioService.getNowPlayingText();
                    boolean gotTrack = ((track != null) && (track.length() > 0) &&
                            (!track.equals(getString(R.string.no_track))));
                    if (gotTrack) {
                        itemDescription =
                                getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (itemDescription.length() > 0) {
                            itemDescription += " ";
                        }
                        itemDescription += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    itemDescription = describeTrack(currentItem);
                }
                String messageText = itemDescription;
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); //NON-NLS
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);

                haveResult = true;
                break;
            }

            default:
                break;
        }

        if (!haveResult) {
            haveResult = super.onOptionsItemSelected(item);
        }

        return haveResult;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        // -1 means no background swatch; the controls container is painted only for a real color.
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
            View splitToolbarContainer = findViewById(R.id.music_controls);
            if (splitToolbarContainer != null) {
                splitToolbarContainer.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch text color, or -1 for theme colors, sets the control tints.
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the managed dialogs. The info dialog inflates a new trackInfoView on each creation;
     * OK and cancel clear showingTrackInfo, so a recreation does not show it again. The progress
     * dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case MP3_INFO_DIALOG_ID: {

                // Create track info view
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory
                        .inflate(R.layout.audio_track_info, null);

                // Create dialog
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case MP3_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancel stops only a fetch that is still running; removing the dialog makes
                    // the next request create and prepare it fresh.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(MP3_INFO_PROGRESS_DIALOG_ID);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending item is parcelled; onCreate uses its presence to resume the fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem); //NON-NLS
        }
        outState.putString("LastBad7Html", lastBadHtml); //NON-NLS
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //NON-NLS
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise no scroll key is written and onCreate gets 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollViewContainer =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null) {
                trackInfoScrollY = scrollViewContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY); //NON-NLS
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle); //NON-NLS
        outState.putString("TrackInfoAlbum", trackInfoAlbum); //NON-NLS
        outState.putString("TrackInfoArtist", trackInfoArtist); //NON-NLS
        outState.putString("TrackInfoYear", trackInfoYear); //NON-NLS
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //NON-NLS
        outState.putString("TrackInfoDescription", trackInfoDescription); //NON-NLS
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady); //NON-NLS
        outState.putBoolean("NeedRefreshAction", needRefreshAction); //NON-NLS
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //NON-NLS
        // These keys must match the ones onCreate reads.
        outState.putString("StatusText", statusText); //NON-NLS
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service reference from the binder, marks it bound, and syncs the UI and blink.
        // It then agrees on one playlist: a non-empty service list that is the same playlist
        // replaces the local one, and otherwise the service gets the local list. Finally a waiting
        // autoPlayTrack or refreshPending is played and the mode icons are updated.
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Service is connected - update state
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Since service is running and bound, make sure the UI matches its state
            updatePlaybackUi();
            if (audioService != null) {
                if ((isPlayingCurrentPlaylist())
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Without a local playlist nothing is installed; PlaylistManagerReceiver does that
            // once a list arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // See if we have the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Use service's playlist
                        playlist = servicePlaylist;
                        // After adopting the service's list, the service keeps its position;
                        // startIndex and auto-play are reset as in the other handoffs.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update recycler view to show service's list
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list or an empty one gets this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playing intent track or just refresh current track, if
                // one was specified
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack is played even when refreshPending is also set; both are
                    // cleared afterwards.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is reset; the service reference stays until onDestroy or the next
        // connection replaces it.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Preferences
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate the context menu entries and the share option; they are fixed to true here.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set by playerConnection and cleared in onDestroy; many methods check it for null before use.
     */
    private AudioService audioService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The cache service is pointed at the "audio_cache.dat" record file, and mergeAndDelete is
        // called with this screen's own cache file name.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat"); //NON-NLS
            audioCacheService.mergeAndDelete("Audio437338_cache.dat"); //NON-NLS
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost connection also drops any queued cache request.
            pendingCacheRequest = null;
        }

    };
    private AudioCacheService audioCacheService;
    private CacheServiceHolder pendingCacheRequest;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * -1 means no track is waiting to be played; values of 0 and above are played once the list
     * and service are ready.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time view while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible. titleVisible starts false,
        // so the first tick hides the view and the second shows it again.
        public void run() {
            if (currentTimeView != null) {
                int state = (titleVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(state);
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;

    private Runnable progressUpdater = new Runnable() {

        // Updates position and time once per run and posts itself again after 1000 ms while the
        // player reports playing, so the loop ends by itself on pause or stop. A position of -1 is
        // shown as "0:00".
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int servicePosition = audioService.getPosition();
                    if (servicePosition != -1) {
                        seekBar.setProgress(servicePosition);
                        setCurrentTimeText(TimeFormatter.format(servicePosition));
                    } else {
                        seekBar.setProgress(servicePosition);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int MP3_INFO_DIALOG_ID = 2;
    private static final int MP3_INFO_PROGRESS_DIALOG_ID = 3;

    int appNameId = -1;
    private int toolbarColor;

    /**
     * -1 means no sound request is waiting for a permission result; both are set together and
     * reset together.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * The running info fetch, if any. It is set in onPrepareDialog and cancelled by the progress
     * dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
}
