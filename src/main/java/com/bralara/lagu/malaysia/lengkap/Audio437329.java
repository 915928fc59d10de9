/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * a seek bar, all driven by a bound AudioService and kept in step through local broadcasts.
 * onCreate either builds the playlist from bundled resource arrays or asks the PlaylistManager
 * service to load or expand a saved one; its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then
 * swaps the playlist in and hands it to the player. onStart binds the player and cache services
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters. Shuffle
 * and repeat modes live in SharedPreferences and are mirrored into both the local and the service
 * playlist.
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
 * Serves as the click listener for every music control button registered in onCreate and as the
 * PlaylistAdapter's item-click and context-menu listener, so a tap on a row reaches onItemClick
 * and a long press reaches onCreateItemContextMenu. All playback goes through the bound
 * AudioService: this class only sends action intents, hands it a Playlist and redraws the controls
 * when its broadcasts arrive.
 */
public class Audio437329 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Activity request code for the system write settings screen
    private static final int ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Context menu group for the track info item
    private static final int CONTEXT_MENU_GROUP_INFO = 6;

    // Value used to build the app name for sharing
    int accentColor = -1;

    // Toolbar color
    private int toolbarColor;

    // Pending request code and track index to use when ready
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this holds a ringtone, notification or alarm request while
     * the user answers a dialog, the runtime permission prompt or the Settings screen. Codes 1, 2
     * and 3 are the sound types, the index is a playlist index, and -1 in both means nothing is
     * pending; every cancel, denial or completion path sets both back to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Writing system settings needs a separate grant only from API 23 (M), so older versions
     * always report true. onContextItemSelected uses the answer to decide whether a sound request
     * can go straight to the storage permission step or must first send the user to the write
     * settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    // Dialog ID constants
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog. Showing the progress id makes
     * onPrepareDialog start the background lookup; showTrackInfo later removes that spinner and
     * shows the info dialog, whose onPrepareDialog copies the stored fields into its view.
     */
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

    // Flag for enabling/disabling ringtone options
    private boolean ringtoneMenuEnabled = true;

    // Flag for enabling/disabling notification sound options
    private boolean notificationMenuEnabled = true;

    // Flag for enabling/disabling alarm options
    private boolean alarmMenuEnabled = true;

    // Flag for enabling/disabling share options in context menu
    private boolean shareMenuEnabled = true;

    // Flag for enabling/disabling the Share button in the Toolbar
    private boolean shareButtonEnabled = true;

    // Member variables for player type and audio service
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Assigned from the binder in audioConnection and set to null only in onDestroy, so after
     * onStop it still points at the service although the binding is gone. Because the bind
     * completes asynchronously after onStart, nearly every path checks it for null before sending
     * a command.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBinding marks a bindService call that has been issued but not yet answered, so a
     * second onStart does not bind again before onServiceConnected sets serviceBound. onStop
     * clears both after unbinding, while onServiceDisconnected clears only serviceBound.
     */
    private boolean serviceBinding = false;

    // Member variables for audio cache service
    private AudioCacheService cacheService;
    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds. The cache bind is
     * issued alongside the audio bind in onStart, and this flag alone decides whether onStop
     * unbinds it.
     */
    private boolean cacheBound = false;
    private BlinkTimer progressTimer;
    /**
     * onStop cancels the task with interruption and drops the reference; a cancelled sync stops at
     * the next isCancelled check in its loops and its result is not applied to the list.
     */
    private CacheSyncTask cacheTask;

    // Member variables for track info dialog
    private View trackInfoView;
    /**
     * Compared against by hasNewHtml: onPrepareDialog fetches stream metadata for a live stream
     * only when the item's URI differs from this value, and otherwise shows the dialog without
     * stream data. It is saved and restored under LastBad7Html so the comparison survives
     * recreation, and being volatile, a write made on any thread is visible to the next read on
     * the UI thread.
     */
    volatile String lastHtml;

    // Member variables for broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * each start after a stop registers exactly once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate, before onStart registers the receivers with it. Receivers registered
     * through a LocalBroadcastManager only see broadcasts sent through the same manager within
     * this process.
     */
    private LocalBroadcastManager broadcastManager;

    // Member variables for playlist
    private static boolean flagEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * the activity and the literal material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The list shown in the RecyclerView. It can be replaced by a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast, and by the service's own object when onServiceConnected finds
     * the service already holds the same playlist, so a reference taken earlier may not be the one
     * now on screen.
     */
    private Playlist playlist;
    /**
     * -1 means no request. onCreate reads the AutoPlayTrack extra only on a fresh launch, and
     * whichever of refreshAdapter or onServiceConnected first has both a playlist and the service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the same two places start track 0 instead of a specific index; onCreate starts it
     * at false.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resource arrays describe a playlist that the PlaylistManager has to
     * expand. In that case the playlist is loaded, saved on stop and refreshed through the manager
     * instead of being built in onCreate, and the Refresh menu item is kept. It is saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    // Display rotation when the activity was created
    private int rotation = -1;

    // Set while the activity is retained for a configuration change
    private boolean retainingConfig;

    // Member variables cached for RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the list position, through scrollToPosition in refreshAdapter, and to
     * record it, through findFirstCompletelyVisibleItemPosition in savePlaybackState; both use the
     * listIndex key of getPreferences.
     */
    protected LinearLayoutManager layoutManager;

    // Member variables cached for refresh indicator
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the Refresh menu item existed, so
     * onCreateOptionsMenu can start it once refreshItem is found. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item. It follows the expandable state:
     * set when a load of an expandable playlist starts, or from playlistExpandable while the
     * manager is loading, and saved as NeedRefreshAction.
     */
    private boolean needRefresh;

    // Member variables cached for playback status polling
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily by setTrackTitleText. onStop and playTrackAt set it to null so the next
     * call finds the view again, and refreshPlaybackUi treats a null value as having no title
     * shown yet.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitleText, kept even when the view is missing. It is saved as
     * StatusText, and several checks compare it with the no_track string to tell a real title from
     * the placeholder.
     */
    private String statusText;
    /**
     * Reused by showToast so rapid shuffle or repeat taps replace the shown text instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so its posts from showTrackInfo and
     * onPrepareDialog run on the UI thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Field defaults used until applyToolbarTheme runs at the end of onCreate and again from
     * onToolbarSwatchReady. The shuffle and repeat indicators choose between the active and
     * inactive colors to show a mode as on or off.
     */
    private int activeColor = (int)0xdfffffff;
    private int inactiveColor = (int)0xdfffffff;

    // Member variables for track info dialog box
    TrackInfoTask currentTask;
    /**
     * The item whose track info is wanted. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the lookup, and showTrackInfo or a cancel
     * clears it. It is saved as GettingTrackInfo, so a recreated activity knows a lookup was
     * running.
     */
    AudioItem pendingItem;
    /**
     * Set just before the info dialog is shown and cleared by its OK and cancel handlers.
     * onPrepareDialog fills the view only while it is true, and onSaveInstanceState reads the
     * scroll position only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog: onSaveInstanceState reads it from the live scroll view and
     * onPrepareDialog posts a scroll back to it after setting the description.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's field values live here rather than in the view so they survive recreation
     * and can be reapplied by onPrepareDialog. showTrackInfo fills the title, stream block and
     * description and clears artist, album and year; an empty value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds the text that shares one item: the title, then whichever of artist, album and year
     * are non-empty in parentheses joined by commas, then the URI when the item is shareable. For
     * title T with an empty artist, album A and year Y it gives T (A, Y). Without a title it uses
     * the bare URI whether or not the item is shareable, and a null item gives an empty track
     * part. The result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null  &&
                title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += audioItem.artist;
                        if (hasAlbum) {
                            title += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            title += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        title += audioItem.album;
                        if (hasYear) {
                            title += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        title += audioItem.year;
                    }
                    title += ")";
                }

                // The URI is appended after a space only for shareable items, so other items are
                // shared by their description alone.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackInfo = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null  &&
                    uri.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }
        // listening_to takes the track text as its format argument, so an empty trackInfo still
        // produces the resource's own wording.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Second stage of setting a system sound, reached once writing settings is allowed. It stores
     * the request, then without external storage write permission either shows a rationale dialog
     * whose OK asks for it or asks at once; either way the answer arrives in
     * onRequestPermissionsResult with the same code. When the permission is already held it calls
     * setSystemSound directly and clears the pending pair.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stored before any dialog appears, because the rationale listener and
        // onRequestPermissionsResult run later and read the request from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied before without choosing not to be asked again, so the
            // explanation comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs after this method has returned, so it reads
                                // the stored pendingRequestCode rather than the parameter.
                                ActivityCompat.requestPermissions(Audio437329.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the request: no
                                // permission prompt is shown and both pending fields return to -1.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the context menu groups for ringtone, notification and alarm,
            // mapped to the matching RingtoneManager type; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD command to the PlaylistManager service for the same JSON file that save and
     * expand use, passing maxAge as the MAX_AGE_MILLISECS extra. The answer comes back as a
     * PLAYLIST_LOADED broadcast, which installs the playlist, or PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        // Pass the Intent to PlaylistManager to load the playlist from storage
        Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.action.LOAD",
                null, this, Audio437329_PlaylistManager.class);
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437329_playlist.json");
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Show the track info dialog for the given item and stream metadata
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        // Called with a lookup result or with TrackMetadata.empty() when there is no stream data.
        // The task and item are cleared at once so a cancel or onSaveInstanceState no longer sees
        // a running lookup, and the dialog work is posted to the handler so it runs on the UI
        // thread whichever thread made the call.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress spinner
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

                    // Set title
                    String metadata = "";
                    // Stream data is shown only for a non-null result that is not the empty
                    // marker; all other cases use the bare item title and leave the stream block
                    // empty.
                    if (trackInfo != null  &&  trackInfo != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is treated as a flag, non-zero meaning online. The status,
                        // listener counts, peak, maximum and bitrate are joined with line
                        // separators into the one block shown under the stream heading.
                        metadata = getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Set fields
                    trackInfoShoutcast = metadata;
                    // Artist, album and year are cleared so values from an earlier dialog do not
                    // linger; onPrepareDialog hides the sections that are empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Show the fields on our custom dialog
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which runs on every show, copies
                    // these fields into the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Get the shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        // Prefers the PLAYLIST_MODE preference, which yields SEQUENTIAL when the key is absent;
        // valueOf throws IllegalArgumentException if a stored name is not a ShuffleMode constant.
        // The playlist, service and SEQUENTIAL fallbacks below apply only while mode is still
        // null.
        Playlist.ShuffleMode mode = null;

        // Try to load the current shuffle mode from SharedPreferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // If it's not in SharedPreferences, try to load it from Playlist or AudioService
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; // Default to sequential
            }
        }
        return mode;
    }

    // Update the shuffle mode UI
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            // SEQUENTIAL resets the icon and keeps inactiveColor, SHUFFLE only switches the tint
            // to activeColor; a null mode throws NullPointerException at this switch, as for any
            // enum switch.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Update the repeat mode UI
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // The tint starts at activeColor and only OFF changes it to inactiveColor, so both
            // repeat-one and repeat-all end up tinted as active by the final setColorFilter.
            int color = activeColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Get the repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        // Same resolution order as getShuffleMode, using the REPEAT_MODE key with OFF as the
        // default name.
        Playlist.RepeatMode mode = null;

        // Try to load the current repeat mode from SharedPreferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // If it's not in SharedPreferences, try to load it from Playlist or AudioService
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF; // Default to off
            }
        }
        return mode;
    }

    // Get the app preferences
    private SharedPreferences getAppPreferences() {
        // A named preferences file reached by this fixed name, separate from the getPreferences
        // file keyed by the activity class that savePlaybackState and refreshAdapter use for list
        // position and player state.
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", MODE_PRIVATE);
    }

    // Set the repeat mode to something new
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Remember the mode in the service
        if (audioService != null) {
            // Applies the mode to the service, the local playlist, the indicator and the
            // REPEAT_MODE preference, in that order, so the next getRepeatMode call returns it.
            // commit writes synchronously on the calling thread.
            audioService.setRepeatMode(repeatMode);
        }

        // Remember the mode in the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIndicator(repeatMode);

        // Update the preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name()).commit();
            }
        }

        // Show a Toast if there is a message
        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    // Set the shuffle mode to something new
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        // Update the playlist
        if (playlist != null) {
            // Turning shuffle on reshuffles the local playlist at once; turning it off only sets
            // the flag here.
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the audio service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // This may be the same object as playlist, since onServiceConnected can adopt the
        // service's copy, or a separate one; the order check below decides whether it needs its
        // own shuffle.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Re-shuffle the service's playlist if it's different from ours
                if (playlist == null  ||  !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(newShuffleMode);

        // Update the preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name()).commit();
            }
        }

        // Show a Toast if there is a message
        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    // Show a message in a reused Toast
    private void showToast(String message) {
        // Null or empty messages are ignored, which is how the menu paths stay silent when they
        // pass null to setShuffleMode and setRepeatMode.
        if (message != null  &&  message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Display an alert dialogbox with OK/Cancel options
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; back or a
        // tap outside goes to the cancel listener instead, which is why callers reset their
        // pending state in both.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    // Whether a cached file exists for the given cache file name
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is empty, so CacheSyncTask treats
        // those as missing files; otherwise it checks on disk the path the service builds for the
        // name.
        return cacheService != null  &&  fileName != null  &&  fileName.length() > 0  &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    // Convert milliseconds to text
    private static String getTimeTextFor(int msecs) {
        // Formats the millisecond values from getPosition, getDuration and seek bar progress for
        // the time labels.
        return TimeFormatter.format(msecs);
    }

    // Handle custom dialog creation
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id by the managed dialog mechanism; the created dialog is reused until
        // removeDialog, and onPrepareDialog runs before each showing, including when the system
        // restores dialogs after recreation.
        switch (id) {
            case DIALOG_ID_TRACK_INFO_PROGRESS:
                // Create a progress spinner
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Back on the spinner cancels the running lookup and forgets pendingItem, so
                // onSaveInstanceState stops saving it, and removeDialog discards the spinner so
                // the next request creates a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the current Task, if any
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            case DIALOG_ID_TRACK_INFO: {
                // Inflate a custom view so we can manipulate the labels and fields
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // fields and the scroll view of the current dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Configure and return the dialog
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from refilling the view
                                // and makes onSaveInstanceState skip the scroll position.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Prepare a custom dialog before it is shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog this copies the stored fields into the inflated view; for the
        // progress dialog it starts the lookup for pendingItem. Because it also runs when a
        // recreated activity restores a managed dialog, the saved fields and pendingItem are
        // enough to rebuild either one.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Don't do anything if we aren't supposed to restore this dialog
                if (!showingTrackInfo  ||  trackInfoView == null) {
                    break;
                }

                TextView label;
                TextView value;
                View heading;
                View line;

                // The title is always displayed
                label = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    label.setText(trackInfoTitle != null  &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // trackInfoShoutcast is the stream statistics block built in showTrackInfo, empty
                // when no stream data was found.
                if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the view has laid out the newly
                            // set text, rather than against the height it had before.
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
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
                break;
            } // End of DIALOG_ID_TRACK_INFO
            case DIALOG_ID_TRACK_INFO_PROGRESS: {
                // Get track info for pendingItem
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata; other tracks have their tags read,
                    // assets from an AssetFileDescriptor and everything else from the URI.
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastHtml skips the fetch and goes straight to
                        // the dialog with no stream data.
                        if (hasNewHtml(item.uri)) {
                            // Call showTrackInfo when the stream metadata is ready
                            pendingItem = item;
                            // The listener also records a failing stream in lastHtml.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio437329_MetadataListener(this, item));
                            // currentTask is kept so the spinner's cancel listener and onDestroy
                            // can cancel it with interruption.
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // The dialog shows the track's tags when they are read
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio437329_TrackInfoListener(this, item);
                        // Non-asset items are read from their URI by StreamInfoTask; assets go
                        // through the playlist folder below.
                        if (!item.isAsset()) {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Assets sit under the playlist folder when it has a non-empty
                                // one: folder f and URI a.mp3 open f/a.mp3, while no folder opens
                                // a.mp3 as is.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null  &&  !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // lands in the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clearing the task and item means a recreation will not retry the
                                // asset, and the posted showTrackInfo still gives the user a
                                // dialog with the item's own fields.
                                currentTask = null;
                                pendingItem = null;

                                // Show something to the user
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so the spinner is removed; the
                    // post makes the removal happen after this preparation has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }

                break;
            } // End of DIALOG_ID_TRACK_INFO_PROGRESS
        } // End of switchId
    } // End of onPrepareDialog

    // Whether the given stream URI differs from the last one that had bad HTML
    private boolean hasNewHtml(String newHtml) {
        // True for a non-null string that differs from lastHtml, so while lastHtml is null every
        // non-null value counts as new. Both callers pass an item's URI.
        return newHtml != null  &&  !newHtml.equals(lastHtml);
    }

    /**
     * Lower-cases the type name and adds _event, giving audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437329_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //
    // Menu handling
    //

    // Play the track that was tapped in the list
    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored before playTrackAt can select it in the playlist.
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        // Analytics values (results unused)
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Populate the context menu for a track in the list
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Add menu items
        if (playlist != null  &&  playlist.isValidIndex(index)) {
            // Adds one entry per enabled action: the group id names the action and the item id is
            // the playlist index, which onContextItemSelected reads back. An invalid index adds
            // nothing, and an index whose item is null still gets the action entries under a
            // generic header but no Track info entry.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on devices with a phone radio, matching the check
            // setSystemSound makes before changing the ringtone.
            if (ringtoneMenuEnabled  &&  hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs before the options menu is shown, so the radio items reflect the stored modes even
     * after the toolbar buttons changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ensure shuffle mode menu radio button is correct
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle on item.
                MenuItem radioButton = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        // Ensure repeat mode menu radio button is correct
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF and any other value keep the off item.
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                // Find and check the menu item for it
                MenuItem radioButton = repeatSubMenu.findItem(id);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds the toolbar menu whenever it is created: share is pinned as an icon or removed
     * according to shareButtonEnabled, refresh exists only when needRefresh is set, and the base
     * class's overload taking the inflater finishes the work.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            // Show the Share menu item as a button
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share button from the Toolbar
            menu.removeItem(R.id.share);
        }

        // Keep track of the "Refresh" menu item so it can be animated
        if (needRefresh) {
            // Keeping the item lets showRefreshProgress and hideRefreshProgress expand and
            // collapse its action view later.
            refreshItem = menu.findItem(R.id.refresh);

            // Start animating the refresh progress icon if that is what we were
            // doing before the Options menu was hidden
            if (refreshAnimating) {
                // Starts a spinner that was requested before the menu existed, such as from
                // onCreate while the manager was expanding.
                showRefreshProgress();
            }
        } else {
            // With no item, show and hide only update refreshAnimating.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle button selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the list position and player status in preferences
                savePlaybackState();

                // Start asset discovery operation again
                expandPlaylist();

                // Analytics values (results unused)
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // Stream tracks can be playing that aren't in the playlist
                // so those have to be handled by themselves.
                String message = "";
                // The no_track placeholder is never shared as a title; the URI is added only when
                // the current item is shareable.
                if (audioService != null  &&  audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null  &&
                        trackTitle.length() > 0  &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null  &&  nowPlaying.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlaying.uri;
                    }
                } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }

                // Tell the user what the app is called.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts text.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Set shuffle mode to OFF
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // Set shuffle mode to ON
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Set repeat mode to OFF
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Set repeat mode to 'single'
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Set repeat mode to 'all'
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    // Stop is sent through startService with the service's own action and class,
                    // addressing the running instance.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Call the superclass method if we didn't handle this menu item ourselves
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    // Handle context menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the playlist index and group ids carry the action, as onCreateItemContextMenu
        // adds them. The track never comes from the menu position.
        int menuIndex = item.getItemId();
        // -1 is not a playlist index, so such items belong to the base class.
        if (menuIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 cover download,
        // cache and playback actions on the chosen index.
        switch (groupId) {
            case CONTEXT_MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(menuIndex);
                    if (listItem != null) {
                        listItem.type.isLiveStream();

                        // Remember the item and ask the user to wait for its track info
                        pendingItem = listItem;
                        // This only records the item and shows the spinner; onPrepareDialog for
                        // the progress id starts the lookup.
                        showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 1: {
                // Each sound type follows the same path: with settings writable the storage
                // permission step runs now, otherwise the user is sent to the Settings screen
                // first and onActivityResult resumes with the same code and index.
                if (ringtoneMenuEnabled) {
                    // Write settings requires permission in M+
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, menuIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    // Write settings requires permission in M+
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, menuIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    // Write settings requires permission in M+
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, menuIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuIndex);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    // Stays null when the item or the playlist is missing, in which case only a
                    // toast is shown.
                    Intent intent = null;

                    // Verify that the state of the playlist is safe to use
                    if (playlist != null) {
                        // Verify that there is a selected item
                        AudioItem nowPlaying = playlist.getItem(menuIndex);
                        if (nowPlaying != null) {
                            String message = describeNowPlaying(nowPlaying);

                            // Tell the user what the app is called if there is no text.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            // Advise the user
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Start intent if we have one
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download then play: builds a PendingIntent telling AudioService to play this index
            // from this playlist and gives it to the cache service, or to a DOWNLOAD intent when
            // the service is not bound, to fire once the download finishes. Live streams and items
            // that are not cacheable are skipped.
            case 11: {
                // Download the track and play it when the download is done
                if (playlist != null) {
                    final AudioItem listItem = playlist.getItem(menuIndex);
                    if (listItem == null  ||  !listItem.isCacheable()  ||  listItem.type.isLiveStream()) {
                        break;
                    }

                    // A fresh request code keeps this PendingIntent from matching, and so
                    // replacing, one made earlier for another track.
                    int requestCode = IdGenerator.next();

                    // Get references to things we need to pass into our PendingIntent
                    Playlist plist = playlist;
                    String trackTitle = listItem.title;

                    // Automatically play the specified track after downloading
                    Intent surrogateIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
                            null, this, AudioService.class);

                    // Tell which track in the Playlist the service should play
                    surrogateIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", menuIndex);

                    // Tell what type of player this should go through
                    surrogateIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                    // Set the playlist ID, if possible
                    if (plist != null) {
                        surrogateIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", plist.id);
                    }

                    // This intent needs to tell which PlaylistManager to use to load a playlist
                    surrogateIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio437329_PlaylistManager.getActionPrefix());

                    // Add the title if we have it
                    if (trackTitle != null  &&  !trackTitle.isEmpty()) {
                        surrogateIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", trackTitle);
                    }

                    // Tell the service how it can load the current playlist
                    Intent loadIntent = Audio437329_PlaylistManager.createLoadIntent(this, "Audio437329_playlist.json");
                    surrogateIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    // Convert our intent into a PendingIntent
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, surrogateIntent, 0);
                    if (autoplayIntent != null) {
                        // Download through cache service if we have one
                        if (cacheService != null) {
                            cacheService.download(listItem.uri, false, true, autoplayIntent);
                        } else {
                            // No cache service so send the download request as an Intent
                            Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", listItem.uri);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }

                        // Analytics values (results unused)
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } // End of if (playlist != null)
                break;
            }
            // Download only: same eligibility test as the download-and-play case, without an
            // autoplay intent, falling back to a DOWNLOAD intent when the cache service is not
            // bound.
            case 12: {
                // Cache the selected item if it isn't a live stream
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(menuIndex);
                    if (listItem != null  &&  listItem.isCacheable()  &&  !listItem.type.isLiveStream()) {
                        // Ask the cache service to download this URI
                        if (cacheService != null) {
                            cacheService.download(listItem.uri);
                            return true;
                        }

                        // No cache service so send the download request as an Intent
                        Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", listItem.uri);
                        cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                } // End of if (playlist != null)
                break;
            }
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent fallback.
            case 13: {
                if (playlist != null  &&  cacheService != null) {
                    AudioItem listItem = playlist.getItem(menuIndex);
                    if (listItem != null) {
                        cacheService.cancelDownload(listItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both ids play the chosen index through playTrackAt.
            case 14:
            case 15:
                // Jump to and play selected item
                playTrackAt(menuIndex);

                // Analytics values (results unused)
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and restart act only when this playlist is the one the service holds and
            // the chosen index is its current track, so the same entry on another row does
            // nothing.
            case 16:
                // Pause if this playlist is active and this item is the current one
                if (audioService != null  &&  playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(menuIndex)) {
                        // startIndex and autoplay are reset in the same way as in playTrackAt
                        // before each command.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop if this playlist is active and this item is the current one
                if (audioService != null  &&  playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(menuIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // For the current track it seeks the player to 0 and resets the saved progress; for
            // any other track only the cached progress is reset, which needs the cache service.
            case 18:
                // Go to the beginning of the track
                if (audioService != null  &&  playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())  &&
                        playlist.isCurrentIndex(menuIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(menuIndex), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(menuIndex), 0);
                        reset = true;
                    }

                    // Update the adapter
                    if (reset) {
                        // The list is redrawn so the row shows the reset progress; the early
                        // return happens only when an adapter exists.
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Without the bound service the delete goes as a DELETE intent, which starts
            // AudioCacheService if it is not running.
            case 19:
                // Delete the item from the cache
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(menuIndex);
                    if (listItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(listItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", listItem.uri);
                        startService(deleteIntent);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout; audio_main has to contain the views looked
        // up by id here, and the RecyclerView with id recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before refreshAdapter can run, and saved state is
     * restored before choosing how to get the playlist, because a restored dialog or lookup
     * shortens the load's max age to 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Perform inherited behavior first
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio437329_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated root with its own id instead of assigning a
            // new one.
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Assign event handlers for play and pause buttons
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

        // Assign event handlers for shuffle and repeat toggle buttons
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Configure RecyclerView and LayoutManager
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while the field still holds its -1 start value.
        if (accentColor == -1) {
            this.accentColor = AppNameResolver.resolveId(this);
        }

        // Restore the saved InstanceState if we have one
        boolean startTrackInfoThread = false;
        // Reads the keys written by onSaveInstanceState; a key name changed on only one side
        // silently gives defaults here.
        if (savedInstanceState != null) {
            // Restore player status and track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running. This flag only sets the load's max
            // age below; the restored progress dialog's onPrepareDialog restarts the lookup
            // itself.
            if (pendingItem != null) {
                startTrackInfoThread = true;
            }

            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Display the previous status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the previous title before the service connects; refreshPlaybackUi may
                // replace it later.
                setTrackTitleText(statusText);
            }

            // Remember if we started the refresh animation
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get autoplay index
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity does not start the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, this instance waits for its broadcast rather than
        // starting another load or building its own list.
        if (!Audio437329_PlaylistManager.isLoading(this)) {
            // Check whether the resource playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio437329_track_types,
                    R.array.Audio437329_track_files);
            // A playlist that needs no expansion is built synchronously from the four parallel
            // resource arrays and shown at once.
            if (!playlistExpandable) {
                // Create a Playlist from the bundled resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio437329/playlist_862328_245788_437329";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                                R.array.Audio437329_track_files,
                                R.array.Audio437329_track_titles,
                                R.array.Audio437329_track_descriptions,
                                R.array.Audio437329_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The id is the class name, the same value expandPlaylist gives, so both ways of
                // building yield a playlist with one id.
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();

                refreshAdapter();
            }

            // Ask PlaylistManager to load our previous playlist
            else {
                // An expandable playlist keeps the Refresh item.
                needRefresh = true;

                // Max age 0 when a track info dialog or lookup is being restored, otherwise
                // 86,400,000 milliseconds, which is one day.
                startPlaylistLoad(showingTrackInfo  ||  startTrackInfoThread ? 0L : 86400000L);
            }
        } else {
            // On a fresh start during a load the expandable flag is recomputed; after recreation
            // the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio437329_track_types,
                        R.array.Audio437329_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the progress spinner on the refresh icon while the PlaylistManager expands
            if (Audio437329_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply default colors
        applyToolbarTheme(-1);
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step, so the
     * pair can repeat every time the activity becomes visible. The closing refreshPlaybackUi
     * resets the controls to no track when audioService is still null, as on the first start, and
     * onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        // Perform inherited behavior first
        super.onStart();

        // Connect to the AudioService
        playerType = PodcastPreferences.getPlayerType(this);
        // Neither bound nor binding means no connection is pending, so one bind call is made for
        // each service.
        if (!serviceBound  &&  !serviceBinding) {
            Intent startIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE extra travel with the bind intent.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for AudioService broadcasts
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            // A broadcast with no category still matches, since every category of an intent must
            // be in the filter and not the other way round.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listen for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Restore UI to match what service is doing
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        // Call inherited behavior
        super.onResume();
    }

    /**
     * Saves list position and player state every time the activity leaves the foreground, then
     * clears retainingConfig.
     */
    @Override
    protected void onPause() {
        // Call inherited behavior
        super.onPause();

        // Save list position and playback status
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status starts a new expansion, a SAVED
     * status starts a load with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist in case it has changed
        if (playlistExpandable) {
            AdManager.refresh();

            // Check the PlaylistManager's status
            PlaylistStatus status = Audio437329_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the expandable playlist while this.playlist is still current, cancels the cache sync,
     * then unbinds the services and unregisters the receivers so no broadcast reaches the stopped
     * activity.
     */
    @Override
    protected void onStop() {
        // Perform inherited behavior first
        super.onStop();

        // Save the expandable playlist unless it is already being saved
        if (playlistExpandable  &&  !Audio437329_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the AudioService
        if (serviceBound) {
            // audioService itself is kept until onDestroy, so onRestart and the next onStart can
            // still read it before rebinding.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is cleared with the unbind, so the cache menu actions use their intent
            // fallbacks until the next connection.
            cacheService = null;
        }

        // Disconnect our broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Disconnect from current widget references we no longer care about
        trackTitleView = null;
        // The cached title view and seek bar are dropped; setTrackTitleText, refreshPlaybackUi and
        // the Stopped handler look them up again.
        seekBar = null;

        // hideRefreshProgress also clears refreshAnimating, so a spinner is not replayed by
        // onCreateOptionsMenu.
        hideRefreshProgress();
    }

    /**
     * Cancels a running lookup with interruption, drops the item and the service reference, and
     * stops the blinker before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        // Cancel the current Task, if any
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Perform inherited behavior last
        super.onDestroy();
    }

    /**
     * Writes the keys onCreate reads back. The scroll position is taken from the live dialog only
     * while it is showing; otherwise the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Status and track info for resuming dialog
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info for resuming dialog
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember if we started the refresh animation
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Keep the current status text if there is one
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 keeps the controls background as it is; the text color is passed on, and -1
     * there makes applyToolbarTheme take the text color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    // Start playing the selected item from the playlist
    private void playTrackAt(int index) {
        // Selects the index in the local playlist so the adapter marks it, then, when the adapter
        // has an item there and the service reference exists, hands the playlist to the service
        // and sends PLAY with TRACK_INDEX. Without a service reference only the selection changes.
        Playlist plist = playlist;
        if (plist != null) {
            // Select the track so it shows as current in the adapter
            plist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling the cached title view makes setTrackTitleText look it up again.
            trackTitleView = null;

            // Bind to the service now
            if (!serviceBound) {
                // audioService can outlive the binding after onStop, so the bind is renewed here
                // with the play intent; when still bound the UI is refreshed at once instead.
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }

            else {
                refreshPlaybackUi();
            }
        }
    }

    // Handle button presses
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Send the Play command if the service is set up
                if (audioService != null) {
                    // Play gives the service the local playlist and starts at its selected index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", selectedTrack);
                    playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Analytics values (results unused)
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Send the Pause command if the service is set up
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Send the Stop command if the service is set up
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Go to previous track through the service if this playlist is active
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // When the service is not on this playlist, previous and next only move the
                    // local selection and redraw the list; nothing starts playing.
                    if (playlist != null) {
                        // Select the previous track
                        playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Go to next track through the service if this playlist is active
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Select the next track
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                String messageText = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        messageText = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        messageText = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        messageText = getString(R.string.repeat_is_off);
                        break;
                    default:
                        // An unknown mode leaves everything unchanged.
                        return;
                }

                setRepeatMode(newMode, messageText);
            }
        } // End of if view != null
    } // End of onClick

    // Handle the back button
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle finished activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check whether the user just granted write settings permission via the Settings screen
        switch (requestCode) {
            // resultCode is not consulted; canWriteSettings is checked again, and if writing is
            // now allowed the stored request moves on to the storage permission step.
            case ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1  &&  pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Reset pending request parameters
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First stage for a system sound when writing settings is not allowed: it stores the request
     * and shows a confirm dialog whose OK opens the write settings screen for this package.
     * onActivityResult then continues with the stored code and index, while cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Remember the request code and track index so the Settings result will know what to do
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Inform and ask the user
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the page for this application; the name has to
                        // match the application id.
                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, onCancelListener);
    }

    /**
     * Codes 1 to 3 match the codes requestRingtonePermission asks with. An empty grantResults,
     * which the platform delivers when the request is interrupted, counts as a denial. Both
     * pending fields are cleared afterwards for every code, including ones passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, granted or not, so a later result cannot reuse a stale
        // index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index is valid,
     * then refuses live streams and, on devices without a phone radio, ringtones. Otherwise it
     * sends the item, the playlist folder and the type to SetRingtoneService, whose result comes
     * back as a SetRingtoneReceiver broadcast.
     */
    private void setSystemSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem nowPlaying = null;
                if (playlist.isValidIndex(index)) {
                    nowPlaying = playlist.getItem(index);
                }
                if (nowPlaying != null) {
                    // Set the system sound if the file is available
                    if (nowPlaying.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService()  &&  soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", nowPlaying);
                        ringtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    // Advise the user
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Advise the user
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false,
     * which removes the ringtone entry and refuses ringtone requests.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Ask the PlaylistManager to expand the playlist from the resources
    private void expandPlaylist() {
        // Starts a full rebuild of the playlist: the manager receives a fresh playlist carrying
        // the current modes and id, the four resource array ids and the file name, and is told to
        // save when done. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with
        // ERROR_EXPANDING, and both hide the spinner started here.
        Intent expandIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio437329_PlaylistManager.class);

        // Hand the PlaylistManager a new Playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio437329/playlist_862328_245788_437329";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // setCurrentPlaylist is static, so the manager and this activity share one playlist slot;
        // savePlaylist and the receivers use the same slot.
        Audio437329_PlaylistManager.setCurrentPlaylist(expander.build());

        // Provide parallel arrays for resources so the PlaylistManager can create a playlist
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437329_track_files);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437329_track_titles);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437329_track_descriptions);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437329_track_types);

        // Provide the name of the file to write
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437329_playlist.json");

        // Tell the PlaylistManager to save the list after expanding it
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Show the progress spinner on the refresh icon until the PlaylistManager responds
        showRefreshProgress();
    }

    // Attach the current playlist to the RecyclerView and handle pending autoplay
    private void refreshAdapter() {
        // Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
        // saved listIndex. A pending autoplay plays only when the service is stopped, or paused on
        // another playlist, so it never interrupts a track already playing; autoPlayTrack is
        // consumed whether or not it played.
        RecyclerView rView = recyclerView;
        if (rView == null) {
            return;
        }

        if (rView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio437329);
            rView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) rView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to the saved list position
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a requested autoplay if the service is stopped, or paused on another playlist
        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean needToLoad = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()  ||
                        (audioService.isPaused()  &&  needToLoad)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean needToLoad = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()  ||
                        (audioService.isPaused()  &&  needToLoad)) {
                    playTrackAt(0);
                }
            }
            // Cleared whenever both a playlist and the service exist, whether or not a track
            // started.
            autoPlayPending = false;
        }
    }

    // Handle PlaylistManager status changes
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the manager's results: a loaded or expanded playlist replaces this.playlist,
         * keeps the current repeat and shuffle modes and goes to the service and the adapter; a
         * failed load starts an expansion; an expansion error stops the spinner. A loaded playlist
         * is also saved back with the kept modes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds the
                // same one as the old local list, so the new list should take over there.
                boolean oldPlaylistIsPlaying =
                        audioService != null  &&
                        (audioService.getPlaylist() == null  ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the repeat and shuffle modes that were set while loading
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Apply the new playlist if one exists
                Playlist newPlaylist = Audio437329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Configure AudioService to play from new playlist
                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    // Update repeat and shuffle mode UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save this playlist with our modes
                    savePlaylist();

                    // When the service was on the old local list or had none, it is pointed at the
                    // new list with startIndex reset, even if applyPlaylistToService returned
                    // early.
                    if (oldPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the current position and text
                    refreshPlaybackUi();

                    // Blink the time display if this playlist is paused
                    if (audioService != null  &&
                            isPlayingThisPlaylist()  &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Discover new assets
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean oldPlaylistIsPlaying =
                        audioService != null  &&
                        (audioService.getPlaylist() == null  ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the repeat and shuffle modes that were set while expanding
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Apply the new playlist if one exists
                Playlist newPlaylist = Audio437329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Configure AudioService to play from new playlist
                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    // Update repeat and shuffle mode UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (oldPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh progress because we have stopped expanding
                hideRefreshProgress();
            } // End of if action is PLAYLIST_EXPANDED
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; valueOf throws IllegalArgumentException
                // for any other text.
                String statusText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Only an expansion error changes the UI, by stopping the refresh
                            // spinner; save and load errors are ignored here.
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            } // End of if action is ERROR
        }

        // Hand the new playlist to the AudioService, keeping its current track selected
        private void applyPlaylistToService(Playlist newPlaylist) {
            // Hands the new playlist to the service unless the service holds a different playlist
            // altogether. When the service's list is the same playlist but not equal in content,
            // the new list's current index is moved to the track the service is playing, taken
            // from the old index if it still names that item, else found by item and then by URI.
            // The service's playback state is copied into the new list before setPlaylist.
            if (audioService != null  &&  newPlaylist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    // prepare is called right before isEqualTo. Keep the two calls
                    // together.
                    Playlist.prepare();
                    if (!oldPlaylist.isEqualTo(playlist)) {
                        // A service playing a different playlist altogether keeps it. Returning
                        // here skips setPlaylist and the startIndex reset.
                        if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        // Keep the current track selected in the new list
                        int currentIndex = oldPlaylist.getCurrentIndex();
                        // Example: the old current index 4 names item X but the service plays Y; Y
                        // is looked up in the new list and, found at 2, becomes current. Not found
                        // anywhere gives -1, which fails isValidIndex and leaves the selection as
                        // it was.
                        if (currentIndex == -1  ||
                                !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem nowPlaying = audioService.getCurrentItem();
                            if (nowPlaying != null) {
                                currentIndex = newPlaylist.indexOf(nowPlaying);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }

                    // Copied whenever the service already had a playlist, equal or not.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Show progress spinner instead of refresh image
    private void showRefreshProgress() {
        // Expanding the action view shows the spinner in place of the refresh icon. Without a menu
        // item it only sets refreshAnimating so onCreateOptionsMenu can start the spinner later;
        // with one the flag is cleared since the spinner is now running.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // Start it once the menu item exists
            refreshAnimating = true;
        }
    }

    // Show refresh image instead of progress spinner
    private void hideRefreshProgress() {
        // The flag is cleared in both cases, so a spinner deferred for a missing menu item is
        // dropped too.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    // Save the list position and player status in preferences
    private void savePlaybackState() {
        // Writes listIndex, the first completely visible row or 0 when none is fully visible, plus
        // the playlist's state name and current index when there is a playlist, into the
        // activity's own preferences. commit is synchronous, so the values are written before
        // onPause or the refresh path continues.
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);

                    // Save the playlist's player status and current track
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        prefsEditor.putString("playerState",
                                state.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    // Update the UI to reflect whether the service is playing or not
    private void updatePlayPauseButtons(boolean playOnReady) {
        // Exactly one of play and pause is visible: pause only when playOnReady is true and the
        // service is on this playlist. A Preparing broadcast passes true and shows pause; Stopped
        // and Paused pass false and show play.
        boolean shouldUsePause = playOnReady &&  isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(shouldUsePause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(shouldUsePause ? View.VISIBLE : View.GONE);
        }
    }

    // Blinks the current time display while playback is paused
    private boolean blinkState = false;
    /**
     * Each tick toggles the current time view; blinkState starts false, so the first tick hides
     * it. Paused handling calls start, and stopTitleBlink stops it and leaves the view visible.
     * Ticks do nothing until setCurrentTimeText has cached the view.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Set the colors of the music controls
    private void applyToolbarTheme(int activeColor) {
        // With -1 the active color is the text color of the theme's toolbar style, when the theme
        // has one; otherwise the given color is used. The inactive color is derived from the
        // toolbar color and the active color, or equals the active color when there is no toolbar
        // style. Play, pause, previous, next and the time and title texts get the active color,
        // shuffle and repeat the inactive one until their update methods retint them.
        if (activeColor == -1) {
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                int toolbarColor = ThemeUtils.getThemeStyle(this, toolbarStyle);
                this.activeColor = ThemeUtils.getTextColor(toolbarColor);
            }
        } else {
            this.activeColor = activeColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            int toolbarColor = ThemeUtils.getThemeStyle(this, toolbarStyle);
            this.inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, this.activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.activeColor);
        }
    }

    // Synchronizes the cache states of the playlist's tracks with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every step of the task reads through this reference, so it has to point at the activity
         * before execute is called.
         */
        Audio437329 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Runs off the UI thread and reconciles each playlist track's cache record with the
            // files on disk and with what the service is playing, returning whether any record
            // changed so onPostExecute can redraw the list. Without a service only the file check
            // runs. The loops stop early once the task is cancelled.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null  &&  activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount  &&  !isCancelled(); index++) {
                        // Skip tracks that don't exist
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean trackIsPlaying = item.isSameAs(nowPlaying);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                // Clear the flag if the cached file is gone
                                if (!(cacheEnabled  &&  activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled  &&  activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto download on, QUEUED records of cacheable non-stream tracks
                            // are downloaded again; otherwise PLAYING or STREAMING records of
                            // tracks not actually playing here become STOPPED.
                            if (downloadEnabled  &&  status == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads of cacheable tracks
                                if (item.isCacheable()  &&
                                        !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            // Fix cache status of items we know aren't playing
                            else if ((status == CacheItem.CacheState.PLAYING  ||
                                    status == CacheItem.CacheState.STREAMING)  &&
                                    (!playingThisList  ||  !trackIsPlaying)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Update the state of the currently playing track
                        if (playingThisList  &&  trackIsPlaying) {
                            // The playing track's record takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and in any other state
                            // it is left alone.
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, playState);
                            changed = true;
                        }
                    } // End of for each track in playlist
                }

                // No player, so only check the cached files
                else {
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount  &&  !isCancelled(); index++) {
                        // Skip tracks that don't exist
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        // Here a downloaded record is kept when caching is on and its file exists,
                        // otherwise its flag is cleared; a DOWNLOADED record without the flag is
                        // promoted or reset to NONE as in the branch above.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled  &&  activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled  &&  activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    } // End of for each track in playlist
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Tell onPostExecute whether the cache was changed
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Update the adapter if we made any changes to the cache
            Boolean changedResult = (Boolean)object;
            // The Boolean result unboxes in the condition; the list is redrawn only when the task
            // was not cancelled, something changed and the RecyclerView exists.
            if (!isCancelled()  &&
                    changedResult  &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // End of onPostExecute()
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

    // Handle AudioService status changes
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors the service's broadcasts into the controls. Everything is ignored unless the
         * service holds this playlist, so playback of another list does not change these views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events if the service isn't active for our playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // STATE carries a PlaybackState name; valueOf throws NullPointerException for a
                // missing extra and IllegalArgumentException for an unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(str);
                switch (newState) {
                    // Preparing shows the service's title, the pause button and a zeroed position
                    // before the track has a duration.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Zero current position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing goes through refreshPlaybackUi, which sets the seek bar range
                        // and restarts the once-a-second progress polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Stopped: {
                        // Set seek bar to beginning
                        if (seekBar == null) {
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real title is blanked on stop while the no_track placeholder is kept;
                        // the NOW_PLAYING_TEXT handler then keeps that blank.
                        if (statusText != null  &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // Paused shows play and starts the blinking time display; the next Preparing,
                    // Playing or Stopped stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Update the list
                RecyclerView.Adapter adapter = Audio437329.this.recyclerView.getAdapter();
                // Every state change redraws the list so rows show the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // End of if action is STATE_CHANGED

            // Update the seek bar as the song plays
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar reference is null, for instance after onStop until
                // refreshPlaybackUi finds it again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(getTimeTextFor(seekPosition));
                }
            }

            // Update the track title text
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // A non-empty title is blanked while the service is stopped and the status shows a
                // real title, consistent with the Stopped handler; an empty or missing title shows
                // no_track.
                if (title != null  &&  title.length() != 0) {
                    // Don't replace the text that was cleared when playback stopped
                    if (audioService != null  &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped  &&
                            statusText != null  &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitleText(title);
            }

            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Display the error text
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (extra != null) {
                    // An error message replaces the title line.
                    setTrackTitleText(extra);
                }
            } // End of if action is ERROR
        } // End of onReceive()
    } // End of AudioServiceReceiver

    /**
     * Publishes this.playlist as the manager's current playlist through the static slot and sends
     * SAVE with the same file name that load and expand use; the intent itself carries only the
     * file name.
     */
    private void savePlaylist() {
        // Send the Save Intent for the playlist
        Intent saveIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.action.SAVE",
                null, this, Audio437329_PlaylistManager.class);

        // Save the playlist with the file name we used to load
        saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437329_playlist.json");

        // Set the playlist currently being managed
        Audio437329_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Stop blinking the current time display and leave it visible
    private void stopTitleBlink() {
        // Forcing the view visible matters because the blinker may stop on a tick that had hidden
        // it. Nothing happens while the time view has not been cached.
        if (titleBlinker != null  &&
            currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares the local and service playlists with isSamePlaylist and is false whenever
        // either is missing. The receivers, button updates and seek handling are gated on it.
        return audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitleText(String str) {
        // statusText is updated even when the view is missing, so the text survives into
        // onSaveInstanceState and later comparisons.
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Rebuilds the controls from the service's state. With the service on this playlist it sets
     * the seek bar range and position, the times, title and buttons and starts polling while
     * playing; otherwise it disables the seek bar, shows no_track and zero times, stops the blink
     * and redraws the list. Without a seek bar in the layout nothing changes.
     */
    private void refreshPlaybackUi() {
        // Get the seek bar, if any
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Check if we can show anything at all
            if (audioService != null  &&  isPlayingThisPlaylist()) {
                // Enable the seek bar
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show the service's text if there is no track title yet
                    if (trackTitleView == null  ||
                            statusText == null  ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The service's text replaces only a missing or placeholder title, or any
                        // title while the view is not cached, so a blanked or error title stays.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String trackProgressText;
                    int startTime = audioService.getPosition();
                    if (startTime != -1) {
                        seekBar.setProgress(startTime);
                        trackProgressText = getTimeTextFor(startTime);
                    } else {
                        // The position is -1 when no track is prepared
                        seekBar.setProgress(0);
                        trackProgressText = "0:00";
                    }
                    setCurrentTimeText(trackProgressText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    String totalText = duration != -1 ?
                            getTimeTextFor(duration) : "0:00";
                    setTotalTimeText(totalText);

                    // Update the seek bar once per second while playing
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every second for as long as the service
                        // keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only user drags seek, and only while
                // this playlist is active; progress set from code reports fromTouchInput as false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouchInput) {
                        if (fromTouchInput  &&  audioService != null) {
                            // Tell audio service to perform actual seek
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(getTimeTextFor(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Configure the toggle buttons
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            } // End of if audioService != null

            // Disable seek bar and reset to initial status text
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitleText(getString(R.string.no_track));

            stopTitleBlink();

            // Redraw the list since no track can be active
            RecyclerView.Adapter adapter = Audio437329.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Updates the seek bar and current time once per second while playing
    private Runnable progressRunnable = new Runnable() {
        // Stops rescheduling itself once the service is not playing or the seek bar reference is
        // gone; a Playing broadcast through refreshPlaybackUi starts it again.
        @Override
        public void run() {
            if (audioService != null  &&
                    seekBar != null) {
                int startTime = audioService.getPosition();
                if (startTime != -1) {
                    seekBar.setProgress(startTime);
                    setCurrentTimeText(getTimeTextFor(startTime));
                } else {
                    // The position is -1 when no track is prepared
                    seekBar.setProgress(startTime);
                    setCurrentTimeText("0:00");
                }

                // Check again in one second while the service is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } // End of if audioService != null
        }
    };

    /**
     * On connection the service is taken from the binder's serviceRef and the UI refreshed, then
     * the playlists are reconciled: a service with no or an empty playlist receives this one,
     * while a service already holding the same playlist has its object adopted so both sides share
     * one instance. A pending autoplay then runs, and the indicators are set from the stored
     * modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Adjust the UI to match what the service is doing now
            refreshPlaybackUi();

            // Blink the time display if this playlist is paused
            if (audioService != null  &&
                    isPlayingThisPlaylist()  &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
                    // Give our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means later shuffle or repeat changes on
                        // playlist act on the list the service plays.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the RecyclerView adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Handle pending auto-play requests
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference and serviceBinding
            // is left as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Taken from the binder's serviceRef like the audio service; CacheSyncTask and the
            // cache menu actions use it while it is set.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // setCurrentFile runs before mergeAndDelete. This activity's own cache file is loaded
            // after the shared one is selected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio437329_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears cacheBound and progressTimer; cacheService itself is cleared only in onStop.
            cacheBound = false;
            progressTimer = null;
        }
    };
}
