/*
 * An Android screen that lists one fixed set of audio tracks and lets the user play, download,
 * share or inspect them, or set them as phone sounds. Playback and caching run in two bound
 * services, and playlist loading, expansion and saving run in a separate playlist manager service.
 * onCreate builds the playlist, or asks the manager to load or expand it. onStart binds both
 * services and registers local broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters. Broadcasts from the manager swap a new in-memory playlist into the field and the
 * player. Broadcasts from the player drive the seek bar, the title and the play and pause buttons.
 * Shuffle and repeat choices are kept in shared preferences and applied both to this playlist and
 * to the one held by the player.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist rows. A context menu item carries the action in its group
 * id and the track index in its item id.
 */
public class Audio437322 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // region Parent Class Fields
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen named
	 * "material" can be reached.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	// endregion
    // region Class Fields
    // region Public Fields
	int trackInfoScrollY;
	/**
	 * These trackInfo fields hold the content of the track info dialog. showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
	 * them each time the dialog is shown.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// endregion
    // region Private Fields
    private static final String STORE_NAME = "com.bralara.lagu.malaysia.lengkap.AudioActivity";
	/**
	 * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are written to getPreferences, the activity's own
	 * preference file. The two mode keys below live in the named store returned by getStore.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * The value stored under this key and under REPEAT_MODE is an enum constant's name(), and it
	 * is read back with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * When the cache service connects, this per-screen cache file is merged into the shared cache
	 * file and then deleted.
	 */
	private static final String CACHE_FILENAME = "Audio437322_cache.dat";
	/**
	 * The playlist manager uses this file name for every LOAD, EXPAND and SAVE request from this
	 * screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio437322_playlist.json";
	/**
	 * The storage key given to every PlaylistExpander built here, in onCreate and in
	 * expandPlaylist alike.
	 */
	private static final String PLAYLIST_PATH = "Audio437322/playlist_862328_245788_437322";

	/**
	 * Sentinel colour. Passed to applyColorTheme, it means the colours are resolved from the
	 * toolbar theme attribute instead of taken as given.
	 */
	private static final int NO_THEME_COLOR = -1;

	/**
	 * These request codes serve both as runtime-permission request codes and as the value kept in
	 * pendingPermissionRequest. They are mapped to the TYPE_ constants by explicit switches,
	 * because the alarm code is 3 while TYPE_ALARM is 4.
	 */
	private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_PERMISSION_ALARM = 3;

	/**
	 * Sound types passed to SetRingtoneService as its RINGTONE_TYPE extra. getSoundTypeName
	 * accepts only these three values.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * Used as menu group ids in onCreateItemContextMenu and matched in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	/**
	 * PLAY and PLAY_VIEW_HOLDER share a single handler in onContextItemSelected, and both start
	 * the track with playTrackAt.
	 */
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_VIEW_HOLDER = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Managed dialog ids. Showing DIALOG_CANCELLABLE_PROGRESS is what starts the track-info fetch,
	 * inside onPrepareDialog, and that fetch ends by showing DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_CANCELLABLE_PROGRESS = 3;
	/**
	 * Bundle keys from here down are written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String PENDING_TRACK_ITEM = "GettingTrackInfo";
	private static final String TRACKINFO_DIALOG_TITLE = "TrackInfoTitle";
	private static final String TRACKINFO_DIALOG_ALBUM = "TrackInfoAlbum";
	private static final String TRACKINFO_DIALOG_ARTIST = "TrackInfoArtist";
	private static final String TRACKINFO_DIALOG_YEAR = "TrackInfoYear";
	private static final String TRACKINFO_DIALOG_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACKINFO_DIALOG_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACKINFO_DIALOG_SCROLLY = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String SHOWING_TRACKINFO = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	// endregion
	// region Widgets
	private MenuItem refreshMenuItem;
	/**
	 * Cached widget references are looked up lazily with findViewById. onStop clears seekBar and
	 * trackTitleView so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The dialog body inflated in onCreateDialog. It stays null until the track info dialog has
	 * been created once, and both onPrepareDialog and onSaveInstanceState check it for null.
	 */
	private View trackInfoView;
	/**
	 * Required by most UI paths. playTrackAt, refreshPlaybackUi and the receivers call
	 * recyclerView.getAdapter() without checking recyclerView for null.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// endregion
	// region State
	volatile String lastHtml;
	/**
	 * serviceBound is true between onServiceConnected and unbinding. bindRequested is set before
	 * bindService is called, so that onStart does not bind a second time while a connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Tracks whether cacheConnection is connected, so that onStop unbinds only a live binding.
	 */
	private boolean cacheBound;
	/**
	 * These feature switches start true and decide which context menu entries are added and
	 * whether the matching actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu forces the share item into the action bar; when false it
	 * removes the item.
	 */
	private boolean shareInActionBar = true;
	/**
	 * Set true when the activity hands over a non-configuration instance, and reset to false in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Records a refresh that started before the refresh menu item existed, so that
	 * onCreateOptionsMenu can show the progress view once the item is created. It is saved in the
	 * bundle under START_PROGRESS_WHEN_ACTION_READY.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
	 * is expandable.
	 */
	private boolean refreshAvailable;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays. It controls loading in
	 * onCreate, re-expanding or reloading in onRestart, and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True from the moment showTrackInfo shows the dialog until the user presses OK or cancels it.
	 * onSaveInstanceState reads the dialog's scroll position only while this is true.
	 */
	boolean showingTrackInfo;
	/**
	 * When true and no auto-play index is pending, the first track is started once the player is
	 * available. The flag is cleared after that.
	 */
	private boolean expandOnResume;
	// endregion
	// region Colors
	int accentColor = -1;
	/**
	 * Swatch colour from the toolbar, applied as the background of the music controls container.
	 */
	private int toolbarColor;
	// Initial colors until the toolbar theme is applied
	private int activeColor = -536870913;
	/**
	 * Colour for the shuffle and repeat indicators when their mode is off. applyColorTheme derives
	 * it from the toolbar theme and the active colour.
	 */
	private int inactiveColor = -536870913;
	// endregion
    // region Miscellaneous
	private static final String ANALYTICS_NAME = "Audio";

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Phase of the blink on the current-time label. Each BlinkTimer tick applies this value and
	 * then inverts it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity and used to move dialog work from fetch callbacks onto
	 * the thread it was created on.
	 */
	private final Handler handler = new Handler();
	private String statusText;
	/**
	 * A single Toast is reused, so that a new message replaces the text of the one on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * -1 means no request is pending. Otherwise it holds the request code of a set-sound request
	 * that is waiting for a permission answer.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name, this holds the track index of the pending set-sound request; every
	 * assignment copies a trackIndex argument. -1 means none.
	 */
	private int pendingSoundType = -1;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra. It is used once, in
	 * refreshPlaylistView or onServiceConnected, and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int initialRotationValue = -1;
	// endregion
    // region Async Tasks
	private CacheServiceHolder cacheSubscription;
	/**
	 * Cancelled and dropped in onStop, so that its background pass stops between tracks.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's records for each track in the playlist with the files on disk
     * and with the live player state. The work runs in the background; the list is refreshed on
     * the UI thread only when something changed. owner must be set before execute, because
     * doInBackground reads owner's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, player and cache service the task works on. It is not
         * checked for null.
         */
        Audio437322 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changesMade = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no changes.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // With caching disabled, forgetMissingFiles is false, so every downloaded record
                // is treated as if its file were missing.
                boolean forgetMissingFiles = CachePreferences.isCacheEnabled();
                // When true, tracks left in QUEUED state have their downloads restarted during
                // this pass.
                boolean restartQueuedItems = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // isTrackBeingPlayed is used only together with isPlayingThisPlaylist below,
                    // so the empty item only fills in the comparison while another playlist is
                    // playing.
                    AudioItem currentItem =
                            isPlayingThisPlaylist
                                    ? owner.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int trackCount = owner.playlist.size();

                    changesMade = false;

                    // Cancellation is checked once per track, so a cancel from onStop stops the
                    // pass at the next track boundary.
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(trackIndex);
                        if (item != null) {
                            String key = item.uri;
                            boolean isTrackBeingPlayed =
                                    item.isSameAs(currentItem);

                            // Tracks with no cache record skip the reconciliation below but can
                            // still receive the live-playback status further down.
                            if (owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);

                                // The downloaded flag survives only when caching is enabled and
                                // the file exists. For example, a file deleted from the cache
                                // folder gets its flag cleared, and the row is redrawn afterwards.
                                if (cacheItem.downloaded) {
                                    if (!(forgetMissingFiles && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        changesMade = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag either regains the flag
                                    // when the file is present or falls back to NONE. The record
                                    // changes in both cases.
                                    if (forgetMissingFiles && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changesMade = true;
                                }

                                // The state here is read from the CacheItem fetched at the top of
                                // this iteration.
                                CacheItem.CacheState playerState = cacheItem.state;
                                // Live streams and non-cacheable items are never re-queued, even
                                // when auto-download is on.
                                if (restartQueuedItems && playerState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }

                                } else if (playerState == CacheItem.CacheState.PLAYING || playerState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is stale unless this exact track
                                    // is the one the player is on, so it becomes STOPPED.
                                    if (!isPlayingThisPlaylist || !isTrackBeingPlayed) {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }

                            // The player's live state overrides the record for the current track:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. Any other
                            // player state leaves the record as it is.
                            if (isPlayingThisPlaylist) {
                                if (isTrackBeingPlayed) {
                                    if (owner.audioService.isPlaying()) {
                                        CacheItem.CacheState newState =
                                                owner.audioService.isStreaming()
                                                        ? CacheItem.CacheState.STREAMING
                                                        : CacheItem.CacheState.PLAYING;
                                        owner.audioCacheService.setItemStatus(key, newState);
                                        changesMade = true;

                                    } else if (owner.audioService.isPaused()) {
                                        CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                                        owner.audioCacheService.setItemStatus(key, newState);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound player, only file reconciliation is done, and no playback
                    // statuses are touched.
                    int trackCount = owner.playlist.size();

                    changesMade = false;

                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(trackIndex);
                        if (item != null) {
                            String key = item.uri;

                            if (owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);

                                // When the flag is set and the file is still present there is
                                // nothing to change, so the loop skips the changesMade assignment
                                // below.
                                if (cacheItem.downloaded) {
                                    if (forgetMissingFiles && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(key, false);

                                } else {
                                    // Only records in DOWNLOADED state without the flag need
                                    // repair, so every other state is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Cached, but not downloaded
                                        continue;
                                    }
                                    if (forgetMissingFiles && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a flag or status above was written.
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask signature passes an Object to
            // onPostExecute.
            return Boolean.valueOf(changesMade);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changesMade = (Boolean)result;

            // A task that was cancelled does not touch the list, even if its background pass
            // changed records before it stopped.
            if (this.isCancelled()) {
                return;
            }

            // A full notifyDataSetChanged lets each row re-read its cache status.
            if (changesMade) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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
     * The track whose info is being fetched. It is set from the context menu and read in
     * onPrepareDialog to pick a fetch task. It is saved in the bundle, and showTrackInfo or a
     * cancel clears it.
     */
    AudioItem pendingTrackItem;
	/**
	 * The running info fetch. Cancelling the progress dialog, or destroying the activity, cancels
	 * it.
	 */
	TrackInfoTask pendingTask;
    // endregion
    // region Player Fields
	private AudioService audioService;
	/**
	 * Null until cacheConnection connects and again after onStop. Download and delete actions fall
	 * back to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The in-memory playlist. Manager broadcasts replace it, and on connect it is swapped for the
	 * player's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * All receivers here are registered with this local manager, so they see only broadcasts sent
	 * inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
    // endregion
    // region Blink Timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick alternates the current-time label between visible and invisible, which makes
        // it blink while playback is paused. resetTitleBlink stops the timer and leaves the label
        // visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    // endregion
    // region Progress Updater
    private Runnable progressUpdater = new Runnable() {
        // Polls the player once a second while it plays and reschedules itself through
        // seekBar.postDelayed; it stops rescheduling as soon as the player is not playing. It
        // needs both a bound player and a seek bar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // The player returns -1 for an unknown position, and the label then shows
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The next poll is scheduled 1000 ms later only while the player is still
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio437322.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // endregion
	// endregion

	// region Helpers
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
		// One listener is used for both buttons, so it must switch on the button id; the cancel
		// listener handles Back and taps outside the dialog.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Null or empty messages are ignored. The toast is created once with empty text and then has
	 * its text replaced on each call.
	 */
	private void showToast(String message){
        if (message != null && message.length() > 0) {
            // The second null check below guards against makeText having returned null.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
	/**
	 * NO_THEME_COLOR makes the active colour come from the text colour of the toolbar_theme
	 * attribute. If that attribute is absent (id 0), activeColor keeps its previous value.
	 * Transport icons, title and time labels receive the active colour, and the shuffle and repeat
	 * indicators receive the inactive one.
	 */
	private void applyColorTheme(int accentColor){
		// The parameter is reused here to hold the theme resource id once the sentinel has been
		// seen.
		if (accentColor == NO_THEME_COLOR) {
			accentColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (accentColor != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, accentColor));
			}

		} else {
			this.activeColor = accentColor;
		}

		// The inactive colour starts equal to the active colour and is replaced only when the
		// toolbar theme can be resolved.
		this.inactiveColor = activeColor;

		int themeResource;
		themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// getInactiveColor derives the dimmer colour from the theme style together with the active
		// colour just chosen.
		if (themeResource != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResource), this.activeColor);
		}

		android.widget.ImageView icon1;
		icon1 = (android.widget.ImageView)findViewById(R.id.play);
		if (icon1 != null) {
			icon1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon1 = (android.widget.ImageView)findViewById(R.id.pause);
		if (icon1 != null) {
			icon1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView;
		trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(this.activeColor);
		}
		TextView currentTimeTextView;
		currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(this.activeColor);
		}
		android.widget.ImageView icon;
		icon = (android.widget.ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (android.widget.ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get the inactive colour here; updateShuffleIcon and updateRepeatIcon
		// choose the colour by mode when they run.
		icon = (android.widget.ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView;
		totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(this.activeColor);
		}
	}
	/**
	 * Builds an empty playlist shell and leaves it with the manager through a static setter, then
	 * sends EXPAND with the resource ids of the track arrays. The manager answers with a
	 * PLAYLIST_EXPANDED or ERROR broadcast, which PlaylistManagerReceiver handles and which also
	 * hides the progress shown here.
	 */
	private void expandPlaylist(){
		Playlist.PlaylistExpander expander;
		Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio437322_PlaylistManager.class);
		expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = PLAYLIST_PATH;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = this.getClass().getName();
		// The shell must be registered before startService, because the manager picks its current
		// playlist up from this static slot.
		Audio437322_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437322_track_files);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437322_track_titles);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437322_track_descriptions);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437322_track_types);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, so that later
		// starts can load it instead of expanding again.
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The manager works asynchronously, so the refresh progress is shown until the result
		// broadcast arrives.
		startService(intent);
		showRefreshProgress();
	}
	/**
	 * Attaches the current playlist to the list, restores the saved scroll position, and starts a
	 * pending auto-play track if the player is ready. Without a player the auto-play index stays
	 * pending, and onServiceConnected handles it later.
	 */
	private void refreshPlaylistView(){
		if (recyclerView == null) {
			return;
		}

		// The adapter is created only once; later calls swap the playlist so the list keeps its
		// adapter.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437322));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences store;
		// The scroll index comes from the activity preferences written by savePlaylistState; it is
		// 0 when nothing has been saved.
		store = this.getPreferences(MODE_PRIVATE);
		if (store != null) {
			int firstVisibleItemIndex = store.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}

		// Auto-play needs both the playlist and the player.
		if (playlist != null) {
			if (audioService != null) {
				// Example: autoPlayTrackIndex 3 while the player is stopped starts track 3; while
				// it plays another playlist nothing starts. The index is cleared in both cases, so
				// it is never retried.
				if (autoPlayTrackIndex >= 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// A pending track starts only when the player is stopped, or paused on a
					// different playlist, so playback already running is never replaced.
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;

				} else if (expandOnResume) {
					// Same guard as the auto-play case, but track 0 is the one started.
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(0);
					}

				} else {
					return;
				}

				expandOnResume = false;
			}
		}
	}

	/**
	 * A named preference file, separate from getPreferences, that holds the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getStore(){
        return getSharedPreferences(STORE_NAME, MODE_PRIVATE);
	}
	/**
	 * Saves the first fully visible row (NO_POSITION becomes 0) together with the playlist's
	 * playback state and current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState(){
		int firstVisibleItemIndex;

		if (layoutManager != null) {
			// Example: a list scrolled so that row 7 is the first completely visible row stores 7,
			// and refreshPlaylistView scrolls back there.
			firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
				firstVisibleItemIndex = 0;
			}

			SharedPreferences store;
			store = this.getPreferences(MODE_PRIVATE);
			if (store != null) {
				SharedPreferences.Editor editor;
				editor = store.edit();
				if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	/**
	 * Reads the stored repeat mode and falls back to OFF when none is stored. valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant name.
	 */
	private Playlist.RepeatMode getRepeatMode(){
		SharedPreferences store;
		store = getStore();
		Playlist.RepeatMode value = null;
		// getString returns the OFF default when the key is unset, so the fallback chain below
		// runs only when getStore returns null.
		if (store != null) {
			value = Playlist.RepeatMode.valueOf(store.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		// Without a store, the mode comes from the playlist, then from the player, then defaults
		// to OFF.
		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}
		return value;
	}
	/**
	 * The shuffle counterpart of getRepeatMode: the stored name falls back to SEQUENTIAL, and the
	 * same playlist, player, default chain applies when there is no store.
	 */
	private Playlist.ShuffleMode getShuffleMode(){
		SharedPreferences store;
		store = getStore();
		Playlist.ShuffleMode value = null;
		if (store != null) {
			value = Playlist.ShuffleMode.valueOf(store.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			} else if (audioService != null) {
				value = audioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return value;
	}
    /**
     * Example: ANALYTICS_NAME "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_NAME.toLowerCase() + "_event";
    }
    /**
     * Builds the share text for one track. A title gets album, artist and year appended in
     * brackets, followed by the uri when the item is shareable; without a title the uri alone is
     * used. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String author = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts that are present are joined with ", ". Example: title "Song",
                // album "Live", artist "Band", no year gives "Song (Live, Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                author = title;
                // The uri is appended after a space only for shareable items. author cannot be
                // empty at this point, because the title was non-empty.
                if (item.isShareable()) {
                    if (author.length() > 0) {
                        author += " ";
                    }
                    author += item.uri;
                }
            } else {
                // Untitled tracks are described by their uri when it is non-empty, and otherwise
                // by an empty author.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    author = item.uri;
                }
            }
        }
        // Even an empty author is passed through listening_to.
        return getString(R.string.listening_to, author);
    }
    /**
     * True only when the player is bound, a playlist exists and the player holds the same logical
     * playlist. Most player controls require this.
     */
    private boolean isPlayingThisPlaylist() {
        return
            this.audioService != null
            && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    /**
     * False whenever the cache service is unbound or the name is null or empty. Otherwise the
     * service resolves the full path and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    /**
     * Before M, writing system settings needs no runtime grant, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }
    /**
     * Stores the pending request and track index, then sends the user to the system screen for the
     * write-settings grant. onActivityResult with code 50 re-checks the grant and resumes through
     * setSoundAfterPermission. A refusal or a cancel clears both pending values.
     */
    private void requestWriteSettingsPermission(int permission, int trackIndex) {
        this.pendingPermissionRequest = permission;
        this.pendingSoundType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                                // 50 is the request code that onActivityResult matches.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button forget the pending request, so
                                // onActivityResult will not resume it.
                                Audio437322.this.pendingPermissionRequest = -1;
                                Audio437322.this.pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio437322.this.pendingPermissionRequest = -1;
                        Audio437322.this.pendingSoundType = -1;
                    }
                }
        );
    }
    /**
     * A missing TelephonyManager is treated as voice capable; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean isVoiceCapable(){
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The ringtone entry and the ringtone action are both gated on this result.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
    /**
     * Converts a TYPE_ constant into a user-visible label for error toasts.
     */
    private String getSoundTypeName(int type) {
        String result;

        switch (type) {
            case TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            // Any value other than the three TYPE_ constants is rejected with an exception.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and that a ringtone target has a phone. Only
     * then is the item handed to SetRingtoneService, whose results come back as broadcasts to
     * SetRingtoneReceiver. Each failed check shows its own long toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // "mounted" is the state string that Environment reports when external storage is
        // available for writing.
        boolean isExternalStorageUnavailable = !"mounted".equals(Environment.getExternalStorageState());
        if (isExternalStorageUnavailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else {
            AudioItem item = null;
            // An out-of-range index leaves item null, which produces the "could not get selected
            // item" toast instead of an exception.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            } else {
                // Live streams cannot be stored as files, so they are refused for every sound
                // type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

                } else {
                    // Notification and alarm sounds are still allowed on devices without a phone.
                    if (!isVoiceCapable() && soundType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        // Intent service to set ringtone
                        Intent setIntent =
                                new Intent(this, SetRingtoneService.class);
                        // The playlist folder goes along with the item so the service can locate
                        // the track's file.
                        setIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setIntent);
                    }
                }
            }
        }
    }
    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * Success arrives as PLAYLIST_LOADED; failure arrives as PLAYLIST_NOT_LOADED, which falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent(
                        "com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio437322_PlaylistManager.class
                );
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate passes 0 while track info is being restored and 86400000 otherwise; onRestart
        // passes 86400000.
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Marks the index as current, fetches the item through the adapter, hands the playlist to the
     * player and sends it a play request for that index. Without a bound player only the index
     * changes. recyclerView must exist, because its adapter is read without a null check.
     */
    private void playTrackAt(int index) {
        AudioItem item = null;

        if (playlist != null) {
            // The index is set before the play request, so the player receives a playlist whose
            // current item is already the requested one.
            playlist.setCurrentIndex(index);
        }

        // An index the adapter cannot resolve leaves item null, and playback is then skipped.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            // startIndex 0 and auto-play off are set so the player starts exactly at the index
            // carried in the intent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio437322.this, audioService.getClass());
                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Clearing the cached title view makes the next refreshPlaybackUi overwrite the
                // title with the player's now-playing text.
                trackTitleView = null;

                // Force refresh
                if (!serviceBound) {
                    // The play intent is reused for binding; when it connects, onServiceConnected
                    // refreshes the UI.
                    bindRequested = true;
                    bindService(
                            playIntent,
                            playerConnection,
                            BIND_AUTO_CREATE
                    );

                } else {
                    // The player is already connected, so the controls can be refreshed right
                    // away.
                    refreshPlaybackUi();
                }
            }
        }
    }
    /**
     * Looks the label up on first use and silently does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * statusText keeps the text even when the view is missing, so that onSaveInstanceState can
     * save it and onCreate can restore it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }
    /**
     * Re-reads the seek bar and sets up the controls in one of two ways. When the player is on
     * this playlist, the bar is enabled and scaled to the track duration, times and title are set,
     * polling starts and a seek listener is installed. Otherwise everything is reset to the
     * no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only for this playlist, because the player may hold another
            // screen's playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unset or still the no-track
                    // placeholder, so error text or a stream title set by the receivers stays
                    // visible.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    // -1 means the player does not know its position yet; both the bar and the
                    // label then show zero.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);

                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        text = TimeFormatter.format(duration);

                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // Polling starts only while playing; progressUpdater stops rescheduling itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed on every refresh, and each installation replaces the
                // previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player; the setProgress calls made by the
                        // updater and the receivers arrive with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passing isPlaying makes the pause button appear only while this playlist is
                // actually playing.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Reset seekbar and other widgets when this playlist is not the one being played
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // The list is redrawn so that no row is still shown as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * When the menu item does not exist yet, refreshInProgress remembers the request and
     * onCreateOptionsMenu applies it; when the item exists, the flag becomes false and the action
     * view is expanded at once. Example: a refresh started in onCreate before the menu is built
     * sets the flag to true.
     */
    private void showRefreshProgress() {
        refreshInProgress = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    /**
     * Collapsing also clears the deferred flag, so a later menu creation does not show stale
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }
    /**
     * Called when a metadata or info fetch finishes, possibly off the UI thread, so the dialog
     * work is posted to the handler. The pending item and task are cleared first so that a cancel
     * arriving later finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {

        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Inside the post: the progress dialog is removed, then the trackInfo fields are
            // filled and the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_CANCELLABLE_PROGRESS);

                    String shoutcast = "";

                    // The empty metadata object is compared by reference, so only real fetch
                    // results produce the song title and listener lines.
                    if (info != null && info != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is treated as a flag: any non-zero value selects the online
                        // label. Each statistic goes on its own line.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        // Without metadata the dialog shows just the item's title and description.
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A freshly opened dialog starts at the top; only a restored dialog reuses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Returns true when url differs from lastHtml, and false for null. Example: lastHtml "a" and
     * url "b" gives true; url "a" gives false.
     */
    private boolean isNewHtml(String url) {
        if (url == null) {
            return false;
        }
        if (!url.equals(lastHtml)) {
            return true;
        }
        return false;
    }
    /**
     * Records the pending request, then makes sure storage write access is granted. If it is
     * already granted, the sound is set at once and the pending values are cleared. Otherwise the
     * permission is requested, directly or after an explanation dialog, and
     * onRequestPermissionsResult finishes the job using pendingSoundType.
     */
    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        this.pendingSoundType = trackIndex;
        // The setting service needs storage access to write the file, in addition to the
        // write-settings grant checked by the callers.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionRequest is read when the button is pressed, so it
                            // must still hold the request code at that moment; it becomes the
                            // request code the result callback switches on.
                            ActivityCompat.requestPermissions(
                                    Audio437322.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest
                            );
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining the explanation forgets the request, so no result arrives
                            // to act on.
                            pendingPermissionRequest = -1;
                            pendingSoundType = -1;
                            break;
                    }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                    }
                }
                );

            } else {
                // Can ask now
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
                return;
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Each permission request code is mapped to its sound type; the alarm code 3
                // becomes TYPE_ALARM 4.
                case REQUEST_CODE_PERMISSION_RINGTONE:
                    setAsSound(trackIndex, TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_PERMISSION_NOTIFICATION:
                    setAsSound(trackIndex, TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_PERMISSION_ALARM:
                    setAsSound(trackIndex, TYPE_ALARM);
                    break;
                default:
                    // Ignore
            }
            // The request is finished here, so the pending values are reset to -1.
            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }
    /**
     * The new mode is applied to the player and to the playlist, the icon is updated, the mode is
     * stored for getRepeatMode, and an optional toast is shown. A null or empty toast shows
     * nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // Both copies are updated because the player may hold its own playlist object instead
            // of this one.
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences store;
        store = getStore();
        if (store != null) {
            SharedPreferences.Editor editor;
            editor = store.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * Sets the mode on this playlist and on the player's playlist, shuffling each when the mode is
     * SHUFFLE, then updates the icon, stores the mode and shows an optional toast. Switching back
     * to SEQUENTIAL only changes the mode field.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist playlist0 = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The shuffle happens here, at the moment the mode changes.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The player's playlist may be a different object, or belong to another screen, and is
        // handled on its own below.
        if (audioService != null) {
            playlist0 = audioService.getPlaylist();
        }
        if (playlist0 != null) {
            playlist0.shuffleMode = shuffleMode;

            // The player's list is not shuffled again when hasSameOrder reports that it already
            // has this playlist's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isDifferent = true;
                if (playlist != null) {
                    isDifferent = (!playlist0.hasSameOrder(playlist));
                }
                if (isDifferent) {
                    playlist0.shuffle();
                }
            }
        }

        // The icon is updated even when neither playlist exists, so the stored preference and the
        // icon stay in step.
        updateShuffleIcon(shuffleMode);

        SharedPreferences store;
        store = getStore();
        if (store != null) {
            SharedPreferences.Editor editor;
            editor = store.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * OFF shows the plain repeat icon in the inactive colour, ALL_TRACKS shows it in the active
     * colour, and ONE_TRACK swaps in the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button;

        button = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                // Any mode without its own case falls to default and gets the same look as OFF.
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only ONE_TRACK changes the drawable, so every other case sets the plain icon
                // back explicitly.
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive colour; SHUFFLE only recolours it to
     * active and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // No drawable is set here, so the icon inflated from the layout, or set by an
                // earlier SEQUENTIAL call, stays in place.
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Re-reads both modes from preferences so the icons match the stored values after a playlist
     * swap.
     */
    private void updateIconsFromPreferences() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    /**
     * Hands destPlaylist to the player while keeping the player's current track. If the player's
     * playlist differs in content from this screen's playlist but is the same logical playlist,
     * the current item is looked up in destPlaylist and made current there, and the playback state
     * is copied. If the player holds another logical playlist, the method returns and the player
     * is left alone.
     */
    private void syncServicePlaylist(Playlist destPlaylist) {
        if (audioService != null && destPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Nothing needs remapping when the player's playlist is equal to this screen's.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // The early return skips setPlaylist as well, so another screen's playlist is
                    // never replaced.
                    if (!audioServicePlaylist.isSamePlaylist(destPlaylist)) {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The index is recomputed when it is missing or points at a different item
                    // than the one the player reports.
                    if (currentIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The track is matched by item first and by uri second. Example: the
                            // playing track sat at index 4 before and is at index 6 in the new
                            // list, so the lookup yields 6.
                            currentIndex = destPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = destPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An invalid index, including -1 when nothing matched, leaves destPlaylist's
                    // current index unchanged.
                    if (destPlaylist.isValidIndex(currentIndex)) {
                        destPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the player has a playlist, so the list
                // shows the player's real state.
                destPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the player had no playlist at all, in which case destPlaylist is
            // installed as is.
            audioService.setPlaylist(destPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saving uses the same static handoff as expansion: the playlist is placed in the manager's
     * slot before SAVE is sent.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.action.SAVE", null, Audio437322.this, Audio437322_PlaylistManager.class);
        saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Must come before startService, because the manager reads the playlist from this slot.
        Audio437322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Shows either the play button or the pause button, never both. Pause appears only when it is
     * requested and the player is on this playlist.
     */
    private void updatePlayPauseButtons(boolean displayPauseButton) {
        // Example: the player is playing another screen's playlist and true is passed; the result
        // is false, so the play button shows.
        if (displayPauseButton && isPlayingThisPlaylist()) {
            displayPauseButton = true;
        } else {
            displayPauseButton = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(displayPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setVisibility(displayPauseButton ? View.VISIBLE : View.GONE);
        }
    }
	/**
	 * The label is made visible again explicitly, because stopping the timer can leave it in its
	 * invisible phase.
	 */
	private void resetTitleBlink() {
		// Clear any existing title blinker
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	// endregion

	// region Parent Class Methods
	@Override
	protected boolean isParentReachable(){
		// The "material" argument is passed through to the shared ParentChecker unchanged.
		return parentReachability.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio437322_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	public String[] getParentClassNamesArray() {
		// The list of parent screen classes comes from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	// endregion

	// region AndromoActivity and ServiceBinder Methods
	private ServiceConnection playerConnection = new ServiceConnection(){
		// Runs once the player binds. It stores the service, refreshes the controls and resumes
		// the blink if paused. It then reconciles playlists: a same-playlist instance held by the
		// player is adopted, an empty player receives this playlist, and a player on another
		// playlist is left untouched. Finally a pending auto-play runs and the icons are set from
		// preferences.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			// The binder carries the service through its serviceRef reference, which is
			// dereferenced here.
			Audio437322.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A paused player resumes the blink so the paused state is visible straight away.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer!=null) {
						blinkTimer.start();
					}
				}
			}

			// Playlist reconciliation needs both sides; without a playlist yet,
			// PlaylistManagerReceiver performs it after loading.
			if (playlist != null && audioService != null) {
				Playlist savedPlaylist;
				savedPlaylist = audioService.getPlaylist();

				// A non-empty player playlist that is a different logical playlist is neither
				// adopted nor replaced, so the other screen's playback keeps going.
				if (savedPlaylist != null && savedPlaylist.size() != 0) {
					// The player's own instance is adopted, with its current index and state, so
					// that this screen and the player share one object.
					if (playlist.isSamePlaylist(savedPlaylist)) {
						playlist = savedPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(savedPlaylist);
						}
					}

				} else {
					// The player has no usable playlist, so it is given this one without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play track
				if (autoPlayTrackIndex >= 0) {
					// The auto-play index clears both pending flags, so track 0 is not started as
					// well.
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					expandOnResume = false;

				} else if (expandOnResume) {
					playTrackAt(0);
					expandOnResume = false;
				}
			}

            // Icons follow the stored modes, not the modes of the playlist the player may hold.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

		@Override
		public void onServiceDisconnected(ComponentName name){
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
		}
	};
	/**
	 * When the cache service connects, it is switched to the shared cache file, and this screen's
	 * own cache file is merged into it and then deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			// The target file must be set before the merge, so the merge goes into the shared
			// file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// The subscription is dropped together with the binding.
			cacheSubscription = null;
		}
	};
	// endregion

	// region Receiver Classes
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's results. A load or an expansion swaps in the manager's
		 * playlist, applies the stored modes, re-syncs the player and redraws. A failed load falls
		 * back to expansion, and an expansion error hides the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean serviceUsesPlaylist;
			String action = intent.getAction();

			if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Load successful

				serviceUsesPlaylist = true;
				// serviceUsesPlaylist is false without a player, or when the player holds a
				// different logical playlist. A player with no playlist counts as using this one
				// and receives the new object below.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceUsesPlaylist = false;
				}
				// Stored preferences override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shufflingMode = getShuffleMode();

				// The loaded playlist is fetched from the manager's static slot rather than from
				// the intent.
				Playlist newPlaylist = Audio437322_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shufflingMode;

					// Re-synchronize audio service with our new in-memory playlist object
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateIconsFromPreferences();
					// After a successful load the playlist is saved again through the manager.
					savePlaylistToFile();

					// Only a player already on this playlist, or holding none, is pointed at the
					// new object.
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Load results also refresh the controls and resume the blink, because a load
					// can finish while the player is paused on this playlist.
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer!=null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file was found, so the playlist is rebuilt by expansion.
				expandPlaylist();

			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion succeeded
				serviceUsesPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceUsesPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shufflingMode = getShuffleMode();

				Playlist newPlaylist = Audio437322_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shufflingMode;

					// Re-synchronize audio service with our new in-memory playlist object
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateIconsFromPreferences();

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Progress is hidden even when the manager produced no playlist.
				hideRefreshProgress();

			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus constant name; valueOf throws for any other
				// string.
				String status = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					// Only an expansion error affects the UI here, by ending the refresh progress;
					// load and save errors are passed over.
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors the player's broadcasts into the controls, but only while the player is on this
		 * playlist. STATE_CHANGED switches buttons, blink, title and list, POSITION_CHANGED moves
		 * the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message as
		 * the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Restrict to our playlist items
			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another screen's playlist must not change these controls.
				return;
			}

			if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
				// An immediate state change has occurred

				String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");

				intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

				// The state extra is the name of an AudioService.PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// While preparing, the pause button shows early and the position resets, so
					// the user can stop a slow start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar!=null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// A full refresh reads the new duration and starts the once-a-second polling.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;

					// Paused keeps the position on screen and starts the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer!=null) {
							blinkTimer.start();
						}
						break;

					// The seek bar may have been cleared by onStop, so it is looked up again
					// before it is reset.
					case Stopped:
						if (seekBar==null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar!=null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();

						// A stopped player blanks the title unless it already shows the no-track
						// placeholder.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows so the playing marker follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				// New playback position is available
				if (seekBar != null) {
					// A missing extra moves the bar to 0.
					int currentPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}

			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Stream has reported a title change
				String nowPlayingText =
						intent.getStringExtra(
								"com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT"
						);
				// Empty text becomes the no-track placeholder. A stopped player whose title is not
				// the placeholder gets a blank title instead of the stream text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);

				} else if (
						audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))
						) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);

			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
				// Error in audio playback
				String errorMessage =
						intent.getStringExtra(
								"com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE"
						);

				// A null message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither branch
		 * changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
	// endregion

	// region Activity Overrides
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission.
        switch (requestCode) {
            case 50:
                // The grant is re-checked instead of trusting resultCode, since that screen
                // reports the grant only through Settings.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
                        setSoundAfterPermission(pendingPermissionRequest, pendingSoundType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Play restarts the playlist's current track in the player. Pause and stop forward to the
	 * player. Prev and next go through the player when it is on this playlist, and otherwise only
	 * move the local selection. Shuffle toggles, and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View view){
		int viewId;
		Intent playIntent;

		if (view == null) {
			return;
		}
		viewId = view.getId();
        // Play hands this playlist to the player first, so pressing play also takes over from
        // another screen's playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                playIntent = new Intent(audioService.getPlayAction(), null, Audio437322.this, audioService.getClass());
                // The track index defaults to 0 when there is no playlist.
                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                playIntent =
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio437322.this,
                                audioService.getClass()
                        );

                startService(playIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                playIntent =
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio437322.this,
                                audioService.getClass()
                        );

                startService(playIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the player is busy elsewhere, prev only moves the highlighted track and redraws
            // the list without starting playback.
            if (this.isPlayingThisPlaylist()) {
                playIntent =
                        new Intent(
                                audioService.getPrevAction(),
                                null,
                                Audio437322.this,
                                audioService.getClass()
                        );

                startService(playIntent);

            } else if (playlist != null) {
                // Only the selection moves here; nothing is sent to the player.
                playlist.previous();

                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Show error Toast
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                playIntent =
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                Audio437322.this,
                                audioService.getClass()
                        );

                startService(playIntent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Show error Toast
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist's field, so it matches the icon
            // shown by updateIconsFromPreferences.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: from
            // ALL_TRACKS one press gives OFF.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
            }
        }
	}
	/**
	 * Every recognised group returns true, even when its guard skipped the action, so the event
	 * never reaches the parent class. Unknown groups fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item's id is the track index set in onCreateItemContextMenu, and the group id selects
		// the action.
		int groupId = item.getGroupId();
		int index = item.getItemId();
		Intent intent = null;
		String text;
		AudioItem audioItem;

		// An item id of -1 carries no track index and is left to the parent class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (groupId) {
			// Showing the progress dialog starts the fetch in onPrepareDialog, which reads
			// pendingTrackItem; it must therefore be set before showDialog.
			case CONTEXT_MENU_GROUP_INFO:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_CANCELLABLE_PROGRESS);
                    }
				}
				return true;

            // The ringtone, notification and alarm groups all first need the write-settings grant
            // and then storage access through setSoundAfterPermission.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (this.ringtoneEnabled) {
                    // With the grant already present, the flow moves straight to the storage
                    // permission check.
                    if (this.canWriteSettings()) {
                        this.setSoundAfterPermission(REQUEST_CODE_PERMISSION_RINGTONE, index);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, index);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundAfterPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, index);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, index);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        this.setSoundAfterPermission(REQUEST_CODE_PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM, index);
                    }
                }
                return true;

			// Shares through the system chooser as plain text. Missing items and missing playlists
			// produce toasts instead.
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							text = describeTrack(audioItem);

							// An empty description falls back to a listening_to message built from
							// the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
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
				return true;

			// Queues the download with a PendingIntent that tells the player to play this track
			// once the file is ready. It also embeds a second PendingIntent that reloads this
			// playlist file. Live streams and non-cacheable items are ignored.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// A fresh request code from IdGenerator keeps this PendingIntent from
						// matching an earlier one with the same intent and inheriting its extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;

						// Starts playback once the download has finished
						Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
						// The player later receives the track index together with the playlist id
						// and the manager's action prefix, so it can locate the playlist without
						// this screen.
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						// The prefix identifies which playlist manager's broadcasts belong to this
						// playlist.
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437322_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
						}
						// The load intent is wrapped in its own PendingIntent, with another fresh
						// request code, so the player can reload the saved playlist file.
						Intent loadIntent = Audio437322_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// getService can return null, and the error toast below handles that case.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// Without a usable PendingIntent the download is not started.
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the same request
						// goes to the service through a start intent carrying the autoplay extras.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							// The application context is used for this start intent.
							intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;

			// Plain download with no autoplay, limited to cacheable items that are not live
			// streams.
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Live streams can never be downloaded, whatever their cacheable flag
						// says.
						boolean isDownloadable =
                            (
                                audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()
                            );

						if (isDownloadable) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
								startService(intent);
							}

							return true;
						}
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it the menu choice does nothing.
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:

				// Unlike download and delete, this action has no start-intent fallback.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

            // Both play groups start the chosen track through playTrackAt, which also binds the
            // player if needed.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_VIEW_HOLDER:
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

			// Pause, stop and reset act on the player only when it is on this playlist and the
			// chosen row is the current track.
			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// For any other row, or while another playlist is playing, the choice is
					// consumed without effect.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent audioIntent;

						audioIntent = new Intent(audioService.getPauseAction(), null, Audio437322.this, audioService.getClass());

						startService(audioIntent);
						return true;
					}
				}
				return true;

			// Stop uses the same guard as pause before the stop request is sent.
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, Audio437322.this, audioService.getClass());

						startService(intent);
						return true;
					}
				}
				return true;

			// Resets the saved position of the chosen track. The current track of this playlist is
			// also rewound in the player; any other track only has its stored progress cleared.
			case CONTEXT_MENU_GROUP_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean positionReset = false;

					// Rewinding the current track also clears its stored progress, if the cache
					// service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						positionReset = true;

					} else if (audioCacheService != null) {
						// Tracks that are not playing have only the stored cache progress, so only
						// that is reset.
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						positionReset = true;
					}

					// The rows are redrawn only when something was actually reset, so their
					// progress display updates.
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Removes the track's cached file, through the bound service or, when unbound, through
			// a DELETE start intent.
			case CONTEXT_MENU_GROUP_DELETE:

				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {

						// A bound cache service deletes the file directly.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}
	/**
	 * Sets up the controls and the list, restores the saved dialog and status state, reads a
	 * one-time auto-play index, and then obtains a playlist in one of three ways: asking the
	 * manager to load it, building it from resources at once, or, while the manager is already
	 * busy, just reflecting its progress. The ad banner, display rotation and colour theme are set
	 * up last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		boolean restoredState = false;

		super.onCreate(savedInstanceState);

		// The local broadcast manager is created before any receiver is registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(Audio437322.this);

		setToolbarTitle(R.string.Audio437322_activity_title);

		ViewStub stub;
		// The music controls come from a ViewStub that is inflated here; the buttons below are
		// looked up only after that.
		stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id instead of taking a new one.
			stub.setInflatedId(android.view.View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The transport buttons all use this activity as click listener, and onClick dispatches on
		// view id.
		if (playButton==null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton!=null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton==null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			pauseButton.setOnClickListener(this);
		}

		android.widget.ImageButton button;

		button = (android.widget.ImageButton)findViewById(R.id.prev);
		if (button!=null) {
			button.setOnClickListener(this);
		}

		button = (android.widget.ImageButton)findViewById(R.id.next);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = (android.widget.ImageButton)findViewById(R.id.indicator_repeat);
		if (button!=null) {
			button.setOnClickListener(this);
		}

		// recyclerView is dereferenced straight away, so the layout must contain the recycler id.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row content never changes the list's own size, which lets the RecyclerView skip a full
		// relayout on item changes.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// accentColor starts at -1 and is resolved only while unset.
		if (accentColor == -1) {
			accentColor = AppNameResolver.resolveId(this);
		}

		// Restores the track-info dialog, the title and the refresh flags. A pending item means a
		// fetch was in progress and counts as restored state.
		if (savedInstanceState != null){
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO);
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_ITEM);
			// A restored pending item later forces a fresh playlist load with max age 0.
			restoredState |= (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACKINFO_DIALOG_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACKINFO_DIALOG_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACKINFO_DIALOG_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACKINFO_DIALOG_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_DIALOG_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACKINFO_DIALOG_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_DIALOG_SCROLLY, 0);

			// The saved title is applied before the player connects, so the screen does not flash
			// the placeholder.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three flags bring back the deferred refresh progress and the refresh item's
			// availability.
			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = this.getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not
		// replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every creation, so an earlier request to play the first track does not carry
		// over.
		expandOnResume = false;

		// When the manager is idle, this screen starts its own playlist work.
		if (!Audio437322_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are loaded asynchronously through the manager, while fixed ones
			// are built right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio437322_track_types, R.array.Audio437322_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;

				// A cached playlist may be up to one day old unless track info is being restored
				loadPlaylist((this.showingTrackInfo || restoredState) ? 0 : 86400000L);

			} else {
				// A fixed playlist is built synchronously from the four resource arrays and shown
				// immediately.
				Playlist.PlaylistExpander expander;
				expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = PLAYLIST_PATH;

				// fromResources returns the expander that is used from here on, so the assignment
				// is needed.
				expander = expander.fromResources(this, R.array.Audio437322_track_files, R.array.Audio437322_track_titles, R.array.Audio437322_track_descriptions, R.array.Audio437322_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = Audio437322.this.getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}

		} else {
			// After recreation these flags came from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio437322_track_types, R.array.Audio437322_track_files);

				refreshAvailable = playlistExpandable;
			}
			// While the manager is expanding, progress is shown; its broadcast ends it later.
			if (Audio437322_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		// The banner goes into the content ad container of the layout.
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager w = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null) {
			// The rotation at creation time is stored in initialRotationValue.
			initialRotationValue = d.getRotation();
		}

		// The sentinel makes the controls take their colours from the toolbar theme until a swatch
		// arrives.
		applyColorTheme(NO_THEME_COLOR);
	}
	/**
	 * Managed dialogs are built once per id and reused; their content is filled in onPrepareDialog
	 * on each show. Ids other than the two handled here go to the parent class.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog managedDialog;

		// The two cases build the track info dialog and the cancellable progress dialog.
		switch (id) {
			case DIALOG_TRACK_INFO:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				managedDialog = builder1
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so a recreated
								// activity does not reopen the dialog.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_CANCELLABLE_PROGRESS:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and forgets the pending
				// item, so no info dialog follows.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_CANCELLABLE_PROGRESS);
						}
					}
				});

				managedDialog = dialog;
				break;

			default:
				managedDialog = super.onCreateDialog(id);
		}
		return managedDialog;
	}
	/**
	 * The share item is forced into the action bar or removed, depending on shareInActionBar. The
	 * refresh item is kept only when refreshAvailable, and any deferred refresh progress is
	 * applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// shareInActionBar decides whether the share item is shown as an action or removed from
		// the menu.
		if (shareInActionBar) {
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured here, and showRefreshProgress and hideRefreshProgress act on
		// it.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Applies a refresh started before the menu existed; this call also clears the
			// deferred flag.
			if (refreshInProgress) {
				showRefreshProgress();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels a running info fetch and drops the player reference before the activity goes away.
	 * The blink timer is stopped as well.
	 */
	@Override
	protected void onDestroy(){
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		pendingTrackItem = null;
		// Cleared without unbinding, since onStop has already unbound the service.
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}
	/**
	 * Items that set result to true are consumed here. Others, including the two shuffle items,
	 * which act but leave result false, are also offered to the parent class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = false;

		switch (item.getItemId())
		{
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Refresh saves the scroll position and playback state first, then rebuilds the
            // playlist by expansion.
            case R.id.refresh:
                // Saving first lets refreshPlaylistView return to the same row after the new list
                // arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Prefers the player's now-playing text plus the current item's uri. Without a loaded
            // track it falls back to describing this playlist's current item, and finally to the
            // app name.
            case R.id.share:
                String text = "";

                // The player's text is used whenever it has a track, even one from another
                // screen's playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // The uri is appended, separated by a space, only for shareable items.
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when no track is loaded in the player but this playlist has a current
                    // index.
                    text = describeTrack(playlist.getCurrentItem());
                }

                // The app name fallback keeps the share text from ever being empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                }

                Intent intent;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                result = true;

                break;

            // Shuffle changes made from the menu show no toast, unlike the indicator button.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio437322.this,
                                    audioService.getClass()
                            );

                    Audio437322.this.startService(playIntent);
                }
                result = true;
                break;
        }

		// The parent class gets a turn at any item this switch did not consume.
		if (!result)
		{
			if (super.onOptionsItemSelected(item))
			{
				result = true;
			}
		}

		return result;
	}
	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		// The saved index is what refreshPlaylistView scrolls back to.
		this.savePlaylistState();
		retainingConfig = false;
	}
	/**
	 * For the info dialog it fills each section, hiding the heading, line and text of any empty
	 * one. For the progress dialog it starts the right fetch for the pending item: a metadata
	 * fetch for a live stream whose uri differs from lastHtml, an asset read for bundled files, or
	 * a stream info fetch otherwise. With no pending item, the progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {

			// The content is filled only while the info dialog is meant to be showing.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String info = null;
						if (trackInfoTitle != null) {
							if (trackInfoTitle.length() > 0) {
								info = trackInfoTitle;
							}
						}
						// An empty or missing title shows the track_has_no_title text.
						if (info == null) {
							info = this.getString(R.string.track_has_no_title);
						}
						textView.setText(info);
					}
					View labelView = (View) trackInfoView.findViewById(R.id.artist_heading);
					View lineView = (View) trackInfoView.findViewById(R.id.artist_line);
					TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, status and description each follow the same pattern:
					// shown with their heading and divider when non-empty, and all three gone
					// otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoArtist);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
					labelView = (View) trackInfoView.findViewById(R.id.album_heading);
					lineView = (View) trackInfoView.findViewById(R.id.album_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoAlbum);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
					labelView = (View) trackInfoView.findViewById(R.id.year_heading);
					lineView = (View) trackInfoView.findViewById(R.id.year_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoYear);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
					labelView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoShoutcast);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
					labelView = (View) trackInfoView.findViewById(R.id.description_heading);
					lineView = (View) trackInfoView.findViewById(R.id.description_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentView != null) {
							contentView.setText(trackInfoDescription);
							contentView.setVisibility(View.VISIBLE);

							// The scroll offset is restored only inside the description branch.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting waits until the dialog has laid out its text, since
								// scrolling earlier would be clamped to the empty content.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Audio437322.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}

					}
				}
			}

		} else if (id == DIALOG_CANCELLABLE_PROGRESS) {

			// A final local copy is needed because the anonymous Runnable below uses it after the
			// field may have been cleared.
			final AudioItem pendingTrackItem = this.pendingTrackItem;

			if (pendingTrackItem != null) {
				// A live stream is fetched only when isNewHtml is true for its uri. A uri equal to
				// lastHtml shows the dialog with empty metadata at once.
				if (pendingTrackItem.type.isLiveStream()) {
					// Per the existing note, the listener records failing streams in lastHtml, so
					// a repeat request for such a stream skips the fetch.
					if (isNewHtml(pendingTrackItem.uri)) {
						this.pendingTrackItem = pendingTrackItem;

						// The listener also records a failing stream in lastHtml.
						MetadataFetchTask task = new MetadataFetchTask(new Audio437322_MetadataListener(this, pendingTrackItem));
						pendingTask = task;

						task.execute(new String[]{pendingTrackItem.uri});
						return;
					}
					// No fetch is made; showTrackInfo posts the empty dialog immediately.
					showTrackInfo(pendingTrackItem, TrackMetadata.empty());
					return;
				}

				this.pendingTrackItem = pendingTrackItem;

				TrackInfoCallback shoutcastTaskListener = new Audio437322_TrackInfoListener(this, pendingTrackItem);

				// Bundled tracks are opened from the app's assets and read through a file
				// descriptor.
				if (pendingTrackItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(shoutcastTaskListener);
					pendingTask = task;

					try
					{
						String fileUrl = pendingTrackItem.uri;
						String filePath = playlist != null ? playlist.folder : null;
						// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String assetPath = filePath != null && !"".equals(filePath) ? filePath + "/" + fileUrl : fileUrl;
						// openFd throws IOException for an asset that is missing or cannot be
						// opened as a descriptor.
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					}

					catch (IOException e)
					{
						// On failure the dialog still opens, with only the item's own title and
						// description.
						e.printStackTrace();
						pendingTask = null;
						this.pendingTrackItem = null;

						if (Audio437322.this.handler != null)
						{
							Audio437322.this.handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(pendingTrackItem, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}

				// Any track that is neither a live stream nor an asset has its info fetched from
				// its uri.
				StreamInfoTask task = new StreamInfoTask(shoutcastTaskListener);

				pendingTask = task;

				task.execute(new String[]{pendingTrackItem.uri});
				return;
			}

			// With nothing pending, for example after a cancel, the progress dialog is removed by
			// a post rather than during preparation.
			if (Audio437322.this.handler != null)
			{
				Audio437322.this.handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_CANCELLABLE_PROGRESS);
					}
				});
			}
		}
	}
	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode mode;

		// Select correct shuffle mode in submenu

		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = subMenu.findItem(R.id.shuffle_mode_off);

				} else {
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Select correct repeat mode in submenu

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {

				// Repeat entries default to OFF; any mode without its own case leaves the OFF
				// entry checked.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int showItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ALL_TRACKS:
						showItemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						showItemId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}

				item = subMenu.findItem(showItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Each code sets the matching sound type for the pending track only when the first
            // result is a grant; a cancelled request delivers empty arrays.
            case REQUEST_CODE_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared whatever the outcome, including codes passed on to the parent
        // class.
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
	}
	/**
	 * When the user returns to an expandable playlist, the ads refresh and the manager's saved
	 * status decides what happens. EXPANDED triggers a fresh expansion, and SAVED triggers a load
	 * that accepts a file up to one day old.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();

		// Fixed playlists never change, so nothing is reloaded for them.
		if (this.playlistExpandable) {

			AdManager.refresh();

			// Check saved status and expand if necessary
			PlaylistStatus playlistStatus = Audio437322_PlaylistManager.readStatus(Audio437322.this);
			// An EXPANDED status leads straight to another expansion, and the load below is
			// skipped.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			// Any other status triggers no reload.
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume(){
		super.onResume();
	}
	/**
	 * The flag records that the activity is handing over state for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves the pending fetch item, lastHtml, the dialog content and scroll offset, the refresh
	 * flags and the title, so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only when it exists; onCreate reads it back as null
		// otherwise.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(PENDING_TRACK_ITEM, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML, lastHtml);
		savedInstanceState.putBoolean(SHOWING_TRACKINFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows, so a closed dialog
		// leaves no offset in the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View tempView = trackInfoView.findViewById(R.id.scrollview);
			if (tempView != null) {
				trackInfoScrollY = tempView.getScrollY();
				savedInstanceState.putInt(TRACKINFO_DIALOG_SCROLLY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACKINFO_DIALOG_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACKINFO_DIALOG_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACKINFO_DIALOG_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACKINFO_DIALOG_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACKINFO_DIALOG_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACKINFO_DIALOG_DESCRIPTION, trackInfoDescription);

		// These flags let onCreate restore the refresh item's state and progress after recreation.
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshAvailable);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}
	/**
	 * Binds the player and the cache service once, registers the three local receivers once each,
	 * and refreshes the controls. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart(){
		super.onStart();

        // The player type preference is re-read on each start.
        streamType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped when the service is already bound or a bind is still waiting for its
		// connection.
		boolean needBind = !this.serviceBound && !this.bindRequested;

		if (needBind){
			this.bindRequested = true;
			Intent playIntent =
					new Intent(
							"com.bralara.lagu.malaysia.lengkap.audio.action.START",
							null,
							this,
							AudioService.class
					);
			playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
			bindService(
					playIntent,
					playerConnection,
					BIND_AUTO_CREATE
			);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			// Every filter also requires the DEFAULT category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter(
					"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437322.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.refreshPlaybackUi();
	}
	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
	 * both services, unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop(){
		super.onStop();

		// Saving is skipped while the manager is saving or expanding.
		if (this.playlistExpandable && !Audio437322_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistToFile();
		}

		// Cancelling lets the background pass stop before the cache service it uses is unbound
		// below.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// The player is unbound only if it had connected; both flags are reset so the next onStart
		// binds again.
		if (this.serviceBound){
			this.unbindService(playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		// The cache service reference is cleared together with its binding, so the download
		// actions fall back to start intents.
		if (this.cacheBound) {
			this.unbindService(cacheConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}

		// Receivers are unregistered so broadcasts are not delivered to a stopped screen.
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears any deferred refresh progress.
		hideRefreshProgress();
	}
	/**
	 * Paints the music controls with the toolbar swatch, unless the swatch is the sentinel, and
	 * then recolours the controls from the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		LinearLayout whatsNewContainer;

		// The sentinel swatch leaves the controls' background as it is.
		if (swatchColor != NO_THEME_COLOR) {
			this.toolbarColor = swatchColor;
			// The container is looked up by the music controls id that the inflated stub kept.
			whatsNewContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (whatsNewContainer != null) {
				whatsNewContainer.setBackgroundColor(toolbarColor);
			}
		}

		// The theme colour is passed on as-is; NO_THEME_COLOR makes applyColorTheme resolve it
		// from the theme.
		applyColorTheme(themeColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * A row click plays that row's track; negative indexes are ignored.
	 */
	@Override
	public void onItemClick(int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex < 0) {
			return;
		}

		// A cell object received the click
		this.playTrackAt(itemIndex);

		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}
	/**
	 * Builds a row's context menu. Every entry's item id is the row index and its group id is the
	 * action, which is how onContextItemSelected decodes the choice. Invalid indexes and a missing
	 * playlist produce an empty menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {

		// Nothing is added for an invalid index or a missing playlist.
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			AudioItem item;

			item = this.playlist.getItem(itemIndex);
			String title;

			// The info entry is offered only when the item itself exists, since fetching info
			// needs it.
			if (item != null) {
				title = item.title;
				menu.setHeaderTitle(title);
				menu.add(CONTEXT_MENU_GROUP_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // The ringtone entry appears only on devices that can make calls; notification and
            // alarm sounds do not require a phone.
            if (this.ringtoneEnabled) {
                if (this.isVoiceCapable()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
		}
	}
	// endregion

}
