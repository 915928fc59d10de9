/*
 * Shows one audio playlist as a list with music controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloaded copies of tracks. The playlist
 * comes from Audio437352_PlaylistManager: the activity starts it with LOAD, EXPAND or SAVE
 * intents, passes playlists through its static loaded-playlist slot, and hears back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers; onStop saves a manager-built playlist, unbinds and unregisters, so the bindings live
 * between those two calls. Shuffle and repeat modes persist in one preferences file, scroll
 * position in the activity's own preferences, and track-info dialog state in the instance bundle.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls with a track position. That position doubles as the context
 * menu item id, so the selection handler reads the track index back from getItemId().
 */
public class Audio437352 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request code for the system write-settings screen. It is matched in onActivityResult and
	 * must differ from the permission request codes 1, 2 and 3 that onRequestPermissionsResult
	 * switches on.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	/**
	 * Groups 11 to 19 are handled in the inner switch of onContextItemSelected, while
	 * onCreateItemContextMenu here adds entries only for the info, ringtone, notification, alarm
	 * and share groups.
	 */
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD_CACHE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESTART = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Playlist file name sent with every load, save and expand intent, so the playlist manager
	 * reads and writes the same file on all three paths.
	 */
	private static final String DEFAULT_PLAYLIST = "Audio437352_playlist.json";
	/**
	 * Storage key given to each PlaylistExpander built in this class, both in expandPlaylist and
	 * in the resource-only branch of onCreate.
	 */
	private static final String AUDIO_KEY = "Audio437352/playlist_862328_245788_437352";
	/**
	 * Name of the shared preferences file read by getAppPrefs. It holds only the shuffle and
	 * repeat mode names, while list position and playback state go to
	 * getPreferences(MODE_PRIVATE).
	 */
	private static final String AUDIO_PREFS = "com.bralara.lagu.malaysia.lengkap.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Age limit in milliseconds passed to loadPlaylist: 86400000 = 24 × 60 × 60 × 1000, one day.
	 * onCreate passes 0 instead while the track info dialog is showing or being fetched.
	 */
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	private static boolean enabled = true;

	/**
	 * Shared by all instances and consulted only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Replaced in every onStart by the value from PodcastPreferences, so the STREAM default holds
	 * only before the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int toolbarColor;

	private Toast toast = null;

	/**
	 * Starting tint for the controls. applyToolbarColors overwrites both values in onCreate and
	 * again when the toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private LocalBroadcastManager broadcastManager;

	// Service
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected and false in onServiceDisconnected or
	 * onStop. serviceBinding marks a bindService call in flight, so onStart does not bind twice;
	 * playTrackAt also sets it when it binds on its own.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;

	// Ringtone
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Each flag gates both the entry added in onCreateItemContextMenu and the handling in
	 * onContextItemSelected, so turning one off hides and disables that action together.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareMenuVisible = true;

	// Cache
	private String statusText;
	/**
	 * Set in the cache connection's onServiceConnected and cleared in onStop. Each use checks for
	 * null, and several actions fall back to starting the cache service with an intent instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheServiceHolder cacheListener;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	// Playlist
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the playlist is built by the playlist manager rather than straight from resources.
	 * It decides whether onRestart reloads and onStop saves, and it survives rotation through the
	 * instance bundle.
	 */
	private boolean playlistExpandable;

	// UI
	private boolean needRefreshAction;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. refreshPending records that
	 * the refresh animation was requested before that item existed; onCreateOptionsMenu then
	 * starts the animation.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that builds the activity. showTrackInfo and the
	 * track-info error path post onto it, so dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	// Set when a non-configuration instance is being retained
	private boolean retainingInstance;
	
	// Display rotation at creation time
	private int lastRotation = -1;

	// Track Info
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO is shown first as a progress dialog,
	 * and its onPrepareDialog starts the fetch whose result later opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Metadata (song and show info)
	boolean showingTrackInfo;
	/**
	 * These fields carry the track info from showTrackInfo to onPrepareDialog. They are written to
	 * and read back from the instance bundle, so the dialog can be rebuilt after a configuration
	 * change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Indicating that play should happen when we're ready to play,
	// including the track index to start playing
	private boolean needsInitialPlay;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. refreshAdapter or
	 * onServiceConnected consumes it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	
	// If a permission request is in progress (any of them)
	private int pendingPermissionType = -1; // type of permission request
	/**
	 * Hold a request between a dialog or permission prompt and its callback. Type 1, 2 and 3 mean
	 * ringtone, notification and alarm, and -1 in either field means nothing is pending.
	 */
	private int pendingPermissionTrack = -1; // # of track to operate on

	/**
	 * Stays -1 until onCreate resolves it; it is passed to AppNameResolver when the share text
	 * falls back to the app name.
	 */
	int accentColor = -1;

	// Build the text to share
	private String buildTrackText(AudioItem item) {
		// Builds "title (album, artist, year)" from only the parts present, then appends the URI
		// for shareable items. Example: title "Song", album "Live", no artist, year "1999",
		// shareable with uri "u" gives "Song (Live, 1999) u". With no title only the URI is used,
		// and a null item leaves the text empty before wrapping.
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// The parentheses appear only when at least one of album, artist or year is
				// non-empty, and ", " goes only between parts that are present; a lone title is
				// used unchanged.
				if (haveAlbum || haveArtist || haveYear) {
					trackText = title + " (";
					if (haveAlbum) {
						trackText = trackText + album;
						if (haveArtist) {
							trackText = trackText + ", " + artist;
						}
						if (haveYear) {
							trackText = trackText + ", " + year;
						}
					} else {
						if (haveArtist) {
							trackText = trackText + artist;
							if (haveYear) {
								trackText = trackText + ", " + year;
							}
						} else {
							if (haveYear) {
								trackText = trackText + year;
							}
						}
					}
					trackText = trackText + ")";
				} else {
					trackText = title;
				}
				// The separating space is added only when some text precedes the URI.
				if (item.isShareable()) {
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}
					trackText = trackText + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackText = item.uri;
			}
		}
		// The result always passes through the listening_to format, so callers receive the
		// formatted sentence even when the track text is empty.
		trackText = getString(R.string.listening_to, trackText);
		return trackText;
	}

	/**
	 * If we don't have external storage permission we'll request it
	 * @param type type of permission request
	 * @param track track to use
	 */
	private void ensureStoragePermissionThenSet(final int type, final int track) {
		// The permission callbacks refer to these two variables
		pendingPermissionType = type;
		// Both values are stored before anything else because the dialog listeners and
		// onRequestPermissionsResult read these fields, not the parameters. Every exit path below
		// clears them again once the request is done or dropped.
		pendingPermissionTrack = track;
		// If permission is already granted, the ringtone is set at once in the else branch.
		// Otherwise the user is asked, with an explanation dialog first when the platform says a
		// rationale should be shown.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We should explain why we need this permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending type doubles as the request code. That is how
							// onRequestPermissionsResult later knows whether to set a ringtone, a
							// notification sound or an alarm sound.
							ActivityCompat.requestPermissions(Audio437352.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// The negative button and any other value drop the pending request, so
							// a later permission result cannot act on a stale track.
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog without a button clears the request, just as the
						// negative button does.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// We just need to request the permission
				ActivityCompat.requestPermissions(Audio437352.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// We have the permission already
			switch (type) {
			// Permission type 3 maps to ringtone type 4, since setAsRingtone and getTypeLabel
			// accept only 1, 2 and 4. Types 1 and 2 pass through unchanged, and any other type
			// does nothing.
			case 1:
				setAsRingtone(track, 1);
				break;
			case 2:
				setAsRingtone(track, 2);
				break;
			case 3:
				setAsRingtone(track, 4);
				break;
			default:
				break;
			}
			// Cleared after the immediate call because no callback will arrive on this path.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	// Load the playlist
	private void loadPlaylist(long maxAge) {
		// Starts the playlist manager service instead of reading the file here. The answer arrives
		// later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver
		// picks the loaded playlist up from the manager's static slot.
		Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.action.LOAD",
				null, this, Audio437352_PlaylistManager.class);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	// Called after getting the track info to show it
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetadata) {
		// Clearing the task and pending item first means the progress dialog's cancel listener and
		// onSaveInstanceState no longer see a fetch in progress. The dialog changes are posted to
		// the handler, so they run on its thread whichever thread reports the result.
		activeTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Done getting track info, take down the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackMetadata.empty() is compared by identity, so only that instance or null
					// selects the plain title with no listener block.
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					} else {
						final String BR = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0) {
							// Example: item title "Radio One" and song title "Tune" give "Radio
							// One", two line separators, then "Tune". An empty song title leaves
							// just the item title.
							trackInfoTitle = trackItem.title + BR + BR + trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						// Builds one line each for online status, current and unique listeners,
						// peak listeners, maximum listeners and bitrate, joined by the platform
						// line separator.
						trackInfoShoutcast =
							( trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) )
									+ BR
							+ getString(R.string.metadata_current_listeners,
									trackMetadata.currentListeners, trackMetadata.uniqueListeners)
									+ BR
							+ getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
									+ BR
							+ getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
									+ BR
							+ getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					}
					// Artist, album and year are reset on every call, so onPrepareDialog hides
					// those three sections for each track shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					// Show the info dialog
					showingTrackInfo = true;
					// showingTrackInfo must be set before showDialog, because onPrepareDialog
					// fills the view only when it is true.
					showDialog(DIALOG_TRACK_INFO);
					isNewMetadata(trackItem.uri);
				}
			});
		}
	}
	
	// Update indicator for playlist shuffle mode
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// The indicator is looked up on each call, so a layout without it is simply skipped.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = inactiveColor;
			// The SHUFFLE case keeps whichever drawable is set and only tints it active. Every
			// other mode resets the shuffle drawable and tints it inactive.
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffle mode is applied to both the activity's playlist and the service's, because the
	 * service may hold a different object. The mode is then shown, saved under PLAYLIST_MODE_KEY,
	 * and announced when a message is given; options-menu callers pass null to skip the toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set the shuffle mode on the playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Set the shuffle mode on the playlist in the service
		// in case it isn't the same playlist
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is shuffled again only when there is no local playlist or
			// hasSameOrder reports an order different from the local one. A shared object shuffled
			// above is therefore not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist == null || !servicePlaylist.hasSameOrder(playlist)) ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Save mode so it can be reloaded on startup
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value as soon as
				// this returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Update indicator for playlist repeat mode
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Three looks: OFF shows the repeat icon inactive, ONE_TRACK shows the repeat-one icon
		// active, and ALL_TRACKS shows the repeat icon active.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					// On this path the active-colour filter set after the primary colour is the
					// one that stays, so ALL_TRACKS ends up tinted activeColor.
					indicator.setColorFilter(color);
					color = activeColor;
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than
	 * through its playlist. The local playlist, the indicator and REPEAT_MODE_KEY in preferences
	 * are updated after it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Save mode so it can be reloaded on startup
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Show a confirmation dialog; the listener gets both OK and Cancel
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, so callers switch on the button value. Back or
		// an outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	// Show the play or the pause button
	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is shown only when requested and when the service is using this playlist.
		// Afterwards exactly one of the two buttons is visible whenever both exist; the button
		// references are looked up once and cached.
		boolean pausing = showPause && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pausing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pausing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Show quick message
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the one on screen instead of queuing
		// behind it. Null or empty messages show nothing.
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

	// Ask the user to grant permission to write system settings
	private void ensureSettingsPermissionThenSet(final int type, final int track) {
		// The permission callbacks refer to these two variables
		pendingPermissionType = type;
		// Stores the request first for onActivityResult. OK opens the system screen for granting
		// this package the right to write settings; its return lands in onActivityResult with
		// REQUEST_WRITE_SETTINGS_PERMISSION and continues with the storage permission step.
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	// Set the active and inactive colors of the music controls
	// (-1 means use the toolbar theme's color)
	private void applyToolbarColors(int color) {
		// -1 asks for the toolbar theme's text colour, and when the theme attribute is missing
		// activeColor keeps its previous value. Any other value is used as the active colour
		// directly.
		if (color == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// The inactive colour starts equal to the active one and is derived from it through the
		// toolbar theme when that theme exists.
		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, resId), activeColor);
		}
		// The playback buttons, the title and both time labels take the active colour. The shuffle
		// and repeat indicators start inactive and are re-tinted by their update methods when a
		// mode is on.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	// Set a track as ringtone (1), notification sound (2) or alarm sound (4)
	private void setAsRingtone(int which, int type) {
		// Can we write to external storage?
		String state = Environment.getExternalStorageState();
		// Checks run in order, and the first failure shows a long toast: external storage mounted,
		// a playlist present, a valid index, not a live stream, and a phone radio when the type is
		// 1. On a device without a phone radio only notification and alarm sounds can be set.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Make sure we have a playlist
			if (null != playlist) {
				// Make sure we have an item
				AudioItem item = (playlist.isValidIndex(which) ? playlist.getItem(which) : null);
				if (null != item) {
					// Make sure it's not a live stream
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio437352.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG)
							.show();
					} else {
						// Make sure we have telephony before trying to set as ringtone
						if (!hasTelephony() && type == 1) {
							Toast.makeText(Audio437352.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
								.show();
						} else {
							// Invoke the service to set the ringtone
							Intent intent = new Intent(Audio437352.this, SetRingtoneService.class);
							// The item travels as an extra, which works because AudioItem is
							// parcelable, as onSaveInstanceState's putParcelable relies on. The
							// playlist folder and type 1, 2 or 4 go with it, and the service
							// reports back through the RINGTONE_SET and ERROR broadcasts
							// registered in onStart.
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio437352.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(Audio437352.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
					.show();
			}
		} else {
			Toast.makeText(Audio437352.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG)
				.show();
		}
	}

	private static String getEventName() {
		// Returns "audio_event" on every call.
		return "Audio".toLowerCase() + "_event";
	}

	private void setTotalTimeText(String timeString) {
		// The view is looked up once and cached. onStop does not clear this cache, unlike the
		// title view and the seek bar.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	// Play the track at index if it is in the playlist and we have a player
	private void playTrackAt(int trackIndex) {
		// Set playlist current to our track
		if (playlist != null) {
			// The current index is set before the playlist is handed to the service, so both agree
			// on the track. Without a playlist, only the adapter lookup below decides.
			playlist.setCurrentIndex(trackIndex);
		}
		// Get the item to play and make sure it isn't null
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Nothing happens when the adapter has no item at this index or the service is not
		// connected yet.
		AudioItem item = (playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null);
		if (item != null) {
			if (audioService != null) {
				// Handing over this playlist, resetting startIndex and turning auto-play off all
				// happen before the PLAY intent, which names the track through TRACK_INDEX.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// Start the service to play the item
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Dropping the cached title view makes refreshPlaybackUi take the service's
				// now-playing text as the new title.
				titleView = null;
				// If the activity is not bound, for example when called after onStop, the play
				// intent is also bound. onServiceConnected then refreshes the UI in place of this
				// branch.
				if (!serviceBound) {
					// Not bound to it yet, do so asynchronously
					// and let callback do rest of operations
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	// Set the text in the current time label
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			// Looked up once and cached, like the total time view.
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private String getTypeLabel(int type) {
		int stringResource;
		switch(type) {
			case 1:
				stringResource = R.string.ringtone;
				break;
			case 2:
				stringResource = R.string.notification_sound;
				break;
			case 4:
				stringResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResource);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists. The saved instance state and the
		// no_track comparisons therefore still see the latest title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// Have the playlist manager expand the playlist in the background
	private void expandPlaylist() {
		// Builds the expander from resources with the stored shuffle and repeat modes and the
		// class name as playlist id, and passes it through the manager's static slot rather than
		// the intent. The four resource array ids and the file name let the manager expand and
		// then save. PLAYLIST_EXPANDED or an expansion ERROR broadcast ends the refresh animation
		// started at the end.
		Intent expandIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio437352_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = AUDIO_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// Pass current playlist in static so it won't be
		// packaged and unpackaged by the intent
		Audio437352_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437352_track_files);
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437352_track_titles);
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437352_track_descriptions);
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437352_track_types);
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST);
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	// Create or fill the adapter list
	private void refreshAdapter() {
		// Needs the recycler from onCreate; called before it exists, it does nothing.
		if (recyclerView == null) {
			return;
		}
		
		// Create or update adapter
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter. Later calls only swap in the current playlist,
			// so the list keeps its adapter.
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437352));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
		// Position list appropriately
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePlaybackState under listIndex, or to row 0 when none
			// was saved.
			int savedPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPosition);
			}
		}

		// Start the requested track if the service is idle or paused on another playlist
		if (playlist != null && audioService != null) {
			// autoPlayTrack is consumed once even when nothing starts, so a later refresh never
			// replays it. Playback begins only if the service is stopped or is paused on
			// another playlist. A playing service is never interrupted.
			if (autoPlayTrack >= 0) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (needsInitialPlay) {
				// Starts track 0 under the same condition as the auto-play track, and
				// needsInitialPlay is cleared below even when nothing started. When neither
				// request is pending, the method returns before that line.
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			needsInitialPlay = false;
		}
	}

	// Get shared preferences
	private SharedPreferences getAppPrefs() {
		// The same file serves all instances, unlike getPreferences, which is keyed to this
		// activity class.
		return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
	}

	// Get repeat mode from preferences, playlist or service
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, and valueOf throws IllegalArgumentException if the
		// stored string is not a RepeatMode name. The playlist and service fallbacks are reached
		// only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	// Get shuffle mode from preferences, playlist or service
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order of sources as getRepeatMode, with SEQUENTIAL as the default name.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	// Save current scroll position and playback state
	private void savePlaybackState() {
		// Saves the first fully visible row, or 0 when no row is fully visible; nothing is written
		// without a layout manager. The playback state name and current index are written
		// alongside when a playlist exists.
		int topRow = 0;
		if (layoutManager != null) {
			topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topRow == -1) {
				topRow = 0;
			}
			SharedPreferences.Editor editor;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topRow);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Whether the service is playing our playlist
	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Can we write to system settings?
	private boolean canWriteSettings() {
		// Before API 23 writing settings needs no runtime grant, so the result stays true.
		boolean result = true;
		// On Marshmallow and later we may need permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// Return true unless the device reports no phone radio
	private boolean hasTelephony() {
		// Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
		// treated as having a phone radio.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	// Show the refresh animation, or remember to once the menu item exists
	private void startRefreshAnimation() {
		// When the menu has not been created yet, the request is parked in refreshPending, and
		// onCreateOptionsMenu starts the animation once the item exists.
		refreshPending = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			refreshPending = true;
		}
	}

	// Stop the refresh animation
	private void stopRefreshAnimation() {
		// Also clears refreshPending, so a menu created later does not restart an animation that
		// has already ended.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	// Reset the seekbar and current time
	private void resetProgress() {
		// Looked up lazily because onStop clears the seek bar reference.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Refresh the seekbar, times and play state of the playback UI
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the field; a layout
		// without it skips everything.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service is using this playlist. Otherwise the
			// else branch shows the idle state and repaints the list.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only when no title view is cached,
					// no title is known, or the title is the no_track text. An error message set
					// by a broadcast therefore stays visible.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTimeText;
					int position = audioService.getPosition();
					// A position of -1 from the service means none is known yet and shows as 0:00;
					// the duration below follows the same rule.
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int duration = audioService.getDuration();
					String totalTimeText;
					if (duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					// progressUpdater is scheduled only while playing, and it reschedules itself
					// every second until playback stops.
					if (audioService.isPlaying()) {
						// Start tracking progress
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every refresh. Only user drags count: they seek only
				// while the service uses this playlist, but the time label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: a disabled bar at 0, the play button shown, both times at 0:00, the
				// no_track title and no blinking.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				// Repaint adapter to show inactive state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Save the current playlist
	private void savePlaylist() {
		// The playlist goes through the manager's static slot rather than the intent. The manager
		// answers with PLAYLIST_SAVED, which the receiver takes no action on.
		Intent saveIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.action.SAVE",
				null, this, Audio437352_PlaylistManager.class);
		saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST);
		Audio437352_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	// Stop current time from blinking
	private void stopTitleBlink() {
		// Visibility is restored because the blinker may have stopped while the time label was
		// hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Keep the service's playlist in step with a newly loaded one
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		// Makes the service use the loaded playlist while keeping its place. Both shown callers
		// assign the loaded playlist to the field first, so isEqualTo compares the service
		// playlist with the loaded one. If they differ but isSamePlaylist says they are the same
		// list, the current index is carried over; a different playlist in the service makes the
		// method return without changes.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3, but slot 3 no longer holds the service's
					// current item. The item is then searched for in the loaded list, first as an
					// item and then by URI, and -1 remains when neither matches, which leaves the
					// loaded index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Unless the early return fired, the playback state is copied when the service had
				// a playlist, and the service is then handed the loaded playlist even when it had
				// none.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Whether a cached file exists for the given cache path
	boolean cachedFileExists(String path) {
		// False when the cache service is unbound or the path is null or empty. Otherwise the path
		// is resolved through the cache service and checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	// Play the tapped track
	@Override
	public final void onItemClick(int position) {
		// Ignore special position for when there are no items
		if (position < 0) {
			return;
		}

		// A tap starts that track through playTrackAt even when the service is playing another
		// playlist.
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Build the context menu for the item at position
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Every entry uses the track position as its item id. The info entry appears only when the
		// item exists, the ringtone entry also needs a phone radio, and notification, alarm and
		// share depend only on their flags.
		if (null != playlist) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (null != item) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (hasTelephony()) {
						contextMenu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio437352_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Handle the return from the write settings permission screen
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; whether writing settings is now allowed is checked directly.
		// If it is and a request is pending, the storage permission step follows and may still
		// prompt; otherwise the pending request is dropped. The superclass sees every result.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						ensureStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handle the music control buttons
	@Override
	public void onClick(View view) {
		// Null views are ignored, and each branch is chosen by view id.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play
				if (audioService != null) {
					// Play hands the service this playlist and starts at the playlist's current
					// index, or at 0 without a playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int playIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", playIndex);
					playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// Stop
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service uses this playlist, previous and next are sent to it.
				// Otherwise only the local current index moves and the list is repainted, so no
				// playback starts.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Playlist isn't playing, just set current track
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Playlist isn't playing, just set current track
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode
				// rather than the playlist's field.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step is
				// announced with a toast.
				switch (repeatMode) {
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
	}

	// Handle a context menu selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; -1 goes straight to
		// the superclass.
		int itemId = item.getItemId();
		if (itemId != -1) {
			int itemGroup = item.getGroupId();
			switch (itemGroup) {
				case MENU_GROUP_INFO:
					// Track info only records the item and shows the progress dialog;
					// onPrepareDialog for that dialog starts the fetch.
					AudioItem trackItem;
					if (null != playlist) {
						trackItem = playlist.getItem(itemId);
						if (null != trackItem) {
							trackItem.type.isLiveStream();
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				case MENU_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						// The settings right is checked first. With it, the storage permission
						// step runs at once; without it, the settings screen is offered first and
						// onActivityResult resumes the chain. Types 1, 2 and 3 are permission
						// types that are mapped to ringtone types later.
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(1, itemId);
						} else {
							ensureSettingsPermissionThenSet(1, itemId);
						}
					}
					return true;
				case MENU_GROUP_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(2, itemId);
						} else {
							ensureSettingsPermissionThenSet(2, itemId);
						}
					}
					return true;
				case MENU_GROUP_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(3, itemId);
						} else {
							ensureSettingsPermissionThenSet(3, itemId);
						}
					}
					return true;
				case MENU_GROUP_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;
						int errorMessageResource = R.string.error_no_playlist;
						if (null != playlist) {
							AudioItem shareItem = playlist.getItem(itemId);
							if (shareItem != null) {
								// Share builds the same text as buildTrackText for the chosen row,
								// and falls back to the app name only when that text is empty. A
								// missing playlist or item shows an error toast instead of the
								// share sheet.
								String trackText = buildTrackText(shareItem);
								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							} else {
								errorMessageResource = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorMessageResource, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, errorMessageResource, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
				default:
					// Groups without a case above land here. The cache and playback groups each
					// return true themselves, play and restart break out to the final return, and
					// anything else goes to the superclass.
					Intent cacheIntent;
					switch (itemGroup) {
						case MENU_GROUP_CACHE:
							if (playlist != null) {
								AudioItem toCache = playlist.getItem(itemId);
								if (toCache != null) {
									if (toCache.isCacheable() && !toCache.type.isLiveStream()) {
										// Downloads the track and then plays it. A PLAY intent for
										// AudioService carries the index, player type 0, playlist
										// id, manager action prefix, optional title and a pending
										// load intent. It is wrapped in a PendingIntent and given
										// to the download as the autoplay intent.
										// PendingIntent.getService matches an existing
										// PendingIntent by intent and request code, so the codes
										// from IdGenerator.next() keep these apart as long as they
										// differ.
										int activityId = IdGenerator.next();
										// Cache the track, then play it with the audio service
										Playlist playlist = this.playlist;
										String itemTitle = toCache.title;
										Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null,
												this, AudioService.class);
										int index = itemId;
										playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
										playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
										if (playlist != null) {
											playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", playlist.id);
										}
										playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
												Audio437352_PlaylistManager.getActionPrefix());
										if (itemTitle != null && !itemTitle.isEmpty()) {
											playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", itemTitle);
										}
										Intent loadIntent = Audio437352_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST);
										PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(),
												loadIntent, 0);
										playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
										PendingIntent activityIntent = PendingIntent.getService(this, activityId,
												playIntent, 0);
										// With the cache service bound, the download starts
										// directly. Otherwise the DOWNLOAD action starts the
										// service with the same URI and autoplay intent.
										if (activityIntent != null) {
											if (audioCacheService != null) {
												audioCacheService.download(toCache.uri, false, true, activityIntent);
											} else {
												cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(), AudioCacheService.class);
												cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
														toCache.uri);
												cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
												cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", activityIntent);
												startService(cacheIntent);
											}
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
												.show();
										return true;
									}
								}
							}
							return true;
						case MENU_GROUP_DOWNLOAD_CACHE:
							if (playlist != null) {
								AudioItem toCache = playlist.getItem(itemId);
								if (toCache != null) {
									// A plain download without autoplay. Live streams and
									// non-cacheable items are skipped without a message.
									if (toCache.isCacheable() && !toCache.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.download(toCache.uri);
										} else {
											cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
													toCache.uri);
											cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
											startService(cacheIntent);
										}
										return true;
									}
								}
							}
							return true;
						case MENU_GROUP_CANCEL_DOWNLOAD_CACHE:
							if (playlist != null && audioCacheService != null) {
								AudioItem toCache = playlist.getItem(itemId);
								if (toCache != null) {
									audioCacheService.cancelDownload(toCache.uri);
									return true;
								}
							}
							return true;
						case MENU_GROUP_PLAY:
						// Play and restart both start the row's track through playTrackAt.
						case MENU_GROUP_RESTART:
							playTrackAt(itemId);
							break;
						case MENU_GROUP_PAUSE:
							if (audioService != null && playlist != null) {
								// Pause and stop act only when the service uses this playlist and
								// this row is its current track; any other row is ignored.
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									Intent pauseIntent = new Intent(audioService.getPauseAction(),
											null, this, audioService.getClass());
									startService(pauseIntent);
									return true;
								}
							}
							return true;
						case MENU_GROUP_STOP:
							if (audioService != null && playlist != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									Intent stopIntent = new Intent(audioService.getStopAction(),
											null, this, audioService.getClass());
									startService(stopIntent);
									return true;
								}
							}
							return true;
						case MENU_GROUP_RESET_POSITION:
							if (audioService != null && playlist != null) {
								boolean resetPosition = false;
								// For the current track the player also seeks to 0. For any row
								// the stored progress is reset through the cache service when it
								// is bound, and the list is repainted to show the change.
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									audioService.seekTo(0);
									if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
									}
									resetPosition = true;
								} else if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
									resetPosition = true;
								}
								if (resetPosition) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
										return true;
									}
								}
							}
							return true;
						case MENU_GROUP_DELETE_CACHE:
							if (playlist != null) {
								AudioItem toCache = playlist.getItem(itemId);
								if (toCache != null) {
									// A bound cache service deletes the file directly; otherwise
									// the DELETE action starts the service with the track URI.
									if (audioCacheService != null) {
										audioCacheService.deleteCachedFile(toCache.uri);
										return true;
									}
									cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
											toCache.uri);
									startService(cacheIntent);
									return true;
								}
							}
							return true;
						default:
							return super.onContextItemSelected(item);
					}
					getEventName();
					getActivityTitleForAnalytics();
					// Reached by play and restart and by the cache-then-play path that breaks out
					// above.
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcasts from the services and the playlist manager are received through this
		// manager, registered in onStart and unregistered in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio437352_activity_title);
		// Inflate the music controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The stub is pointed at the music_controls layout and given NO_ID, so the inflated
			// view keeps its own id. If inflation yields nothing, the stub is hidden.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The buttons are wired once here; the other views are looked up lazily later.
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
		// Set listeners for controller buttons
		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// The mode indicators act as buttons
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the recycler skip re-measuring itself when adapter contents change,
		// which notifyDataSetChanged triggers often here.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppNameResolver.resolveId(this);
		}
		// True when the dialog was showing or a fetch was pending at save time; it decides the
		// maxAge passed to loadPlaylist below.
		boolean trackInfoTaskRunning;
		// Restore saved instance state
		if (savedInstanceState != null) {
			trackInfoTaskRunning = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoTaskRunning;
			lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoTaskRunning = true;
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
		} else {
			trackInfoTaskRunning = false;
		}

		// Check for a track to play from the start intent
		Intent playIntent = getIntent();
		// Read only on a fresh start, so a rotation does not replay the auto-play request.
		if (playIntent != null && savedInstanceState == null) {
			autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
			playIntent.getBooleanExtra("fromNotification", false);
		}

		needsInitialPlay = false;
		// When the manager is idle, an expandable playlist is loaded in the background, with
		// maxAge 0 while track info is involved. Otherwise the playlist is built from resources
		// right here and shown at once.
		if (!Audio437352_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio437352_track_types, R.array.Audio437352_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist
				long maxAge = (!showingTrackInfo && !trackInfoTaskRunning ? PLAYLIST_MAX_AGE : 0);
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = AUDIO_KEY;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio437352_track_files, R.array.Audio437352_track_titles,
						R.array.Audio437352_track_descriptions, R.array.Audio437352_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			// The playlist manager is working on it right now
			if (savedInstanceState == null) {
				// While the manager is busy, its broadcast will deliver the playlist. On a fresh
				// start the expandable flags are computed here because no bundle supplied them.
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio437352_track_types, R.array.Audio437352_track_files);
			}
			if (Audio437352_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded into the content ad layout here, and again from onDelayedAdLoad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored; without a display lastRotation stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Starts from the toolbar theme colour; onToolbarSwatchReady applies the colours again
		// later.
		applyToolbarColors(-1);
	}

