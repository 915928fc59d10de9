/*
 * Shows a list of audio tracks with player controls and drives a separately running AudioService
 * through intents, while reading its state through a bound reference and local broadcasts. onStart
 * binds the player and the AudioCacheService and registers three broadcast receivers, and onStop
 * undoes all of that after saving the playlist. The playlist either comes straight from resource
 * arrays in onCreate or arrives from Audio437446_PlaylistManager through PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts, and is then handed to the player. Row context menus lead to
 * track-info dialogs filled by background tasks, share intents, cache downloads and the ringtone
 * flow. That flow carries its request code and track index through permission dialogs and the
 * system write-settings screen.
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
 * Listens for taps on the player buttons and for row taps and row context menus from
 * PlaylistAdapter, so one instance serves as the listener for all of them.
 */
public class Audio437446 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppNameResolver.resolveId, and the share
	 * fallbacks pass it to AppNameResolver.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Kept only when onToolbarSwatchReady receives a value other than -1, and then painted behind
	 * the control bar.
	 */
	private int toolbarSwatchColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitleText, kept even when the title view is missing. It is
	 * saved across recreation and compared with the no_track string to decide whether a new title
	 * may overwrite it.
	 */
	private String statusText;
	private TextView titleView;
	/**
	 * Cancelled in onStop when it is set.
	 */
	private MetadataCacheTask metadataTask;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection and cleared in onStop. Every use checks for null and falls back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The activity's own playlist. onServiceConnected may swap it for the service's instance when
	 * both describe the same playlist, so the two can end up as one shared object.
	 */
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * Together with the trackInfo fields below, holds what the track-info dialog (id 2) shows.
	 * onPrepareDialog reads these fields, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. onPrepareDialog for dialog 3 starts the fetch from
	 * it, and it is saved as a parcelable so a fetch survives recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. Cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The uri of the last stream whose metadata fetch failed, checked by isNewHtml so the same
	 * stream is not fetched again. volatile makes a write from any thread visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * When set, track 0 is played once both the player and the playlist are ready.
	 * onServiceConnected or refreshAdapter consumes it, whichever gets there first.
	 */
	private boolean autoPlayPending;
	private CacheServiceHolder cacheDownloader;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	/**
	 * 1, 2 or 3 for ringtone, notification or alarm, and -1 for no request. It holds the request
	 * across dialogs, the permission prompt and the settings screen. Every path that ends the
	 * request resets it together with permissionTrackIndex.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = RecyclerView.NO_POSITION;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the shown one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Both icon colours are overwritten by applyThemeColors, which onCreate calls and
	 * onToolbarSwatchReady calls again.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * True when the track arrays need the playlist manager. When true, the playlist is loaded or
	 * expanded asynchronously, saved in onStop and refreshed in onRestart. When false, onCreate
	 * builds it directly.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	protected RecyclerView recyclerView;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Set true when a configuration-change instance is being retained, and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * serviceBound turns true only when playerConnection reports the connection. serviceStarted
	 * turns true as soon as a bind is requested, which keeps onStart from binding twice while the
	 * connection is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private SeekBar seekBar;
	/**
	 * Flipped on each blink tick to alternate the elapsed-time view between visible and invisible.
	 */
	private boolean blinkState = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Created with the activity, so posted runnables run on the UI thread. showTrackInfo and the
	 * dialog-3 error paths rely on this to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * The refresh action item. It is captured only while refreshNeeded keeps the item in the menu,
	 * and is null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh indicator should be spinning but the menu item did not exist yet;
	 * onCreateOptionsMenu applies it later. Saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
	 * start. It is played once and then reset to NO_POSITION.
	 */
	private int autoPlayTrack = RecyclerView.NO_POSITION;
	/**
	 * Connects to AudioService. On connection it reconciles the activity's playlist with the
	 * service's, restores the controls, and performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef is dereferenced here; the steps below check audioService for null before
			// using it.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// The controls are refreshed before the playlist is reconciled, so the seek bar and
			// title reflect the service as it was on connection.
			refreshPlaybackUi();
			// A paused session of this playlist makes the elapsed time blink again after a restart
			// or rotation.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service has no tracks, it receives this playlist parked at index 0
				// without auto-play, so nothing starts until the user or the auto-play branch
				// below asks.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track from the launching intent wins over the pending play of track
				// 0. Each request is cleared once used, so a later reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = RecyclerView.NO_POSITION;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the saved preferences, not the service, so they match what the
			// menus show.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. playTrack checks it and binds again the next time a track
			// is played.
			serviceBound = false;
		}

	};
	/**
	 * Connects to AudioCacheService and points it at the shared cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// setCurrentFile is called before mergeAndDelete, which receives this activity's own
			// cache file name.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio437446_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Drops the downloader holder together with the connection.
			cacheDownloader = null;
		}

	};

	/**
	 * Each tick shows or hides the elapsed-time view and flips blinkState. Because blinkState
	 * starts false, the first tick hides the view. stopBlinking makes it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}

		}
	});

	/**
	 * Writes the first fully visible row to this activity's private preferences, plus the playback
	 * state and current index when a playlist exists. When no row is fully visible, for example
	 * with an empty list, NO_POSITION is stored as 0 so refreshAdapter scrolls to the top. commit
	 * writes synchronously, so the values are on disk before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Builds the share text for one track as "title (artist, album, year)", leaving out empty
	 * parts, and appends the uri when the item is shareable. For example, title "Song", artist "A"
	 * and year "1999" give "Song (A, 1999)". Without a title, only a non-empty uri is used. A null
	 * item ends as an empty text wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				nowPlaying = title;
				// The bracket is opened only when at least one of artist, album or year is
				// present, so a bare title gets no empty "()".
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (haveYear) {
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				}
				if (item.isShareable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				// Without a title, the uri is used whether or not the item is shareable.
				if (item.uri != null && item.uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the code and track first so that the rationale dialog, onRequestPermissionsResult and
	 * onActivityResult can all continue the same request. When storage write is already granted,
	 * codes 1, 2 and 3 set the ringtone, notification or alarm sound at once. Any other code does
	 * nothing, and the stored request is cleared in every granted case.
	 */
	private void checkPermissionAndSave(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for an explanation, the prompt is shown only after the user
			// presses OK. Cancel and back abandon the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog passes the same listener for both buttons, so
								// the button is told apart by which.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored permissionRequestCode so that
										// onRequestPermissionsResult can map the answer back to
										// ringtone, notification or alarm.
										ActivityCompat.requestPermissions(
												Audio437446.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = RecyclerView.NO_POSITION;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = RecyclerView.NO_POSITION;
							}
						}
				);
			} else {
				// The answer comes back through onRequestPermissionsResult, which reads the stored
				// track index.
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			permissionTrackIndex = RecyclerView.NO_POSITION;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
	 * in milliseconds. onCreate passes 0 while restoring a track-info dialog and 86400000 (one
	 * day) otherwise. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.action.LOAD", null, this, Audio437446_PlaylistManager
				.class);
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437446_playlist.json");
		loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Ends a fetch and opens the track-info dialog for a stream. The task and pending item are
	 * cleared at once so a cancel or a save no longer sees them. The dialog work is posted to the
	 * UI thread because the callers may not be on it.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String infoText;
					// The comparison is by identity, so only the shared empty() instance, or null,
					// counts as having no data.
					if (info != null && info != TrackMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// For example, item title "Radio" and song title "Tune" give "Radio",
							// two line breaks, then "Tune".
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// Any non-zero online value is treated as online.
						sb.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						infoText = sb.toString();
					} else {
						trackInfoTitle = item.title;
						infoText = "";
					}
					trackInfoShoutcast = infoText;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle button's look. SEQUENTIAL restores the plain drawable in the inactive
	 * colour, and SHUFFLE keeps the drawable and tints it active. A null mode throws
	 * NullPointerException in the switch, so callers pass a resolved mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				}
				case SHUFFLE: {
					color = activeIconColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then updates the
	 * icon and stores the mode name under PLAYLIST_MODE, where getSavedShuffleMode reads it back.
	 * A non-empty message is shown as a toast; the menu items pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled again only when hasSameOrder says it differs from the
			// local one, which covers the case where it is a separate object from the playlist
			// just shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat button's look. ONE_TRACK uses the repeat-one drawable, ALL_TRACKS and OFF
	 * use the plain repeat drawable, and only OFF ends in the inactive colour. As with shuffle, a
	 * null mode throws in the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (mode) {
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				}
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service receives the mode through its setter and the local playlist through its field.
	 * The name is stored under REPEAT_MODE for getSavedRepeatMode, and a non-empty message is
	 * shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener, which has to switch on the button it receives; back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when playing is true and the
	 * service is on this playlist, so another activity's session leaves the play button here. The
	 * views are looked up on demand because onStop does not clear them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is empty; otherwise it checks the file
	 * at the service's cache path. MetadataCacheTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * True for a uri that differs from the last failed stream. For example, after "x" fails, "x"
	 * returns false and "y" returns true. Null returns false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Records the request, then on OK opens the system screen for changing system settings for
	 * this package, using result code 50. onActivityResult resumes from there. Cancel and back
	 * abandon the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								write_settings_intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
								startActivityForResult(write_settings_intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequestCode = -1;
								permissionTrackIndex = RecyclerView.NO_POSITION;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = RecyclerView.NO_POSITION;
					}
				}
		);
	}

	// Hands the new playlist to the player, keeping the current track selected when the tracks match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. When the service had no playlist,
		// the new one is handed over as is.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// Callers assign the new playlist to the playlist field first, so this compares
				// the service's list with the new one. An equal list keeps its state and skips the
				// index recovery.
				if (!oldPlaylist.isEqualTo(playlist)) {
					// A service busy with a different playlist is left alone entirely; the method
					// returns before setPlaylist.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int savedIndex = oldPlaylist.getCurrentIndex();
					// The service's saved index is kept only while the item there is still the one
					// playing. Otherwise the playing item is looked up in the new list, first by
					// item and then by uri. If none is playing, the index becomes NO_POSITION.
					if (savedIndex == RecyclerView.NO_POSITION || !AudioItem.areSame(oldPlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							savedIndex = newPlaylist.indexOf(currentItem);
							if (savedIndex == RecyclerView.NO_POSITION) {
								savedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							savedIndex = RecyclerView.NO_POSITION;
						}
					}
					// An index that is not valid in the new list is dropped, leaving the new
					// list's own current index.
					if (newPlaylist.isValidIndex(savedIndex)) {
						newPlaylist.setCurrentIndex(savedIndex);
					}
				}
				// Copies the player's state so the rows of the new list show it as playing or
				// paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null and empty messages.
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
	 * Colours the controls. -1 means the colour is derived from the toolbar theme's text colour;
	 * if no theme attribute is set, activeIconColor keeps its previous value. The parameter
	 * shadows the accentColor field, which is not changed here. Shuffle and repeat start in the
	 * inactive colour until their update methods tint them.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
				activeIconColor = accentColor;
			}
		} else {
			activeIconColor = accentColor;
		}
		inactiveIconColor = activeIconColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			// The inactive colour is derived from the active one by ThemeUtils.getInactiveColor.
			// Without a toolbar theme it stays equal to the active colour.
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), activeIconColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeIconColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeIconColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeIconColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream, and telephony when the type is ringtone. Each failure shows a long toast and
	 * stops. Otherwise SetRingtoneService is started with the item, the playlist folder and the
	 * type. type must be one of the three RingtoneManager types, because getRingtoneTypeLabel
	 * throws on anything else.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once and caches it.
	 */
	private void setTotalTimeText(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	/**
	 * Moves the local current index first, so a missing service still leaves the row selected.
	 * With a service, it hands over the whole playlist and sends the play action with the index.
	 * If the service is not bound, it binds with the same intent, and the connection callback
	 * refreshes the controls; if it is bound, the refresh happens at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// recyclerView must already be set, which onCreate does before any click can arrive.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached view makes refreshPlaybackUi replace the title with the
				// service's now-playing text instead of keeping the old one.
				titleView = null;
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Looks the view up once and caches it. onStop leaves it set, while stopBlinking depends on it
	 * being set.
	 */
	private void setCurrentTimeText(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	/**
	 * Always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their label strings and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				labelId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				labelId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(labelId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still goes into the
	 * saved state.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service and saves the result
	 * to the JSON file. A builder with the saved modes and the class name as id is placed in the
	 * manager before the service starts. The result arrives as PLAYLIST_EXPANDED, and
	 * updateRefreshMenu starts the refresh indicator or marks it pending.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437446_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio437446/playlist_862328_245788_437446";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();
		Audio437446_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437446_track_files);
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437446_track_titles);
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437446_track_descriptions);
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437446_track_types);
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437446_playlist.json");
		expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshMenu();
	}

	/**
	 * Negative positions such as NO_POSITION are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListState. Pending auto-play starts only when the player is stopped, or
	 * paused on another playlist, so a running session is not cut off. A pending track is cleared
	 * even when it was not played.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437446));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to 0 when nothing was saved, so a first start shows the top of the list.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = RecyclerView.NO_POSITION;
			} else if (autoPlayPending) {
				boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file shared by everything that opens this name. It holds the shuffle and
	 * repeat modes, while the list position lives in the activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, with OFF as the default. valueOf throws IllegalArgumentException if
	 * the stored name is not a RepeatMode. The playlist, the service and OFF are consulted only
	 * when no mode could be read.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup for shuffle under PLAYLIST_MODE, with SEQUENTIAL as the default; an unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * True only when the service exists and isSamePlaylist matches its list. Prev, next, the
	 * receivers and the seek bar use this to decide between driving the service and only moving
	 * the local selection.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds a row's menu, with the row position as each item's id and the action as its group: 6
	 * track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both
	 * back. An invalid position leaves the menu empty, and the ringtone entry needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id) {
		int position = id;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio437446_activity_title);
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

	/**
	 * Reachability of the parent screen is decided by the shared static checker for "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the permission is now granted and a
	 * request is stored, the flow continues to the storage permission step. Otherwise the request
	 * is dropped. Every result still reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != RecyclerView.NO_POSITION) {
					checkPermissionAndSave(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = RecyclerView.NO_POSITION;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the player buttons. Play hands the playlist to the service and asks for its current
	 * index, or 0 without a playlist. Prev and next go to the service only while it plays this
	 * playlist; otherwise they move the local selection and redraw. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a service, play, pause and stop
	 * do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			switch (viewId) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case R.id.prev: {
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					} else {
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
					break;
				}
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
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
					break;
				}
				case R.id.indicator_shuffle: {
					// The current mode is read from preferences rather than the playlist, so the
					// toggle matches the icon and menu.
					Playlist.ShuffleMode mode = getSavedShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getSavedRepeatMode();
					switch (mode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group is the action. An id of -1 goes straight to
	 * super. Any group that leaves the switch with break still returns true at the end, including
	 * actions that were disabled or could not run.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingItem has to be set before showDialog(3), because
							// onPrepareDialog reads it to start the fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 1: {
					if (ringtoneMenuEnabled) {
						// Before Android M canWriteSettings is always true, so the flow goes
						// straight to the storage permission. From M on, the settings permission
						// is requested first.
						if (canWriteSettings()) {
							checkPermissionAndSave(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSave(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSave(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						String nowPlaying = "";
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								nowPlaying = buildNowPlayingText(selectedItem);
								// When the built text is empty, the share falls back to
								// listening_to with the app name.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				}
				case 11: {
					// Download, then play when the download is ready
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Separate request codes from IdGenerator keep this PendingIntent and
							// the load PendingIntent from matching earlier ones, which would
							// otherwise be reused along with their old extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437446_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
							}
							// The playlist load intent goes along with the play intent as a
							// PendingIntent extra.
							Intent loadIntent = Audio437446_PlaylistManager.createLoadIntent(this, "Audio437446_playlist.json");
							playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// Without a PendingIntent, no download is started and the error toast
							// is shown.
							if (autoPlayIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// The bound cache service is called directly. Otherwise the same
							// download, with auto-play and the PendingIntent, is requested by
							// starting AudioCacheService.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent iCache = new Intent(
										"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								iCache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
								iCache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
								iCache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(iCache);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				}
				case 12: {
					// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// A bound cache service takes the request directly; otherwise it is
							// started with a download intent and auto-play set to false.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
								return true;
							}
							Intent iCache = new Intent(
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							iCache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
							iCache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
							startService(iCache);
							return true;
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}
				// Both groups play the row, just like a row tap.
				case 14:
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				case 16: {
					// Pause
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Only the row that is the service's current track of this playlist can be
						// paused; other rows leave the switch and still return true.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;
				}
				case 18: {
					// Play from the beginning next time
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the playing row, the player seeks to 0 and the stored progress is
						// reset when the cache service is bound. For any other row, only the
						// stored progress is reset, which needs the cache service. The list is
						// redrawn only when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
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
					break;
				}
				case 19: {
					// Delete the downloaded file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							Intent iCache = new Intent(
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							iCache.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
							startService(iCache);
							return true;
						}
					}
					break;
				}
				// Groups not listed here are handled by the parent activity.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters here. The controls are inflated and wired before the list is built, saved
	 * state is restored before the playlist source is chosen, and auto-play extras are read only
	 * on a fresh start. If the playlist manager is already loading, no second load starts; the
	 * expandable flag is still computed on a fresh start, and the refresh indicator spins if an
	 * expansion is running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean showingTrackInfo = false;
		setToolbarTitle(R.string.Audio437446_activity_title);
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id declared inside the inflated layout instead of giving the
			// root the stub's id.
			controlsStub.setInflatedId(View.NO_ID);

			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once, on the first onCreate of this instance.
		if (accentColor == -1) {
			accentColor = AppNameResolver.resolveId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			// The key has to match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was under way counts as showing track info, which later makes the
			// playlist load use an age of 0.
			if (pendingItem != null) {
				showingTrackInfo = true;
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
				setTrackTitleText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only on a fresh start, so a rotation does not play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio437446_PlaylistManager.isLoading(this)) {
			// Decides from the type and file arrays whether the playlist has to go through the
			// manager service.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio437446_track_types,
					R.array.Audio437446_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The load result comes back in PlaylistManagerReceiver, so the list stays empty
				// until then.
				loadPlaylist(trackInfoShowing || showingTrackInfo ? 0L : 86400000L);
			} else {
				// A playlist that does not need expanding is built synchronously from the four
				// resource arrays with the saved modes, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Audio437446/playlist_862328_245788_437446";
				builder = builder.fromResources(this,
						R.array.Audio437446_track_files,
						R.array.Audio437446_track_titles,
						R.array.Audio437446_track_descriptions,
						R.array.Audio437446_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio437446_track_types,
						R.array.Audio437446_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion already running in the manager spins the refresh indicator, or marks it
			// pending until the menu exists.
			if (Audio437446_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
		// repaints later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info, and its view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it. OK and cancel both clear trackInfoShowing. Dialog 3 is the
	 * progress dialog shown during a fetch; cancelling it cancels the task and removes the dialog,
	 * but only while a task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										trackInfoShowing = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Pins the share action to the toolbar or removes it. The refresh item stays only while
	 * refreshNeeded. If the indicator was asked to spin before the menu existed, updateRefreshMenu
	 * now expands it and clears the pending flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the banner again once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch, stops the blink timer and drops the service reference. Unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and expands the playlist again. The shuffle items leave
	 * handled false, so they also reach super, and the repeat items count as handled only with a
	 * playlist. Share prefers the service's now-playing text when it is not no_track, adds the uri
	 * when the item is shareable, and otherwise builds the text from the local current track.
	 * Empty text falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String share = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (share.length() > 0) {
								share = share + " ";
							}
							share = share + currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
					share = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (share.length() == 0) {
					share = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			boolean parentHandled = super.onOptionsItemSelected(item);
			if (parentHandled) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; each optional row shows its heading, divider
	 * and text only when its value is non-empty, and hides all three otherwise. Dialog 3 starts
	 * the fetch for pendingItem. Live streams use a metadata fetch unless isNewHtml says the
	 * stream failed last time, in which case an empty result opens the info at once. Other tracks
	 * have their tags read from the asset or the stream.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (trackInfoShowing && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty title falls back to the track_has_no_title string.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the text has been laid out;
								// restoring the saved offset before layout would have no room to
								// scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
				break;
			}
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							// Re-stored so onSaveInstanceState keeps it while the task runs.
							pendingItem = item;
							// The listener also records a failing stream in lastBadHtml.
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio437446_MetadataListener(this, item));
							infoTask = metadataFetchTask;
							metadataFetchTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// Without tags the title, artist, album and year are all missing.
								String title = info != null ? info.title : null;
								String artist = info != null ? info.artist : null;
								String album = info != null ? info.album : null;
								String year = info != null ? info.year : null;
								// The task and pending item are cleared before the dialog swap, so
								// cancelling the progress dialog no longer reaches this task.
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
								// Tag values win, but an empty tag title falls back to the
								// playlist title.
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								trackInfoShowing = true;
								showDialog(2);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							infoTask = assetInfoTask;
							try {
								String assetFile;
								String folder = playlist != null ? playlist.folder : null;
								// An empty folder means the uri is used as is; for example, folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									assetFile = folder + "/" + item.uri;
								} else {
									assetFile = item.uri;
								}
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Runs each time the menu opens and checks the shuffle and repeat submenu entries that match
	 * the saved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleMode = shuffleMenu.getSubMenu();
			if (shuffleMode != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int modeId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				} else {
					modeId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = shuffleMode.findItem(modeId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatMode = repeatMenu.getSubMenu();
			if (repeatMode != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						modeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						modeId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatItem = repeatMode.findItem(modeId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the stored track as ringtone, notification or alarm when the first result
	 * is granted. An empty results array, as in an interrupted request, or a denial does nothing.
	 * The stored request is cleared for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = RecyclerView.NO_POSITION;
	}

	/**
	 * Only for expandable playlists: an EXPANDED status expands again, and SAVED reloads with a
	 * one-day age. Other states leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio437446_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Marks that a configuration-change retain is in progress; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is read from the live view only
	 * while the dialog shows; otherwise nothing is written, and onCreate reads it back as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and the cache service once per start; serviceStarted blocks a second bind
	 * before the connection arrives. The three receivers are registered on the local broadcast
	 * manager only if they are not already set, which onStop ensures. The closing refresh shows
	 * disabled controls until the connection callback refreshes them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent play = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
			play.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
			bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// These actions come from the player; the receiver ignores them unless the player is
			// on this playlist.
			IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (mSetRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				broadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
			}
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				broadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless a save is already running. The flags are reset on
	 * unbind so the next onStart binds again, and the receivers are unregistered and cleared.
	 * Cached title and seek bar views are dropped so they are looked up again, and the refresh
	 * indicator stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio437446_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the control bar's background unchanged; the controls are recoloured in
	 * every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before Android M the permission cannot be revoked, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A WiFi-only tablet reports a phone type of none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it sets
	 * refreshAnimating so onCreateOptionsMenu expands it once the menu is built.
	 */
	private void updateRefreshMenu() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshAnimating = pending;
	}

	/**
	 * Collapses the action view if there is one and clears the pending flag either way.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Redraws the controls from the service. The seek bar is looked up again each time because
	 * onStop clears it. While the service plays this playlist, the bar is enabled with the track
	 * duration as its range, position -1 shows 0:00, and a one-second progress tick is scheduled
	 * while playing. Otherwise everything resets to 0:00 and no_track, blinking stops and the rows
	 * are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title view is cached, no
					// title is known, or the title is still no_track, so a newer broadcast text is
					// not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String currentTime;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					String totalTime;
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service still plays this playlist; the
				// time label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs once a second while the service is playing; when the service stops playing, it stops
	 * rescheduling itself. It needs both the service and the seek bar, so after onStop clears
	 * seekBar it ends on its next run.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist reaches the manager through setCurrentPlaylist rather than through the intent,
	 * and it is set before the SAVE service is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.action.SAVE", null, this,
				Audio437446_PlaylistManager.class);
		saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437446_playlist.json");
		Audio437446_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Only acts when the time view is cached. The view is then forced visible, so a stop in
	 * mid-blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while registered
	 * between onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
	 * manager's one, reapply the saved modes, sync the service, rebuild the list and refresh the
	 * icons. NOT_LOADED falls back to expanding from resources. On ERROR, only ERROR_EXPANDING
	 * stops the refresh indicator, and an unknown status name makes valueOf throw.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured against the old playlist before it is replaced. It is true when the
				// service has no playlist or the same one, and the service then receives the new
				// list.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio437446_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved preferences win over the modes stored in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// LOADED saves the playlist back to the manager at once; EXPANDED skips this
					// because the expand request already saves.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio437446_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Every EXPANDED broadcast ends the refresh indicator, even when the manager
				// returned no playlist.
				stopRefreshAnimation();
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437446.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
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
	 * Mirrors the player's broadcasts on the controls, but only while the player is on this
	 * playlist. An unknown or null state string makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
				intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing shows the pause button and resets the time before any audio plays.
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, the title is blanked unless it already reads no_track, so the
						// no-track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
				}
				// Every state change redraws the rows so their play or pause marks follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the player is stopped and a real title is
				// shown, incoming text is blanked instead; for example, a stopped player sending
				// "Song" while "Old" is shown ends with an empty title.
				String nowPlaying = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlaying);
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// MetadataCacheTask brings the cache item states in line with the playlist
	// and the player in the background
	// ------------------------------------------------------------------------

	final class MetadataCacheTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Must be assigned before execute, because doInBackground dereferences it at once. The
		 * fields it reads are shared with the UI thread.
		 */
		Audio437446 activity;

		/**
		 * Walks the playlist and makes each cache record agree with the files and the player. A
		 * downloaded flag is cleared when caching is off or the file is gone. A DOWNLOADED state
		 * without the flag is either flagged or reset to NONE. Queued items download when
		 * auto-download is on, and stale PLAYING or STREAMING records become STOPPED. The playing
		 * entry is marked STREAMING, PLAYING or PAUSED. The loop stops when the task is cancelled.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCache = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player is on another playlist, AudioItem.empty() is used as the
					// current item for the isSameAs checks.
					AudioItem item = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem entry = activity.playlist.getItem(i);
						if (entry != null) {
							String uri = entry.uri;
							boolean currentItem = entry.isSameAs(item);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean keepFile = keepCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!keepFile) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepFile = keepCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (keepFile) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (entry.isCacheable() && !entry.type.isLiveStream()) {
										activity.audioCacheService.download(entry.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A record still marked as playing or streaming is stopped
									// unless it is the current track of this playlist.
									if (!playing || !currentItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (playing && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the downloaded flags and states are checked against
					// the files.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem entry = activity.playlist.getItem(i);
						if (entry != null) {
							String uri = entry.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								boolean changeFlags = false;
								if (cacheItem.downloaded) {
									boolean keepFile = keepCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!keepFile) {
										changeFlags = true;
										activity.audioCacheService.setItemFlag(uri, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									changeFlags = true;
									boolean keepFile = keepCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (keepFile) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								if (changeFlags) {
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task was not cancelled and some record changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
