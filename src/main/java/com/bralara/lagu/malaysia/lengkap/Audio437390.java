/*
 * Shows a playlist of audio tracks with player controls, and hands playback to a bound
 * AudioService and downloads to a bound AudioCacheService. The playlist is either built at once
 * from string-array resources or loaded and expanded by the Audio437390_PlaylistManager service,
 * whose result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers; onStop saves the playlist, unbinds the services
 * and unregisters the receivers. Most user actions reach the player as startService intents
 * carrying an action and a track index. Shuffle and repeat modes are persisted in a named
 * preferences file. Setting a ringtone runs through a write-settings step and then a
 * storage-permission step, with the request parked in two pending fields between them.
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

/**
 * Takes clicks from the player buttons, plus row clicks and row context-menu creation from
 * PlaylistAdapter. All three listener roles are implemented by the activity itself.
 */
public class Audio437390 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
                     PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable hands it this activity and the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when the swatch colour is not -1, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle, even when no title view was found. It is saved
     * in instance state and compared with the no_track string to decide whether new text may
     * overwrite it.
     */
    private String statusText;
	/**
	 * Comes from the binder's serviceRef on connection and is cleared in onDestroy; almost every
	 * use checks it for null first, and some actions fall back to intents.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards unbindService in onStop so the cache connection is unbound only while it is actually
     * bound.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects, and reset to null in onStop. While it is null, the
     * context-menu handlers send DOWNLOAD or DELETE intents to AudioCacheService instead of
     * calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running sync stops looping at its next isCancelled
     * check once the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog for dialog 2. It is filled in onPrepareDialog and read in
	 * onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description area, saved across recreation and reapplied with a posted
	 * scrollTo so that layout has run first.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the text of the track info dialog. They are set by setTrackInfo or the
	 * asset-error path, and saved and restored under matching keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means dialog 3 has work to start or finish. It is
	 * Parcelable so it survives recreation under the key "GettingTrackInfo".
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The fetch task currently running for the track info dialog. It is cancelled by the progress
	 * dialog's cancel listener and by onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with each stream URL by isNewBadUrl. Being volatile, a write made on another thread
	 * is seen by the main thread's next read.
	 */
	volatile String lastBadUrl;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves, onRestart reloads and the refresh menu item stays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist exist. onCreate resets it
     * to false, and onServiceConnected or refreshPlaylistAdapter clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh button in the options menu
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation later, and the flag survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
	/**
	 * True while the track info dialog is shown; both dialog buttons clear it, and onCreate uses
	 * it to avoid reloading the playlist under an open dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown in the RecyclerView. onServiceConnected may swap it for the service's own
	 * instance of the same list, so both then share one current index.
	 */
	private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder trackInfoLoader;
	/**
	 * Views looked up lazily. seekBar and trackTitleView are set to null in onStop, so the next
	 * use finds them again through findViewById.
	 */
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	// App name resource
	int appNameResId = -1;

	/**
	 * Ringtone request parked while permission dialogs are open: code 1 is ringtone, 2
	 * notification, 3 alarm, and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls, before any indicator
     * uses them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set before bindService and serviceBound in onServiceConnected; onStart
     * binds only when both are false, which avoids a second bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Menu switches, all on by default. onCreateItemContextMenu adds rows only for enabled
     * actions, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
	/**
	 * Phase of the blink: the blinker's runnable shows the time view when it is true and hides it
	 * when it is false, then flips it.
	 */
	private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so the runnables posted by the track info
     * paths run on the main thread and may touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Whichever of onServiceConnected and refreshPlaylistAdapter first sees both the service and
     * the playlist plays this track and resets it to -1.
     */
    private int autoPlayTrack = -1; // -1 if not requested

    /**
     * Connects the activity to AudioService. On connection it syncs the UI, reconciles the two
     * playlists and honours any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service returns a ServiceBinder; any other binder type throws
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Initialize the UI to reflect the state of the service
            // Note: this could be playing a different playlist.
            refreshPlayerUi();
            // A service already paused on this playlist resumes the blinking time display right
            // away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two lists. If the service holds the same list, the activity adopts
            // the service's instance. If the service holds nothing or an empty list, it gets ours.
            // If it holds a different list, the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        // Adopting the service's object means the current index, shuffle order and
                        // playback state seen here are the service's own.
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Check whether we need to start playing a track
                if (autoPlayTrack >= 0) {
                    // Example: launched with the extra AutoPlayTrack set to 3, the activity plays
                    // index 3 and resets both requests, so a later reconnection does not play it
                    // again. A specific track wins over the generic request to play track 0.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Recolours the shuffle and repeat buttons from the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service, and onStart
            // will not rebind until onStop has reset serviceBinding.
            serviceBound = false;
        }
    };

	/**
	 * Connects the activity to AudioCacheService. Download, cancel, reset and delete actions call
	 * it directly while it is bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Sets the shared cache file first and then passes this activity's own cache file name
            // to mergeAndDelete; both calls repeat on every connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
        	audioCacheService.mergeAndDelete("Audio437390_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
            // trackInfoLoader is dropped along with the cache connection.
            trackInfoLoader = null;
		}
	};

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so the time shows and hides on alternate ticks.
            // stopBlinking forces it visible again afterwards.
            if (currentTimeView != null) {
            	if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
            	} else {
                    currentTimeView.setVisibility(View.INVISIBLE);
            	}
            	blinkVisible = !blinkVisible;
            }
        }});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
            // Reads the position on each tick. A position of -1 is still passed to setProgress,
            // which ProgressBar clamps to its minimum, while the text shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Don't keep updating if paused or stopped
                    if (audioService.isPlaying()) {
                        // The runnable reschedules itself only while the service reports playing,
                        // so a pause ends the chain. Once onStop nulls seekBar, the next tick also
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
		}
	};

    /**
     * Second step of setting a sound: the track needs WRITE_EXTERNAL_STORAGE. With it granted,
     * setRingtone runs at once. Otherwise the request is parked and the system's answer arrives in
     * onRequestPermissionsResult.
     */
    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        // Set up to handle the request in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The request is parked before the check, so both the rationale dialog and the system
        // result can find the track index.
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again, so a short explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need this permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // showConfirmDialog uses this one listener for OK and Cancel, so
                                // the button is told apart by `which`; the request code is read
                                // from the field at click time.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Go ahead with the request
                                        ActivityCompat.requestPermissions(
                                                Audio437390.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Declining clears the parked request, so a later permission
                                    // result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                // Dismissing the dialog by back or an outside touch clears the request just like
                // Cancel.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The same request code comes back to onRequestPermissionsResult, which maps 1, 2
                // and 3 onto the same RingtoneManager types used below.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {

                // Set ringtone
                case 1:
                    // Codes 1 to 3 become RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
                    // TYPE_ALARM; any other code does nothing.
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                // Set notification sound
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Set alarm sound
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request was handled synchronously, so nothing stays parked.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }
    }

    @Override
	public void onItemClick(int position) {
		// Negative positions, such as the -1 a recycler view reports for a row it no longer holds,
		// are ignored.
		if (position < 0) {
			return;
		}

        // Moves the list to this row and tells the service to play it.
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Builds a row's context menu. The group id names the action (1 ringtone, 2 notification, 3
	 * alarm, 4 share, 6 track info), and the item id carries the row position that
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Without a playlist or with an out-of-range position the menu stays empty.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
        }
        // Only a row with an item gets its title as the header and a Track Info entry; otherwise
        // the generic header is used.
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that have a phone radio (see hasTelephony);
        // the other sound types need none.
        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share or now-playing text. Example: title "Song", artist "A", no album, year
     * "2001", not shareable gives "Song (A, 2001)". If shareable, a space and the item's uri
     * follow. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Stays empty for a null item, or for an item with neither a title nor a uri.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket holds only the non-empty parts in artist, album, year order,
                // comma-separated. With only an album and a year: "Song (Best Of, 1999)".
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // title is never empty at this point, so the uri is always preceded by one space.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            } else {
                // No title
                String url = item.uri;
                // An untitled item falls back to its raw uri as the text.
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Format the text
        String formattedText = getString(R.string.listening_to, nowPlayingText);

        // The formatting is applied even to an empty text, so callers get the format string's own
        // text in that case.
        return formattedText;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title resource doubles as the analytics title.
        return getString(R.string.Audio437390_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for this activity under the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * grant is re-read with canWriteSettings instead of being taken from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    // Both halves of the parked request must be present to continue to the
                    // storage-permission step; otherwise nothing happens.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Without the write-settings grant the parked request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Dispatches the player bar buttons by view id. Play, pause and stop are sent to the service
	 * as intents. Prev and next go to the service only when it is playing this list; shuffle and
	 * repeat change the stored modes.
	 */
	@Override
	public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the service first, even if it was playing
                // another one.
                if (audioService != null) {
                    // Set the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Pass the index of the currently selected item (which will be set to play)
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    // The service is told to play the list's current index, or 0 when there is no
                    // playlist; the player type extra is fixed at 0.
                    newIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                    newIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                    // The command is sent through startService rather than a direct call, so the
                    // service receives it as a start command.
                    startService(newIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
            } else if (id == R.id.prev) {
                // If playing this list, send a message to the service
                // Otherwise, simply go to the previous track
                if (isPlayingThisPlaylist()) {
                    // The service moves to the previous track itself; the list redraws when its
                    // STATE_CHANGED broadcast arrives.
                    Intent newIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(newIntent);
                } else {
                    // With another list playing, only the local selection moves and the rows
                    // redraw; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // If playing this list, send a message to the service
                // Otherwise, simply go to the next track
                if (isPlayingThisPlaylist()) {
                    // Same split as prev: when the service plays this list it advances, otherwise
                    // advance(MANUAL) only moves the local selection.
                    Intent newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(newIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode counts as shuffled
                // and switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step shows
                // its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
	}

	/**
	 * Acts on a context-menu choice. The item id is the row position and the group id is the
	 * action. Returns true when handled, and hands unknown groups and id -1 to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Items whose id is -1 carry no row position, so they go to the default handling.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

		// Groups 1 to 3 share one pattern: with the write-settings grant they go straight to the
		// storage step; without it the settings screen is offered and onActivityResult resumes the
		// request.
		switch (item.getGroupId()) {
		case 1: // Set ringtone
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					handleRingtoneRequest(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;

        case 2: // Set notification sound
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    handleRingtoneRequest(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;

        case 3: // Set alarm sound
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    handleRingtoneRequest(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;

        // Shares the row's now-playing text as plain text through a chooser-less ACTION_SEND.
        case 4: // Share
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String text = buildNowPlayingText(track);
                        // If the built text were empty, a "listening to" line with the app's name
                        // is shared instead.
                        if (text.length() == 0) {
                            String appName = AppNameResolver.getAppName(this, appNameResId);
                            text = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Showing dialog 3 starts the fetch: onPrepareDialog reads gettingTrackInfo and launches
        // the matching task.
        case 6: // Track Info
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        gettingTrackInfo = track;
                        showDialog(3); // "Getting Track Info..."
                    }
                }
            }
            break;

        // Downloads a cacheable, non-live track and plays it afterwards. A play intent for
        // AudioService is wrapped in a PendingIntent, which the cache service receives with the
        // download request.
        case 11: // Download, then play
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(index);
                if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code. PendingIntent matching ignores
                    // extras, so reusing a code with the same action and component would return
                    // the earlier intent with its old track index.
                    int uniqueId = IdGenerator.next();

                    Playlist newPlaylist = playlist;
                    String title = selectedTrack.title;

                    // Start an intent to play the song when done
                    Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                    // The play intent names the track, the player type 0, the playlist id and the
                    // playlist manager's action prefix, and the title when there is one.
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                    if (newPlaylist != null) {
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", newPlaylist.id);
                    }
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio437390_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                    }

                    // Pass an explicit intent for loading the playlist
                    String playlistFilename = "Audio437390_playlist.json";
                    // A second pending intent, to load Audio437390_playlist.json through the
                    // playlist manager, travels inside the play intent under PLAYLIST_LOAD_INTENT.
                    Intent playlistLoadIntent =
                            Audio437390_PlaylistManager.createLoadIntent(this, playlistFilename);
                    PendingIntent pendingPlaylistLoadIntent =
                            PendingIntent.getService(this, IdGenerator.next(),
                                    playlistLoadIntent, 0);
                    intent.putExtra(
                            "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                            pendingPlaylistLoadIntent);

                    // Flags 0 create or reuse the pending intent with no extra behaviour.
                    PendingIntent autoplayIntent =
                            PendingIntent.getService(this, uniqueId,
                                    intent, 0);

                    if (autoplayIntent != null) {
                        // While bound, the cache service is called directly. Otherwise the same
                        // download, with autoplay on and the pending intent, is sent as a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedTrack.uri, false, true,
                                    autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                    selectedTrack.uri);
                            downloadIntent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            // Start asynchronously
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(Audio437390.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        // Returns before the analytics calls because nothing was started.
                        return true; // can't autoplay after download
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Plain download: same cacheable and non-live rules as group 11, with autoplay off and no
        // pending intent.
        case 12: // Download
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        // Cache the song
                        audioCacheService.download(track.uri);
                    } else {
                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                track.uri);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);

                        // Start asynchronously
                        startService(intent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent fallback here, so with it
        // unbound the choice does nothing.
        case 13: // Cancel
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;

        // Groups 14 and 15 both play the chosen row.
        case 14:
        case 15: // Go To Song
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the chosen row is the current track of the list the service
        // holds, so other rows do nothing.
        case 16: // Pause
            if (audioService != null && playlist != null) {
                boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (isPlayingItem) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
            }
            break;

        case 17: // Stop
            if (audioService != null && playlist != null) {
                boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (isPlayingItem) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
            }
            break;

        // Reset rewinds the playing row to 0 in the service. For any row, while the cache service
        // is bound, it also resets the stored progress; the list redraws only if something
        // changed.
        case 18: // Reset
            if (audioService != null && playlist != null) {
                boolean needAdapterChanged = false;
                boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (isPlayingItem) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // And reset the progress
                    audioService.seekTo(0);

                    // Also, if the item is cached, reset its progress
                    if (audioCacheService != null) {
                        // Stored progress is keyed by the row's uri, as read back from the
                        // playlist.
                        String uri = playlist.getUri(index);
                        audioCacheService.setItemProgress(uri, 0);
                    }
                    needAdapterChanged = true;
                } else {
                    // Also, if the item is cached, reset its progress
                    if (audioCacheService != null) {
                        String uri = playlist.getUri(index);
                        audioCacheService.setItemProgress(uri, 0);
                        needAdapterChanged = true;
                    }
                }
                // Check whether we need to update the UI
                if (needAdapterChanged) {
                    // Rows show progress, so they are redrawn after a reset.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the row's cached file, through the bound service or, when unbound, a DELETE
        // intent naming the uri.
        case 19: // Delete Download
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(track.uri);
                    } else {
                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                track.uri);
                        startService(intent);
                    }
                }
            }
            break;

		default:
			return super.onContextItemSelected(item);
		}

        // Every handled group, including ones whose checks failed, reports the choice as consumed.
        return true;
	}

	/**
	 * Builds the screen: it inflates the player bar, wires the buttons, restores saved state, then
	 * gets a playlist either by building it or by asking the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen to broadcasts from the audio service, the playlist manager etc.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title comes from the same resource as the analytics title.
        setToolbarTitle(R.string.Audio437390_activity_title);

        // Get the layout for the media player
        {
            final int viewStubId = R.id.music_controls;
            // The player controls live in a ViewStub, so the buttons found below only exist after
            // this inflate.
            ViewStub viewStub = (ViewStub) findViewById(viewStubId);
            if (viewStub != null) {
                final int layoutResource = R.layout.music_controls;
                viewStub.setLayoutResource(layoutResource);
                final int newInflatedId = -1;
                // View.NO_ID (-1) keeps the inflated root's own id from its layout, which
                // onToolbarSwatchReady later looks up as R.id.music_controls.
                viewStub.setInflatedId(newInflatedId);
                View inflated = viewStub.inflate();
                if (inflated == null) {
                    viewStub.setVisibility(View.GONE);
                }
            }
        }

        // Initialize the buttons
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons toggles their
            // visibility; the other buttons only need a listener.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up for a RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is assumed present in audio_main; a missing view would fail here with
        // a null pointer.
        recyclerView.setHasFixedSize(true);
        // Layout manager for the list
        layoutManager = new LinearLayoutManager(this);
        // Rows are laid out vertically by a LinearLayoutManager kept in a field so scroll
        // positions can be saved and restored.
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved once and used as the fallback text when sharing.
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.resolveId(this);
        }

        // Whether track info is being shown or fetched
        boolean trackInfoPending;
        // A restore brings back the dialog state. trackInfoPending becomes true if the info dialog
        // was showing or a fetch was still in progress.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys read here must match those written in onSaveInstanceState, odd ones such as
            // "LastBad7Html" included.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check whether we have an intent to play a track
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra; after recreation the same intent is
        // ignored so the track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The generic play-track-0 request always starts off here.
        autoPlayPending = false;

        // If the manager is already loading, no new load starts; its broadcast will deliver the
        // playlist.
        boolean pending = Audio437390_PlaylistManager.isLoading(this);
        if (!pending) {
            // Expandable means the track arrays need the manager's expansion; the playlist then
            // comes asynchronously from the saved JSON file.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio437390_track_types,
                    R.array.Audio437390_track_files);
            if (playlistExpandable) {
                // Expandable lists get the refresh menu item.
                needRefreshAction = true;
                // Don't reload while track info is shown; otherwise accept a day-old playlist
                long maxAgeMillisecs = (!showingTrackInfo && !trackInfoPending) ?
                            86400000L : 0L;
                // The load answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // triggers a full expand. A limit of 0 is passed while track info is pending.
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // A non-expandable list is built synchronously from four string arrays; storageKey
                // and playlistId match those set in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio437390/playlist_862328_245788_437390";
                // Build from the string array resources
                expander = expander.fromResources(this,
                        R.array.Audio437390_track_files,
                        R.array.Audio437390_track_titles,
                        R.array.Audio437390_track_descriptions,
                        R.array.Audio437390_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
                // user's last modes.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                // The list is shown at once, and refreshPlaylistAdapter may also start a requested
                // autoplay.
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While a load is running, a fresh start recomputes the flag; a restore keeps the
            // saved value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio437390.this,
                        R.array.Audio437390_track_types,
                        R.array.Audio437390_track_files);
            }
            // An expansion in flight restarts the refresh spinner, or marks it to start once the
            // menu exists.
            if (Audio437390_PlaylistManager.isExpanding(this)) {
                // Already waiting for the result
                startRefreshAnimation();
            }
        }

        // Set up for media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ADS
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad layout; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, adLayout);

        // Get the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        // The display can be null, in which case the stored rotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Pass -1 for the color to instruct applyThemeColors to apply the default
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the activity creates each id once, caches it until removeDialog, and calls
     * onPrepareDialog before every show. Id 2 is the track info result and id 3 the progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2: // Track info
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies the container; kept in
                // a field for onPrepareDialog and state saving.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int whichButton) {
                                        // Closing by OK or by cancelling clears the flag, so the
                                        // next save does not record the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

        case 3: // Getting track info
            {
                // Indeterminate spinner shown while a fetch task runs.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops and forgets the task and removes the cached dialog.
                        // With no task set, the dialog is dismissed but stays cached.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
            }
            break;

		default:
            dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

    /**
     * Inflates the options menu, then pins the share action or removes it, and keeps the refresh
     * item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // Share always shows as a toolbar action with its own icon.
                final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                menuItem.setShowAsAction(showAsAction);

                final int iconId = R.drawable.ic_share_black_24dp;
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(iconId);
                }
            }
        } else {
            // Remove the share option
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation requested before this menu existed starts now that refreshItem is
            // known.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Dropping the field keeps startRefreshAnimation from acting on a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the banner once the base class reports the delayed ad load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels the running track info task so its result is not delivered into a destroyed
     * activity, and stops the blink timer.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Options menu actions. The handled ones set result true and return true; everything else,
     * including the two shuffle items, is offered to super.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh:
			{
				// Reload the playlist
				savePlaybackState();
				// Saving first keeps the list position; the expand then replaces the playlist
				// through PLAYLIST_EXPANDED.
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
			}
				break;

            case R.id.goto_current_track:
                {
                    // The current-track item only shows a message here.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                    result = true;
                }
                break;

			// Stop is sent to the service even when it is playing another list.
			case R.id.stop:
                if (audioService != null) {
                    // Send a stop message to the AudioService
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
                result = true;
				break;

			case R.id.share: {
				// Build the string
				String text = "";
				// A service with a track supplies its now-playing text, unless that text is the
				// no_track placeholder. A shareable item's uri is appended after a space.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, title);
						text = title;
					}
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
				} else if (playlist != null) {
                    // Without a service track, the playlist's current item is used; index -1 means
                    // none is selected and the text stays empty.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
				}
                // An empty result becomes "listening to" plus the app name, so the share never
                // sends empty text.
                if (text.length() == 0) {
                    String appName = AppNameResolver.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, appName);
                }
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
                result = true;
			} // share
				break;

            // The repeat items act only with a playlist present, and show no toast because null is
            // passed.
            case R.id.repeat_mode_off:
			{
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.OFF, null);
				    result = true;
				}
			} // repeat mode off
				break;

            case R.id.repeat_mode_single:
			{
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				    result = true;
				}
			} // repeat mode single
				break;

            case R.id.repeat_mode_all:
			{
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				    result = true;
				}
			} // repeat mode all
				break;

			case R.id.shuffle_mode_off:
			{
    			// Unlike the repeat items, result stays false here, so after the mode changes the
    			// item is also offered to super.onOptionsItemSelected and its answer is returned.
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
			} // shuffle mode off
				break;

			case R.id.shuffle_mode_on:
			{
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
			} // shuffle mode on
				break;
		}
		// Returns super's answer for items not handled above.
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

        // List position and player state are written on every pause, so they survive a kill while
        // the activity is in the background.
        savePlaybackState();

		retainingInstance = false;
	}

    /**
     * Fills the dialogs before each show. Dialog 2 gets the saved track info fields; dialog 3
     * starts the fetch for gettingTrackInfo, or removes itself when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: // Track info
            {
                // The fields are applied only while the dialog is meant to be showing; otherwise
                // the view keeps its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    TextView edit = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (edit != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            edit.setText(trackInfoTitle);
                        } else {
                            edit.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section has a heading, a divider line and a text; all three are shown
                    // when the value is non-empty and set to GONE otherwise.
                    View view;
                    // Artist
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    edit = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (edit != null) {
                            edit.setText(this.trackInfoArtist);
                            edit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (edit != null) {
                            edit.setVisibility(View.GONE);
                        }
                    }
                    // Album name
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    edit = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (edit != null) {
                            edit.setText(this.trackInfoAlbum);
                            edit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (edit != null) {
                            edit.setVisibility(View.GONE);
                        }
                    }
                    // Release year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    edit = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (edit != null) {
                            edit.setText(this.trackInfoYear);
                            edit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (edit != null) {
                            edit.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast metadata
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    edit = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (edit != null) {
                            edit.setText(this.trackInfoShoutcast);
                            edit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (edit != null) {
                            edit.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    edit = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (edit != null) {
                            edit.setText(this.trackInfoDescription);
                            edit.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its content; an immediate scrollTo would act on an unmeasured
                            // view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Restore the scroll position
                            if (scrollView != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(runnable);
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (edit != null) {
                            edit.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        case 3: // Getting Track Info
            {
                // Three paths. Streams fetch live metadata unless this URL already failed. Asset
                // items are read through an AssetFileDescriptor. Other files go to StreamInfoTask
                // by uri. The live result and the asset error path post their dialog change to
                // handler; the tag callback runs on the main thread.
                if (gettingTrackInfo != null) {
                    // Captured in a final local so the posted error runnable still sees the item
                    // after gettingTrackInfo is cleared.
                    final AudioItem item = gettingTrackInfo;

                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // A null uri counts as already bad, so it goes straight to the
                        // empty-metadata dialog. Example: a stream whose uri equals lastBadUrl
                        // skips the network fetch.
                        if (isNewBadUrl(item.uri)) {
                            gettingTrackInfo = item;
                            // The listener records a stream that fails in lastBadUrl; the empty
                            // metadata that follows the error still opens the dialog.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio437390MetadataListener(this, item));
                            // Kept in currentTask so cancelling the progress dialog or destroying
                            // the activity can cancel it.
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            // a connection error already occurred at
                            // the specified url
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoCallback callback = new Audio437390TrackInfoCallback(this, item);
                        // Asset items are opened from the APK. Example: folder "audio" and uri
                        // "a.mp3" give the asset name "audio/a.mp3"; a null or empty folder leaves
                        // the uri as it is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                String name = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    name = audioFolder + "/" + name;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, which leads to the fallback below.
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // Note that we tried, but failed to retrieve info.
                                currentTask = null;
                                // The fields are cleared at once, while the dialog swap is posted
                                // so it runs after the current prepare call returns.
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                       @Override
                                        public final void run() {
                                           // The fallback shows the dialog with only the item's
                                           // title, every other field empty and the scroll reset.
                                           removeDialog(3);
                                           // Show the info
                                           trackInfoTitle = item.title;
                                           trackInfoAlbum = "";
                                           trackInfoArtist = "";
                                           trackInfoYear = "";
                                           trackInfoShoutcast = "";
                                           trackInfoDescription = "";
                                           trackInfoScrollY = 0;
                                           showingTrackInfo = true;
                                           showDialog(2);
                                       }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are read by StreamInfoTask from the uri; its result
                            // reaches the callback like the asset task's.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing to fetch; simply remove the dialog
                    if (handler != null) {
                        // With nothing to fetch, removing the dialog is posted rather than done
                        // inside onPrepareDialog.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Available shuffle modes
        MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
        if (mainItem != null) {
            SubMenu submenu = mainItem.getSubMenu();
            if (submenu != null) {
                // Check the current mode
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL ticks the shuffle-on entry.
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Available repeat modes
        mainItem = menu.findItem(R.id.repeat_mode);
        if (mainItem != null) {
            SubMenu submenu = mainItem.getSubMenu();
            if (submenu != null) {
                // Check the current mode
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default tick; ONE_TRACK and ALL_TRACKS replace it, and any other mode
                // leaves it.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage prompt from handleRingtoneRequest. Codes 1 to 3 set the sound for the
     * parked track only when the first result is a grant; an empty result array counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // Set ringtone
                // Check request for WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the parked field, since the permission callback
                    // carries only the request code.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Set notification sound
                // Check request for WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Set alarm sound
                // Check request for WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared for every code, granted or not, so it is used at most
        // once.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the activity comes back from being stopped, an expandable playlist is refreshed.
     * EXPANDED re-expands from resources, SAVED reloads the JSON if it is at most 86400000 ms old,
     * and any other status leaves it.
     */
    @Override
	protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Refreshes ads only on this expandable path.
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio437390_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Get the saved playlist so long as it's not too old
                long maxAgeMillisecs = 86400000L; // a day
                startPlaylistLoad(maxAgeMillisecs);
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
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state under the same keys onCreate reads. gettingTrackInfo
     * is stored only when non-null, so a restore can tell whether a fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view;
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view only while the dialog is open;
                // otherwise the last known value is saved.
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, then syncs the
     * player bar; onStop undoes each step.
     */
    @Override
	protected void onStart() {
		super.onStart();

        // The player type is re-read on every start, so a preference change takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService in case we need to play audio
        if (!serviceBound && !serviceBinding) {
            // Set before binding so a second onStart during the pending bind does not bind again.
            serviceBinding = true;
            Intent newIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            newIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // arrives later on the main thread.
            bindService(newIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages
        if (audioServiceReceiver == null) {
            // The audio receiver takes state, now-playing text, position, track change and error
            // broadcasts from the service.
            IntentFilter intentFilter = new		IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so only broadcasts whose categories all
            // appear in the filter match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive ringtone-set messages
        if (setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService come through this receiver.
            IntentFilter intentFilter = new
                    IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register to receive playlist-manager messages
        if (playlistManagerReceiver == null) {
            // Playlist manager results (loaded, not loaded, saved, expanded, error) drive
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new
                    IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The player bar is refreshed even before the service connects; with no service it shows
        // the stopped state.
        refreshPlayerUi();
    }

	/**
	 * Releases everything onStart took. An expandable playlist is saved unless the manager is
	 * already saving or expanding it, so two writes do not overlap.
	 */
	@Override
	protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio437390_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylist();
        }

        // The sync task is cancelled before the cache service it uses is dropped.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

		// serviceBinding is reset here as well, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
            serviceBinding = false;
		}
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Dropping the reference makes context-menu actions fall back to intents until the
            // service reconnects.
            audioCacheService = null;
        }

        // Unregister the receivers registered in onStart
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Clearing seekBar ends the progressUpdater chain at its next tick, and both views are
        // looked up again later.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears the pending request to start it.
        stopRefreshAnimation();
	}

    /**
     * Applies the toolbar palette: the primary colour, when not -1, becomes the controls'
     * background, and the secondary colour goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies this activity's layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
	 * Mirrors the service's broadcasts into the player bar and the list. Everything is ignored
	 * unless the service is playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            // Every action is compared by full string, and unknown actions fall through without
            // effect.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore this change
                return;
            }

            String text;
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                text = intent
                        .getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                // The player type extra is read but does not affect the handling.
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant for valueOf
                // to succeed.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                    // Stopped resets the bar to 0:00, shows play, and stops blinking.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Make sure there's no error message displayed
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clears an error or track title, but leaves the no_track placeholder
                            // in place.
                            setTrackTitle("");
                        }
                    } break;

                    case Playing: {
                        // Playing re-syncs the whole bar, which also restarts the once-a-second
                        // progress timer.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                    } break;

                    // Paused shows play and blinks the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    } break;

                    // Preparing shows the upcoming track's text and the pause button, and zeroes
                    // the time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;

                    default:
                        break;
                }

                // Also update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show playback state, so the list redraws after every state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    text = TimeFormatter.format(seekPosition);
                    setCurrentTime(text);
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
                    (action)) {
                String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If stopped, don't display any text
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string
                                    .no_track))) {
                        // While the service is stopped, a real title is blanked unless the
                        // placeholder is already showing.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals
                    (action)) {
                // Currently do nothing
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals (action)) {
                // An error message replaces the title; a missing one changes nothing.
                String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
	 * Applies the playlist manager's results. A loaded or expanded list replaces the current one
	 * while keeping the stored modes. A failed load falls back to a full expand, and an expand
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle broadcasts from the playlist manager
            String action = intent.getAction();
            String status = null;
            if ("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to a service that isn't playing another one
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save the current values of repeatMode and shuffleMode because
                // they might have changed (while the playlist is reloading).
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the swap, so a loaded file cannot
                // override choices made while it was loading.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the result through its static current-playlist slot; null
				// leaves the old list in place.
				Playlist newPlaylist = Audio437390_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lines the service's current track up with the new list before the UI is
                    // rebuilt.
                    syncServicePlaylist(playlist);

					// Refresh the adapter that displays this list
					refreshPlaylistAdapter();
					// Update the "shuffle" and "repeat" buttons
					updateModeIndicators();
					// Also persist this new playlist
					savePlaylist();

                    // updateService was computed against the old playlist, so the service gets the
                    // new list only if it held nothing or the same list. Example: a service
                    // playing another activity's list is not touched.
                    if (updateService) {
                    	audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The bar is re-synced after the swap, and blinking resumes if the service is
                    // paused on this list.
                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
				}
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded list. Unlike the loaded branch, this one does not
                // save: expandPlaylist already asked the manager to save after expanding.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Save the current values of repeatMode and shuffleMode because
                // they might have changed (while the playlist is reloading).
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio437390_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the adapter that displays this list
                    refreshPlaylistAdapter();
                    // Update the "shuffle" and "repeat" buttons
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

				// The spinner stops even when the manager returns no playlist.
				stopRefreshAnimation();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, by stopping the spinner.
                status = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist candidate = audioService.getPlaylist();
            if (candidate != null) {
                // Playlist.prepare runs before the comparison below.
                Playlist.prepare();
                if (!candidate.isEqualTo(playlist)) {
                    // A service playing an unrelated list keeps it: the method returns before
                    // setPlaylist.
                    if (!candidate.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the service's current item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by uri. Example: the current item moved from index 2 to 5 after a reload, so
                    // 5 becomes current.
                    int currentTrack = candidate.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(candidate.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An item not found (-1) leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copying the playback state lets rows and buttons show playing or paused without
                // waiting for a broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached too when the service held no list; the new list is then handed over as it
            // is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Recolours the shuffle and repeat buttons from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Colours the player bar. Passing -1 takes the active colour from the toolbar theme's text
     * colour; any other value is used as given. The inactive colour is then derived from the
     * active one.
     */
    private void applyThemeColors(int colorToMatch) {
        if (colorToMatch == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // Get the default color from the toolbar theme
                colorToMatch = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                // If the theme attribute is 0, activeColor keeps its previous value.
                activeColor = colorToMatch;
            }
        } else {
            activeColor = colorToMatch;
        }
        // Without a toolbar theme the inactive colour equals the active one, so on and off modes
        // look the same.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
        }

        ImageView imageView;

        // Play, pause, prev, next and both time texts take the active colour.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive; updateModeIndicators repaints the active one.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Looks the view up lazily, so calls made before the controls exist do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText changes even when no title view exists, so the saved state and later checks see
     * the latest text.
     */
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
     * Same lazy lookup for the duration text.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows the playlist in the list, restores the saved scroll position, then honours a pending
     * autoplay if the service is ready.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio437390));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // The row saved by savePlaybackState, or 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND another list).
                // Example: paused on this same list, nothing starts; stopped on any list, the
                // track plays.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The specific track request is consumed whether or not it played.
                autoPlayTrack = -1;
            } else {
                // Without any autoplay request it returns here, skipping the reset below.
                if (!autoPlayPending) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrackAt(0);
                }
            }
            // Reached only with a service and a playlist; without them both requests wait for
            // onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Writes the first fully visible row, with -1 turned into 0, and the playlist's state and
     * current index into this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playbackState must not be null, since name() is called on it.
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
     * Selects a row and starts it in the service. The item comes from the adapter, so the index
     * must be valid for the displayed list; nothing is sent without a service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The selection moves even when the service is absent.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Set the playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                newIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                startService(newIntent);
                // Forces the next setTrackTitle to look the view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    // Not bound, so bind now
                    serviceBinding = true;
                    // When not yet bound, the same play intent is used to bind, and
                    // onServiceConnected refreshes the bar when it arrives.
                    bindService(newIntent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }

        }
    }

    /**
     * Starts the blink timer; it runs until stopBlinking or onDestroy.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Does nothing until currentTimeView has been looked up; afterwards the time is left
            // visible whatever phase the blink was in.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by `which`; the separate
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of setting a sound on systems that gate system-settings writes. The request is
     * parked and the user is offered the system's write-settings screen for this app.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Set up to handle the request in onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Ask the user whether to grant the WRITE settings permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the screen opens on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        // Request code 50 routes the return to onActivityResult, which re-checks
                        // the grant and goes on to the storage step.
                        startActivityForResult(intent, 50);
                        break;

                    // Declining or dismissing clears the parked request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Ignores null or empty messages, so callers may pass null to show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Recolours the shuffle button: SHUFFLE uses the active colour, and SEQUENTIAL and other modes
     * reset the standard icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color = inactiveColor;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                                                                                .ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                                                                                .ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color , PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then saves it under
     * PLAYLIST_MODE in the app preferences and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the local list immediately.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only if its order differs from ours. Example: after
            // onServiceConnected both fields hold the same object, which is then already shuffled
            // and is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The stored name is what getShuffleMode returns from now on.
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Recolours the repeat button: OFF uses the normal icon in the inactive colour, ONE_TRACK the
     * repeat-one icon in the active colour, and ALL_TRACKS the normal icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    {
                        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        color = activeColor;
                    }
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, repaints the button, and saves the
     * mode under REPEAT_MODE so lists built later start with it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save to preferences (for new playlists)
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        // showToast skips null, which the options-menu callers pass.
        showToast(toastMessage);
    }

    /**
     * Shuffle mode as stored in the app preferences, SEQUENTIAL if nothing is stored. The playlist
     * and service fallbacks below are used only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            // The stored string must name a ShuffleMode constant, or valueOf throws
            // IllegalArgumentException.
            String name = preferences.getString("PLAYLIST_MODE", defaultMode.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * One named private preferences file holds both modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track arrays. A list with the
     * standard key, modes and id, built without the arrays, becomes the manager's current
     * playlist, and PLAYLIST_EXPANDED later delivers the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio437390_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // The same storage key and playlist id as the synchronous build in onCreate.
        expander.storageKey = "Audio437390/playlist_862328_245788_437390";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Initialize the order and repeat mode
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.playlistId = getClass().getName();

        Audio437390_PlaylistManager.setCurrentPlaylist(expander.build());

        // Explicitly set the arrays that should be expanded
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437390_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437390_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio437390_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437390_track_types);

        // The manager saves the expanded list to this file, which startPlaylistLoad and
        // savePlaylist also use.
        String playlistFilename = "Audio437390_playlist.json";
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        // Request a save after expanding
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Runs asynchronously; the spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status arrives.
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit through in
     * milliseconds; the answer arrives as a broadcast.
     */
    private void startPlaylistLoad(long maxAgeMSecs) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.action.LOAD", null,
                this, Audio437390_PlaylistManager.class);
        String playlistFilename = "Audio437390_playlist.json";
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs);
        startService(intent);
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the action view if present and cancels any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * For stream metadata, the stream title follows the item title after two line separators,
     * giving item title + lineSeparator + lineSeparator + stream title. The status block lists
     * online or offline (status 0 counts as offline), current and unique listeners, peak, maximum
     * and bitrate, one per line, in the shoutcast slot of the dialog. Artist, album and year are
     * cleared so no earlier track's values remain. Without metadata only the item's title and
     * description are kept.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String status;
        // Example of the title: item "Radio One" and stream title "News" give "Radio One", two
        // line separators, then "News". An empty stream title leaves just "Radio One".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            status = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself, never from the stream metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Called when a stream metadata fetch ends, or directly with empty metadata for a known bad
     * URL. The task fields are cleared at once, and the dialog swap is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        currentTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown, and the scroll
                    // offset resets for the new content.
                    Audio437390.this.removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    Audio437390.this.showingTrackInfo = true;
                    Audio437390.this.showDialog(2);
                    Audio437390.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL different from lastBadUrl. Example: with lastBadUrl "u1", "u2"
     * is new and "u1" is not.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * A cached file counts as existing only with the cache service bound and a non-empty name
     * whose path the service resolves.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True only when the service's list is the same list as this activity's, as decided by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the result is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Shows pause while playing and play otherwise. A true argument counts only if the service is
     * playing this list; example: another activity's list playing leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int buttonVisibility = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(buttonVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int buttonVisibility = View.GONE;
            if (isPlaying) {
                buttonVisibility = View.VISIBLE;
            }
            pauseButton.setVisibility(buttonVisibility);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int stringId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Treats a device as having telephony unless its phone type is PHONE_TYPE_NONE; a null
     * TelephonyManager also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        result = telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the type. Each failed check shows a toast instead: no
     * external storage, no playlist, no item, a live stream, or a ringtone without telephony.
     */
    private void setRingtone(int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();

                    // Live streams can't be used as ringtones
                    if (isStream) {
                        String message = getString(
                                R.string
                                        .unable_to_set_live_stream,
                                getRingtoneTypeLabel
                                        (type)
                        );
                        Toast.makeText(this,
                                message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds work without telephony; only TYPE_RINGTONE
                        // requires it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            String audioFolder = playlist.folder;
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER",
                                    audioFolder);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // No telephony on this device
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string
                                                   .unable_to_set_no_external_storage,
                                           getRingtoneTypeLabel(type)), Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service when it plays this list;
     * otherwise shows a disabled, zeroed bar with the no_track title and redraws the rows.
     */
    private void refreshPlayerUi() {
        // Looked up again on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the track name for the current track
                    if (trackTitleView == null || statusText == null || statusText
                            .equals(getString(R.string.no_track))) {
                        // Only overwrites the title when no title view is cached, no status text
                        // is set, or the placeholder is showing, so an error message shown by the
                        // receiver is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows as 0:00; the same rule applies to the duration below.
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Restarts the one-second update chain only while playing.
                    if (audioService.isPlaying()) {
                        // Start the progress timer
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every refresh; only user drags seek, and only while
                // this list is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser)
                    {
                        if (fromUser && audioService != null) {
                            // Jump to the specified position
                            if (Audio437390.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Update time displayed while the service catches up
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Play or pause visibility follows the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service doesn't exist or may be running a different playlist.
                seekBar.setEnabled(false);
                // Zeroing here matches the stopped state, so a stale position from another list is
                // not shown.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false /* isPlaying */);
                // Clear the progress and duration texts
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
    }

    /**
     * Hands the playlist to the manager through its static slot before starting SAVE, so the
     * service writes this exact list to Audio437390_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437390.PlaylistManager.action.SAVE", null,
            this, Audio437390_PlaylistManager.class);
        String playlistFilename = "Audio437390_playlist.json";
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio437390_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execution; doInBackground reads this activity's playlist and
         * both services from the background thread.
         */
        Audio437390 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once into a local for the null check, while the loops read
            // activity.playlist directly.
            Playlist playlist = activity.playlist;
            boolean redisplay = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Cache settings are read once per run, so a change during the loop applies on the
                // next sync.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // Two passes: with the audio service bound, flags and playing states are both
                // corrected; without it, only the downloaded flags.
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), so the current-item
                    // checks treat no row as current.
                    AudioItem currentItem = isThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    redisplay = false;
                    // Stops early on cancel; rows scanned so far keep their changes.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Rows the cache has no entry for are skipped here, though they can
                            // still be marked current below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A row marked downloaded is unmarked when caching is off or its
                                // file is gone. A row in the DOWNLOADED state without the flag
                                // gets the flag if the file exists, and its state reset to NONE if
                                // it doesn't.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        // The file doesn't exist
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        redisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    redisplay = true;
                                }
                                // Reads the state from the CacheItem fetched before the updates
                                // above, so a reset from DOWNLOADED to NONE is not seen in this
                                // step.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live rows start
                                // downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrentItem)) {
                                    // Rows that still claim playing or streaming but are not the
                                    // service's current track are marked STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    redisplay = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; when it is neither, its state is left alone.
                            if (isThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                redisplay = true;
                            }
                        }
                    }
                } else {
                    // Not playing - just correct the flags
                    int playlistLength = activity.playlist.size();
                    // Same flag rules as above; rows whose file state already agrees are skipped
                    // with continue, and only changed rows set redisplay.
                    redisplay = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                redisplay = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Returns whether any row changed, boxed for the untyped AsyncTask.
            return Boolean.valueOf(redisplay);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; the list is redrawn only when rows changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean redisplay = (Boolean) result;
            if (!isCancelled() && redisplay && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