@android.annotation.SuppressLint("InflateParams")
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	Context context = this;
	android.support.v7.app.AlertDialog.Builder builder;
	ProgressDialog pDialog;
	switch(id) {
		case DIALOG_TRACK_INFO:
			// Inflate the view that shows the track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position. OK and cancel clear
			// showingTrackInfo, so a later save does not reopen the dialog.
			builder = new android.support.v7.app.AlertDialog.Builder(context);
			builder.setTitle(R.string.track_info_dialog_title);
			// Filled in by onPrepareDialog()
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// The cancel listener cancels the running fetch with true, forgets the item and
			// removes the dialog, so the next showDialog builds a fresh one. Nothing happens on
			// cancel when no task is recorded.
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			// User can cancel
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the task if it's still running
					if (activeTask != null) {
						activeTask.cancel(true);
						activeTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = pDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
	}
	return dialog;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	boolean handled = false;
	MenuInflater popup = getMenuInflater();
	popup.inflate(R.menu.audio_list_options_menu, menu);
	// When sharing is enabled, the share item is forced into the action bar with the share icon.
	if (shareMenuVisible) {
		MenuItem menuItem = menu.findItem(R.id.share);
		if (menuItem != null) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_share_black_24dp);
		}
	} else {
		menu.removeItem(R.id.share);
	}
	// The refresh item is kept only for playlists built by the manager, and a pending animation
	// starts now that the item exists.
	if (needRefreshAction) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (refreshPending) {
			startRefreshAnimation();
		}
	} else {
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}
	handled = super.onCreateOptionsMenu(popup, menu, false);
	return handled;
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}
	
	// Task fetching track info and the item it is for
	TrackInfoTask activeTask;
	/**
	 * activeTask is the fetch in progress and pendingTrackItem the item it is for. showTrackInfo,
	 * the progress dialog's cancel listener and onDestroy clear them, and the item is saved in the
	 * instance bundle so a fetch can start again after rotation.
	 */
	AudioItem pendingTrackItem;
	// We don't want to get track info if it will likely be the same
	volatile String lastMetadataHtml;

	@Override
	protected void onDestroy() {
		// Cancel any active metadata task
		if (activeTask != null) {
			// Cancels any running fetch and stops the blinker before the activity goes away. The
			// audioService reference is dropped here and nowhere else.
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String trackText = "";
				// With a current track in the service, the text is the now-playing sentence plus
				// the URI when shareable. Otherwise it comes from the playlist's current item, and
				// the app name is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isShareable() ) {
						if (trackText.length() > 0) {
							trackText = trackText + " ";
						}
						trackText = trackText + nowPlaying.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						trackText = buildTrackText(playlist.getCurrentItem());
					}
				}
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				// Left unhandled so the superclass also gets the selection
				Playlist.ShuffleMode shuffleMode;
				shuffleMode = (item.getItemId() == R.id.shuffle_mode_on
									   ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				// Repeat items are handled only when a playlist exists; without one they fall
				// through to the superclass.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					switch (item.getItemId()) {
						case R.id.repeat_mode_off:
							repeatMode = Playlist.RepeatMode.OFF;
							break;
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
					}
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The position is saved before the reload, so refreshAdapter can scroll back to it
				// when the expanded playlist arrives.
				savePlaybackState();
				// Now reload the list
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are saved on every pause, which is what
		// refreshAdapter reads back.
		savePlaybackState();
		retainingInstance = false;
	}

	// Fill in the track info dialog, or start fetching the track info
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider and text are shown only when its field is
				// non-empty. An empty title shows the no-title text instead of being hidden.
				if (showingTrackInfo && trackInfoView != null) {
					// Title
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(R.string.track_has_no_title);
						}
					}
					// Artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					// Album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					// Year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					// Shoutcast
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					// Description
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog lays out the new
								// text. trackInfoScrollY comes from the bundle, or is 0 for a
								// freshly fetched track.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Live streams fetch metadata only when the URI differs from lastMetadataHtml, and
				// otherwise show plain info at once. Other tracks read their info from an asset
				// file or from the stream URL.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream) {
						// Live stream: fetch its metadata unless it is the same as before
						if (isNewMetadata(item.uri)) {
							pendingTrackItem = item;
							// The listener also records a failing stream in lastMetadataHtml.
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio437352MetadataListener(this, item));
							activeTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoCallback infoHandler = new TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
							activeTask = assetTask;
							// Assets are opened here since the task needs the playlist folder
							try {
								String url = item.uri;
								String source = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" open the asset
								// "audio/a.mp3"; a null or empty folder opens "a.mp3".
								String path = (source != null && !"".equals(source)) ? source + "/" + url : url;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								// A failed open clears the fetch state and posts the error task,
								// so the progress dialog is not left waiting.
								activeTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new TrackInfoErrorTask(this));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(infoHandler);
							activeTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// The item we started with is not there anymore
					if (handler != null) {
						// Without a pending item there is nothing to fetch, so the error task is
						// posted.
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
			default:
				break;

		}
	}
	
	// Check the current shuffle and repeat modes in the menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, the submenu items matching the stored modes are checked, so
		// changes made with the control buttons also appear in the menu.
		MenuItem menuParent;
		SubMenu menuChild;
		MenuItem submenuItem;
		// Shuffle mode
		menuParent = menu.findItem(R.id.shuffle_mode);
		if (menuParent != null) {
			menuChild = menuParent.getSubMenu();
			if (menuChild != null) {
				submenuItem = menuChild.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
														 ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		// Repeat mode
		menuParent = menu.findItem(R.id.repeat_mode);
		if (menuParent != null) {
			menuChild = menuParent.getSubMenu();
			if (menuChild != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int submenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						submenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						submenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				submenuItem = menuChild.findItem(submenuId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Respond to the write external storage permission request
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the permission types from ensureStoragePermissionThenSet
		// and map to ringtone types 1, 2 and 4. A denial or an empty result does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// These apply for all cases including default
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		// Only manager-built playlists are refreshed. A last status of EXPANDED expands again,
		// SAVED reloads with the one-day limit, and any other status leaves the playlist as it is.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus action = Audio437352_PlaylistManager.readStatus(this);
			if (action == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (action == PlaylistStatus.SAVED) {
				long maxAge = PLAYLIST_MAX_AGE;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here match those read in onCreate. The scroll offset is taken from the
		// live dialog view only while the dialog is showing.
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastMetadataHtml);

		// Save whether we're showing the track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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

	// Bind to the audio service and register the broadcast receivers
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver for audio
		if (audioServiceReceiver == null) {
			// Receivers are registered with the local broadcast manager only when none is
			// registered, which matches the unregister-and-clear steps in onStop.
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register receiver for the set ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Uses whichever service reference is held. After an earlier onStop this is still the
		// previous one, since onStop does not clear it; onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	// Save the playlist, unbind from the audio service
	// and unregister the broadcast receivers
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio437352_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from audio service
		if (serviceBound) {
			// serviceBinding is cleared too, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// audioCacheService is cleared here, unlike audioService, which only onDestroy clears.
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear the title view so we reset it next time
		titleView = null;

		// Clear the seek bar so we reset it next time
		seekBar = null;
		
		// Also clears refreshPending, so the next menu creation does not restart the animation.
		stopRefreshAnimation();
	}

	// Color the music controls from the toolbar swatch
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A -1 background leaves the control bar colour alone. The text colour is applied in every
		// case, and a -1 text colour falls back to the theme colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceRef. The UI is then refreshed, the
			// blinker starts if the service is paused on this playlist, and the two playlists are
			// reconciled.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// If we are paused, start the blink
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist. A service holding the same list keeps
				// its own copy, and the activity and adapter adopt it so only one copy is changed.
				// A different non-empty playlist in the service is left alone.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// The audio service has no playlist, give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					// Use the playlist from the service
					// to avoid differing copies of the same playlist
					playlist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(audioServicePlaylist);
					}
				}
				// Pending play requests are served here, for the case where the playlist was ready
				// before the service connected.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsInitialPlay = false;
				} else if (needsInitialPlay) {
					playTrackAt(0);
					needsInitialPlay = false;
				}
			}
			// Refresh the repeat and shuffle UI
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Sets audio_cache.dat as the current file and calls mergeAndDelete with this
			// playlist's Audio437352_cache.dat.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio437352_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Blinks the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time label: while blinkVisible is false the tick hides it, and
			// the next tick shows it again.
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Updates the seekbar and current time every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Stops rescheduling once the service is no longer playing. A position of -1 shows as
			// 0:00.
			if (null != audioService) {
				if (null != seekBar) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Whether the track differs from the last one metadata was fetched for
	private boolean isNewMetadata(String trackUrl) {
		// A null URI returns false, so no fetch is started for it.
		return (trackUrl != null && !trackUrl.equals(lastMetadataHtml));
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Update the controls from audio service broadcasts
	// while the service plays our playlist
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service uses this playlist.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
				intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, because valueOf throws
				// otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing takes the title from the service, shows the pause button and
					// resets the progress before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Clear the title unless it already shows "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused shows the play button and starts blinking the time. The Playing case
					// above refreshes the whole control bar, which also restarts the progress
					// updates.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Repaint the list to show the item states
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekTo = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setCurrentTimeText(TimeFormatter.format(seekTo));
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, a real title is
				// blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Background task that checks the cache states of the playlist's
	 * tracks against the cached files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The task reads the playlist, the services and the recycler through this reference, so it
		 * must be set before execute.
		 */
		Audio437352 activity;

		@Override
		protected final Boolean doInBackground(Void... unused) {
			Playlist playlist = activity.playlist;
			boolean cacheListChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				// readonlyCache holds the cache-enabled preference. A downloaded flag survives
				// only while caching is enabled and the cached file still exists.
				boolean readonlyCache = CachePreferences.isCacheEnabled();
				boolean autodownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int textCount = activity.playlist.size();
					cacheListChanged = false;
					for (int textIndex = 0; textIndex < textCount && !this.isCancelled(); textIndex++) {
						AudioItem item = activity.playlist.getItem(textIndex);
						if (item == null) {
							continue;
						}
						String audioUrl = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(audioUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
							// Downloaded flag set but no file, or caching off: the flag is
							// cleared. State DOWNLOADED without the flag: the flag is set if the
							// file exists, and otherwise the state is reset to NONE.
							if (cacheItem.downloaded) {
								// Clear the flag if the cached file is gone
								if (!(readonlyCache && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(audioUrl, false);
									cacheListChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (readonlyCache && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(audioUrl, true);
								} else {
									activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
								}
								cacheListChanged = true;
							}
							CacheItem.CacheState cacheStatus = cacheItem.state;
							// With auto-download on, queued cacheable non-live items start
							// downloading. A PLAYING or STREAMING state on any track other than
							// the service's current one becomes STOPPED.
							if (autodownload && cacheStatus == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((cacheStatus == CacheItem.CacheState.PLAYING
									|| cacheStatus == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !currentTrack)) {
								// The service is playing something else now
								activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
								cacheListChanged = true;
							}
						}
						// Mirror the service's state for the current track
						if (samePlaylist && currentTrack) {
							// The current track's cache state copies the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and untouched when
							// stopped.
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
							activity.audioCacheService.setItemStatus(audioUrl, playState);
							cacheListChanged = true;
						}
					}
				} else {
					// Without the audio service only the downloaded flags are reconciled, using
					// the same file-existence rule.
					int textCount = activity.playlist.size();
					cacheListChanged = false;
					for (int textIndex = 0; textIndex < textCount && !this.isCancelled(); textIndex++) {
						AudioItem item = activity.playlist.getItem(textIndex);
						if (item == null) {
							continue;
						}
						String audioUrl = item.uri;
						if (activity.audioCacheService.hasItem(audioUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
							if (cacheItem.downloaded) {
								if (readonlyCache && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(audioUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (readonlyCache && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(audioUrl, true);
								} else {
									activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
								}
							}
							cacheListChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The result drives onPostExecute, which repaints the list only when something changed
			// and the task was not cancelled.
			return Boolean.valueOf(cacheListChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean cacheListChanged) {
			// Repaint the list if anything changed
			if (!this.isCancelled() && cacheListChanged.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The loaded playlist is passed through the playlist manager
				// rather than the intent
				boolean playingThis = audioService != null
															  ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
															  : false;
				// Get current shuffle and repeat mode
				Playlist.RepeatMode repeatMode = Audio437352.this.getRepeatMode();
				// playingThis is computed before the field is replaced, so it reflects whether the
				// service had no playlist or the old one. The stored modes are then copied onto
				// the fresh playlist, so they win over whatever it held.
				Playlist.ShuffleMode shuffleMode = Audio437352.this.getShuffleMode();
				Playlist freshPlaylist = Audio437352_PlaylistManager.getLoadedPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again right away.
					savePlaylist();
					// Give the service the new playlist if it's playing ours
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// If we are paused, start the blink
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, expand it from resources
				expandPlaylist();
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist but without saving. The refresh animation
				// stops whether or not a playlist arrived.
				boolean playingThis = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
																		   : false;
				// Get current shuffle and repeat mode
				Playlist.RepeatMode repeatMode = Audio437352.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio437352.this.getShuffleMode();
				Playlist freshPlaylist = Audio437352_PlaylistManager.getLoadedPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Give the service the new playlist if it's playing ours
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// There's nothing to do when the playlist is saved
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437352.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is parsed with valueOf, so it must name a PlaylistStatus. Only
				// an expansion error needs action here: it stops the refresh animation.
				String stringStatus = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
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

	// Receives broadcasts from the SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
